/*
 * Listener built with the outer activity and an audio item: a transfer error with resource id -3
 * or -1 stores the error text in the outer lastBadHtml field, and a finished transfer passes the
 * item and its metadata to Radio86834.access$3100.
 */
package com.mivorio.dev396765.app378077;

final class Radio86834$15 implements StreamInfoTask.LoadListener
{
    private final Radio86834 outer;
    private final AudioItem item;

    Radio86834$15(final Radio86834 r, final AudioItem audioItem)
    {
        this.outer = r;
        this.item = audioItem;
    }

    @Override
    public final void onTransferError(final String error, final int resourceId)
    {
        switch (resourceId)
        {
            case -3:
            case -1:
                this.outer.lastBadHtml = error;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onTransferFinished(final TrackMetadata2 metadata)
    {
        Radio86834.access$3100(this.outer, this.item, metadata);
    }
}
