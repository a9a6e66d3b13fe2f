package com.selvario.kou.dunia_batma;

/**
 * Response listener bound to one item. It keeps the page text for codes -3 and -1 and passes the
 * result on with the item.
 */
final class Audio610620$16
    implements MetadataTaskListener
{

    Audio610620$16(Audio610620 audio610620, AudioItem audioitem)
    {
        this.this$0 = audio610620;
        this.val$item = audioitem;
    }

    public final void onTrackPath(String s, int i)
    {
        if(i == -3 || i == -1)
            this.this$0.lastBadHtml = s;
    }

    @Override
    public final void onMetadata(TrackMetadata apiresult)
    {
        this.this$0.showTrackInfo(this.val$item, apiresult);
    }

    final Audio610620 this$0;
    final AudioItem val$item;
}
