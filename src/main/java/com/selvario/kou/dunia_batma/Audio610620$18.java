package com.selvario.kou.dunia_batma;

final class Audio610620$18
    implements Runnable
{

    Audio610620$18(Audio610620 audio610620, AudioItem audioitem)
    {
        this.this$0 = audio610620;
        this.val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the track-info dialog with only the item's title and description. The other fields
        // are blanked so values from an earlier track do not remain.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null; this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

    final Audio610620 this$0;
    final AudioItem val$item;
}
