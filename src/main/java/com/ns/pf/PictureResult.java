/*
 * Holds one found picture and manages the download of its thumbnail and original to files under
 * PF.BUFFER_PATH. When the pool queue fetches it, onFetchFrom downloads the thumbnail and then
 * starts the original in the background, or downloads the original directly when the thumbnail
 * fails. When the ready queue fetches it, the picture is marked displayed and accepted only in the
 * thumbnail-ready or original-ready state. Two Dable objects describe each download to D and
 * receive its callbacks; the original's outcome moves the state and notifies the PictureListeners.
 * dispose deletes both files, recycles the bitmap and drops the listeners; it is also reached when
 * a failed picture is removed from its queue.
 */
package com.ns.pf;

import android.graphics.Bitmap;

import clx.dm.D;
import clx.dm.Dable;
import clx.qg.Q;
import clx.qg.Qable;

import java.util.ArrayList;
import java.util.List;

public class PictureResult implements Qable {

    public String getMsg() {
        return msg;
    }

    private String desc;

    private int w;
    private int h;
    private long size;

    /**
     * isWide returns the negation of this flag.
     */
    private boolean isTall;

    private String thUrl;

    private String name;

    private String thPath;

    private String origPath;

    private String origUrl;

    private int searchIndex;

    /**
     * The state starts at STATE_WT. STATE_DL is set once the thumbnail file is usable, STATE_OR
     * once the original is, and STATE_TH after the original fails.
     */
    public static final int STATE_WT = 0;
    public static final int STATE_TH = 1;
    public static final int STATE_DL = 2;
    public static final int STATE_OR = 3;

    /**
     * getBitmapPath returns the original's path only in STATE_OR and the thumbnail path in every
     * other state.
     */
    private int state = 0;

    /**
     * Set once the ready queue fetches the picture. A displayed picture is not disposed on a fetch
     * error or when its original download fails.
     */
    private boolean isDisplayed;

    /**
     * The queue given through setQ. The failed-original path takes the picture out of it, and a
     * null value skips that removal.
     */
    private Q q;

    /**
     * Latest progress text for the original download; it becomes null once the original is ready.
     */
    private String msg = "Downloading original picture...";

    private Bitmap thBitmap;

    private List<PictureListener> listeners;

    /**
     * True once a fetch from the pool has succeeded.
     */
    private boolean isQueued;

    /**
     * Set by dispose; an original download that finishes afterwards disposes again, so the file it
     * wrote is deleted.
     */
    private boolean disposed;

    private void d(String log) {
    }

    public boolean isDisplayed() {
        return isDisplayed;
    }

    public String getDesc() {
        return desc;
    }

    public PictureResult setDesc(String desc) {
        this.desc = desc;
        return this;
    }

    public int getState() {
        return state;
    }

    public int getSearchIndex() {
        return searchIndex;
    }

    public PictureResult setSearchIndex(int searchIndex) {
        this.searchIndex = searchIndex;
        return this;
    }

    public String getThPath() {
        return thPath;
    }

    public String getThUrl() {
        return thUrl;
    }

    public PictureResult setThUrl(String thUrl) {
        this.thUrl = thUrl;
        return this;
    }

    public String getOrigUrl() {
        return origUrl;
    }

    public PictureResult setOrigUrl(String origUrl) {
        this.origUrl = origUrl;
        return this;
    }

    public String getThName() {
        return name;
    }

    public PictureResult setName(String name) {
        this.name = name;
        // The thumbnail and the original share the buffer directory: the name "a.jpg" gives
        // BUFFER_PATH+"a.jpg" for the thumbnail and BUFFER_PATH+"_a.jpg" for the original.
        thPath = PF.BUFFER_PATH + name;
        origPath = PF.BUFFER_PATH + "_" + name;
        return this;
    }

    public long getSize() {
        return size;
    }

    public PictureResult setSize(long size) {
        this.size = size;
        return this;
    }

    public int getW() {
        return w;
    }

    public PictureResult setW(int width) {
        this.w = width;
        return this;
    }

    public int getH() {
        return h;
    }

    public PictureResult setH(int height) {
        this.h = height;
        return this;
    }

    public boolean isTall() {
        return isTall;
    }

