/*
 * Forwards loaded stream info for one item to the owning Radio69007. On error, it keeps the
 * returned HTML only for error codes -3 and -1 and ignores every other code.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoLoadListener implements StreamInfoTask.LoadListener {
	final Radio69007 owner;
final AudioItem item;
	
	TrackInfoLoadListener(final Radio69007 pre, final AudioItem preitem) {
		owner = pre;
item = preitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackMetadata2 trackMetadata2)
	{owner.onStreamInfoLoaded(item, trackMetadata2);}
@Override
public final void onTrackInfoError(String html, int errorCode)
{if ((errorCode != -3) && (errorCode != -1)) {
      return;
    }
    owner.lastBadTrackInfoHtml = html;
}

}
