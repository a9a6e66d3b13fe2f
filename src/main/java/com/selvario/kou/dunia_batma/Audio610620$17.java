package com.selvario.kou.dunia_batma;

final class Audio610620$17
    implements TagCallbacks
{

    Audio610620$17(Audio610620 audio610620, AudioItem audioitem)
    {
        this.this$0 = audio610620;
        this.val$item = audioitem;
    }

    @Override
    public final void onTagsAvailable(String title, String album, String artist, String year)
    {
        // Fills the track-info fields and then shows dialog 2. No tags at all leave artist, album
        // and year empty rather than null, and shoutcast is always cleared.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null; this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if(artist != null || album != null || year != null)
        {
            this.this$0.trackInfoArtist = artist;
            this.this$0.trackInfoAlbum = album;
            this.this$0.trackInfoYear = year;
        } else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

    final Audio610620 this$0;
    final AudioItem val$item;
}
