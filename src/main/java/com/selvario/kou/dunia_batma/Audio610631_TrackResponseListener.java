/*
 * Passes the result of a metadata lookup for one item back to Audio610631. Metadata goes to
 * showTrackInfo together with the item fixed at construction, and a failure can only change the
 * activity's lastBadHtml.
 */
package com.selvario.kou.dunia_batma;

/**
 * Listener for one item. Metadata goes to showTrackInfo, and only the errors -3 and -1 keep their
 * URL.
 */
final class Audio610631_TrackResponseListener
  implements MetadataTaskListener
{
  final Audio610631 activity;
  final AudioItem item;

  Audio610631_TrackResponseListener(Audio610631 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // The item passed on is the one captured at construction, not one taken from the metadata, so
    // the activity is told which row the lookup was for.
    this.activity.showTrackInfo(this.item, metadata);
  }

  public final void onError(String url, int errorCode)
  {
  		// Keep the URL only for the -3 and -1 codes.
  		if(errorCode == -3 || errorCode == -1) {
	    	// Other codes leave lastBadHtml unchanged.
	    	this.activity.lastBadHtml = url;
  		}
  }
}
