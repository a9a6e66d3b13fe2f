package com.selvario.kou.dunia_batma;

/**
 * Listener for one item. Metadata goes to showTrackInfo, and only some responses keep their page.
 */
final class Audio610631$16
  implements MetadataTaskListener
{
  final Audio610631 activity;
  final AudioItem ai;

  Audio610631$16(Audio610631 audio610631, AudioItem item)
  {
    this.activity = audio610631;
    this.ai = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.activity.showTrackInfo(this.ai, metadata);
  }

  public final void onResponse(String html, int created)
  {
  		// Keep the page only for the -3 and -1 results.
  		if(created == -3 || created == -1) {
	    	// Other result codes leave lastBadHtml unchanged.
	    	this.activity.lastBadHtml = html;
  		}
  }
}
