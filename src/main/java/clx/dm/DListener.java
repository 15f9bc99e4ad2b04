/*
 * Receives progress, completion and failure reports, each naming its download.
 */
package clx.dm;

/**下载状态的监听器
 */
public interface DListener {
	void onProgress(D d,String msg, int progress, long current);
	void onDownloadCompleted(D d);
	void onDownloadFailed(D d);
}
