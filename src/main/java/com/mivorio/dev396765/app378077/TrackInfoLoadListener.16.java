/*
 * Hands a finished track-info download to Radio69001.onTrackInfoDownloaded; on error it stores the
 * returned HTML in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoLoadListener implements Downloader.LoadListener
{
    final Radio69001 owner;
    final AudioItem item;
    
    TrackInfoLoadListener(Radio69001 radio, AudioItem audioItem)
    {
      owner = radio;
      item = audioItem;
    }

    public final void onLoaded(DownloadTask task)
    {
      Radio69001.onTrackInfoDownloaded(owner, item, task);
    }

    public final void onError(String html, int code)
    {
      if ((code != -3) && (code != -1))
      return;
      owner.lastBadHtml = html;
    }
  }
