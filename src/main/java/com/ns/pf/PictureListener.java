/*
 * Callbacks that a PictureResult sends to its listeners about the download of its original picture
 * and about visits.
 */
package com.ns.pf;

public interface PictureListener {
    public void onOrigDownloaded();

    public void onOrigDownloadFailed(String failedMsg);

    public void onDownloadProgress(PictureResult pr, int percent, String msg);

    public void onVisited(PictureResult pr);
}