    public boolean isWide() {
        return !isTall;
    }

    public PictureResult setTall(boolean isTall) {
        this.isTall = isTall;
        return this;
    }

    public List<PictureListener> getListeners() {
        return listeners;
    }

    public PictureResult addListener(PictureListener listener) {
        if (listener != null) {
            if (listeners == null) {
                listeners = new ArrayList<PictureListener>();
            }
            listeners.add(listener);
        }
        return this;
    }

    public PictureResult removeListen(PictureListener listener) {
        if (listener != null) {
            if (listeners == null) {
                listeners = new ArrayList<PictureListener>();
            }
            listeners.remove(listener);
        }
        return this;
    }

    protected void notifyOrigDownloadFailed(String failedMsg) {
        if (listeners != null) {
            // Each listener is called inside its own try, so one that throws does not stop the
            // others.
            for (PictureListener l : listeners) {
                try {
                    l.onOrigDownloadFailed(failedMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void notifyOrigDownloadComplete() {
        if (listeners != null) {
            for (PictureListener l : listeners) {
                try {
                    l.onOrigDownloaded();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void notifyDownloadProgress(int progress, String msg) {
        if (listeners != null) {
            for (PictureListener l : listeners) {
                try {
                    l.onDownloadProgress(this, progress, msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void notifyVisited() {
        if (listeners != null) {
            for (PictureListener l : listeners) {
                try {
                    l.onVisited(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equal when size and origUrl are, the same values hashCode is built from. List.remove and
        // removeAll on picture lists rely on this.
        return obj instanceof PictureResult
                && (size + origUrl).equals(((PictureResult) obj).size + ((PictureResult) obj).origUrl);
    }

    @Override
    public int hashCode() {
        return (size + origUrl).hashCode();
    }

    @Override
    public String toString() {
        return searchIndex + ":" + desc;
    }

    /**
     * Describes the thumbnail download to D, from thUrl into thPath. Its callbacks only pass text
     * to d, which does nothing.
     */
    private Dable dth = new Dable() {

        public String getLink() {
            return thUrl;
        }

        public String getPath() {
            return thPath;
        }

        public int getThreadNumber() {
            return 3;
        }

        public void onDone(boolean success) {
            d("Thumbnail " + (success ? "" : "fail to be") + " downloaded");
        }

        public void onProgress(String msg, int progress, long sizeInByte) {
        }

        public Dable getRelated() {
            return null;
        }

        public void onPooled() {
            d("Thumbnail link pooled");
        }

        public void onWorking() {
            d("Thumbnail link working");
        }

        public void onConnected(boolean success) {
            d("Thumbnail link " + (success ? "" : "fail to") + " connected");
        }

        public void onDebugMsg(String msg) {
            d("Thumbnail link:" + msg);
        }
    };

    /**
     * Describes the original download, from origUrl into origPath. Its callbacks change the state
     * and notify the listeners.
     */
    private Dable dor = new Dable() {

        public String getLink() {
            return origUrl;
        }

        public String getPath() {
            return origPath;
        }

        public int getThreadNumber() {
            return 5;
        }

        public void onDone(boolean success) {

            // The picture was disposed during the download, so the file just written is deleted.
            if (disposed) {
                dispose();
            } else if (success && PF.isBitmapOk(origPath)) {
                d("STATE_OR");
                state = STATE_OR;
                msg = null;
                notifyOrigDownloadComplete();
                Util.deleteFile(thPath);
                d("thumbnail " + (Util.exist(thPath) ? "failed to be" : "") + " deleted");
            } else {
                d("Original download fail");
                // Falls back to STATE_TH, so the thumbnail path stays in use.
                state = STATE_TH;
                notifyOrigDownloadFailed("Download failed");
                // A queued picture keeps its thumbnail but loses the partial original. Only a
                // picture not yet displayed is taken out of its queue, and it is disposed only
                // when the queue reports the removal.
                if (isQueued) {
                    d("Thumbnail already queued, so keep STATE_TH");
                    Util.deleteFile(origPath);
                    d("Deleting origin..." + (Util.exist(origPath) ? "failed" : "Ok"));
                    if (!isDisplayed) {
                        if (q != null) {
                            boolean ok = q.delete(PictureResult.this);
                            if (ok) {
                                d("pr not displayed, remove from queue and dispose");
                                dispose();
                            }
                        }
                    } else {
                        d("pr already displayed, keep it in queue");
                    }
                } else {
                    // A picture that was never queued is taken out of its queue and disposed when
                    // the removal succeeds.
                    if (q != null) {
                        boolean ok = q.delete(PictureResult.this);
                        if (ok) {
                            d("not queued, so dispose");
                            dispose();
                        }
                    }
                }
            }
        }

        public void onProgress(String msg, int progress, long sizeInByte) {
            // A progress of -1 means msg carries status text; any other value is a percentage, so
            // 40 gives "Original picture download 40%".
            if (progress != -1) {
                PictureResult.this.msg = "Original picture download " + progress + "%";
            } else {
                PictureResult.this.msg = msg;
            }
            PictureResult.this.notifyDownloadProgress(progress, PictureResult.this.msg);
        }

        public Dable getRelated() {
            return null;
        }

        public void onPooled() {
            d("Origin link pooled");
        }

        public void onWorking() {
            d("Origin link working");
        }

        public void onConnected(boolean success) {
            d("Origin link " + (success ? "" : "fail to") + " connected");
        }

        public void onDebugMsg(String msg) {
            d("Origin link:" + msg);
        }
    };

    public String getBitmapPath() {
        return state == STATE_OR ? origPath : thPath;
    }

    public PictureResult setBitmap(Bitmap bitmap) {
        this.thBitmap = bitmap;
        return this;
    }

    public void dispose() {
        d("dispose");
        LogUtil.log("Dispose PR: " + this);
        // The flag is set first, so an original download that is still running disposes again when
        // it finishes.
        disposed = true;
        clearListeners();
        Util.deleteFile(thPath);
        Util.deleteFile(origPath);
        // The isRecycled check keeps the bitmap from being recycled twice.
        if (thBitmap != null && !thBitmap.isRecycled()) {
            thBitmap.recycle();
        }
    }

    private void clearListeners() {
        if (listeners != null) {
            listeners.clear();
        }
    }

    public String getOrigPath() {
        return origPath;
    }

    public PictureResult setOrigPath(String origPath) {
        this.origPath = origPath;
        return this;
    }

    public PictureResult setState(int s) {
        state = s;
        return this;
    }

    public boolean onFetchFrom(Q source) {
        // A fetch from the pool runs its downloads on the calling thread; true means the picture
        // has a usable bitmap file.
        if (source == PF.POOL) {
            try {
                // The original is already held, so no download is needed.
                if (state == STATE_OR) {
                    isQueued = true;
                    return true;
                }
                D dt = new D(dth);
                // The thumbnail is downloaded synchronously and checked; the original then
                // downloads on its own thread, and its outcome arrives in dor.onDone.
                if (dt.download() && PF.isBitmapOk(thPath)) {
                    state = STATE_DL;
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                D or = new D(dor);
                                or.startDownloading();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    isQueued = true;
                    return true;
                }
                // Thumbnail unavailable: fall back to the original picture
                D or = new D(dor);
                // Blocks until the original is downloaded; success goes straight to STATE_OR.
                if (or.download() && PF.isBitmapOk(origPath)) {
                    state = STATE_OR;
                    isQueued = true;
                    return true;
                }
            } catch (Exception e) {
                // Any exception counts as a failed fetch.
                e.printStackTrace();
                return false;
            }

        } else if (source == PF.READY) {
            // The picture is marked displayed in every case, but only STATE_DL and STATE_OR return
            // true. STATE_WT and STATE_TH fall through to false.
            isDisplayed = true;
            if (state == STATE_DL || state == STATE_OR) {
                return true;
            }
        }
        // Also reached when both downloads failed or the source is some other queue.
        return false;
    }

    public void onFetchErrorFrom(Q source) {
        // A picture already shown is kept; any other has its files and bitmap released.
        if (!isDisplayed) {
            dispose();
        }
    }

    public void setQ(Q source) {
        this.q = source;
    }

    public boolean isDisposed() {
        return disposed;
    }
}
