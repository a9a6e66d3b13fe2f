package com.selvario.kou.dunia_batma;

final class Audio610620$17
    implements DetailsListener
{

    Audio610620$17(Audio610620 audio610620, AudioItem audioitem)
    {
        this.this$0 = audio610620;
        this.val$item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackinfo)
    {
        // Fills the track-info fields and then shows dialog 2. Null metadata leaves artist, album
        // and year empty rather than null, and shoutcast is always cleared.
        this.this$0.removeDialog(3);
        Audio610620.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if(trackinfo != null)
        {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio610620.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio610620.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }

    final Audio610620 this$0;
    final AudioItem val$item;
}
