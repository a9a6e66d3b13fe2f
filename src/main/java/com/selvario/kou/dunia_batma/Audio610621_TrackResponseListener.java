/*
 * Delivers one metadata request's result, tied to its item, to the Audio610621 screen.
 */
package com.selvario.kou.dunia_batma;

/**
 * Response listener bound to one item. It keeps the URL for codes -3 and -1 and passes the
 * result on with the item.
 */
final class Audio610621_TrackResponseListener
    implements MetadataTaskListener
{

    Audio610621_TrackResponseListener(Audio610621 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    public final void onError(String url, int errorCode)
    {
        // Only the newest matching URL is kept: code -3 with URL a, then code -1 with URL b,
        // leaves b.
        if(errorCode == -3 || errorCode == -1)
            this.owner.lastBadHtml = url;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        this.owner.showTrackInfo(this.item, metadata);
    }

    final Audio610621 owner;
    final AudioItem item;
}
