/*
 * Runnable for one Audio610621 screen and item that fills dialog 2 with the item's title and
 * description only, leaving every tag field blank.
 */
package com.selvario.kou.dunia_batma;

final class Audio610621_ShowTrackInfoTask
    implements Runnable
{

    Audio610621_ShowTrackInfoTask(Audio610621 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows the track-info dialog with only the item's title and description. The other fields
        // are blanked so values from an earlier track do not remain.
        this.owner.removeDialog(3);
        // Clears the owner's request task and item, since this ends the request.
        this.owner.trackInfoTask = null; this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Set back to 0 on every fill.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    final Audio610621 owner;
    final AudioItem item;
}
