package com.selvario.kou.dunia_batma;

final class Audio610627$16 implements TrackCallbacks.Listener {
	final Audio610627 owner;
final AudioItem item;

	Audio610627$16(Audio610627 audio610627, AudioItem audioitem) {
		owner = audio610627;
		item = audioitem;
	}

	@Override
	public final void onMetadataReceived(TrackMetadata trackmetadata) {
		owner.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onFailure(String s, int i) {
		// Only codes -3 and -1 record the text; any other code is ignored.
		switch (i) {
				default:
					return;

				case -3: 
					break;

				case -1: 
					break;
		}
		owner.lastBadHtml = s;
	}
}
