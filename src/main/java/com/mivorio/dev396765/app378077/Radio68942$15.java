/*
 * Receives the metadata load result for one audio item: on success it passes the metadata to
 * Radio68942.showTrackInfo, and for two error codes it stores the raw data on the activity.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoLoadListener implements TrackMetadataLoader.LoadListener
{
	final Radio68942 radio;
	final AudioItem item;
	
	TrackInfoLoadListener(Radio68942 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata2 metadata) {
		Radio68942.showTrackInfo(radio, item, metadata);
	}

	@Override
	public final void onLoadFailed(String bad_data, int errorCode) {
		// Only these error codes keep the received data
		switch (errorCode)
		{
		case -3:
		case -1:
			// Any other error code leaves lastBadHtml unchanged.
			radio.lastBadHtml = bad_data;
			break;
		}											
	}
}
