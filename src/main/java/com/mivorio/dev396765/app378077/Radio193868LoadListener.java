/*
 * Passes StreamInfoTask results for one AudioItem back to a Radio193868: loaded metadata goes to
 * showTrackInfo with that item, and some failures record the URL in lastBadHtml.
 */
package com.mivorio.dev396765.app378077;

final class Radio193868LoadListener
        implements StreamInfoTask.LoadListener
{
    final Radio193868 radio;
    final AudioItem item;

    Radio193868LoadListener(Radio193868 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only ERROR_HTTP and ERROR_BAD_HTML keep the url as lastBadHtml; any other error is ignored.
        if ((errorCode != StreamInfoTask.ERROR_HTTP) && (errorCode != StreamInfoTask.ERROR_BAD_HTML))
            ;
        else
            radio.lastBadHtml = url;
    }

    @Override
    public final void onLoaded(TrackMetadata2 trackInfo)
    {
        // The item comes from the constructor, because onLoaded receives only the metadata.
        radio.showTrackInfo(item, trackInfo);
    }
}
