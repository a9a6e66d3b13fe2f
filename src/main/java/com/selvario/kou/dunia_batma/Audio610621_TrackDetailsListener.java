/*
 * Tag callback for one Audio610621 screen and item. It closes dialog 3, writes the item's text and
 * the received tags into the owner's fields, and opens dialog 2.
 */
package com.selvario.kou.dunia_batma;

final class Audio610621_TrackDetailsListener
    implements TagCallbacks
{

    Audio610621_TrackDetailsListener(Audio610621 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTagsAvailable(String title, String album, String artist, String year)
    {
        // Fills the track-info fields and then shows dialog 2. No tags at all leave artist, album
        // and year empty rather than null, and shoutcast is always cleared.
        this.owner.removeDialog(3);
        // The request's task and item are dropped on the owner before anything is filled.
        this.owner.trackInfoTask = null; this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A single non-null tag copies all three unchanged, so a result with only year found
        // leaves artist and album null.
        if(artist != null || album != null || year != null)
        {
            this.owner.trackInfoArtist = artist;
            this.owner.trackInfoAlbum = album;
            this.owner.trackInfoYear = year;
        } else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    final Audio610621 owner;
    final AudioItem item;
}
