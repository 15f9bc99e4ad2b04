package clx.dm;

import clx.L;

import java.io.File;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 下载类（连接上下文，下载状态，分块多线程下载）
 */
public class D {

	public static final int CONNECT_TIME_OUT = 30 * 1000;  //下载时的超时时间
	/**
	 * A part is split only while its remaining bytes reach this size, so tiny tails never get
	 * their own thread.
	 */
	public static final long MIN_BLOCK_SIZE = 100 * 1024;  //最小断点孔径（小于100k不会被分流入新线程）
	
	AtomicInteger count = new AtomicInteger(0);
	private Dable dable = null;   //文件状态
	private boolean success = false; //下载是否成功
	private URL url; //下载链接
	private File file; //下载目的文件
	private long fileLength = -1; //文件长度
	private int max_task_number = 10;  //最大允许的线程数
	private AtomicLong finishedSize = new AtomicLong(0); //文件已下载的总大小
	/**
	 * Value 1 marks a part still running and 0 one that has finished, so containsValue(1) means
	 * the download is not complete yet.
	 */
	private ConcurrentMap<T, Integer> threads = new ConcurrentHashMap<T, Integer>();
	private AtomicBoolean done = new AtomicBoolean(false);
	
	public D(Dable dable) throws Exception{
		if(dable==null){
			throw new Exception("Download target is null");
		}
		this.dable  = dable;
		url  = new URL(dable.getLink());
		// Any existing file at the path is removed so the parts write into a fresh file.
		new File(dable.getPath()).delete();
		file = new File(dable.getPath());
		// A thread number of zero or less keeps the default of 10.
		max_task_number = dable.getThreadNumber()>0?dable.getThreadNumber():max_task_number;
	}
	
	public Dable getDable(){
		return dable;
	}

	/**
	 * 根据当前文件状态启动下载动作
	 * @return
	 * @throws Exception
	 */
	public boolean startDownloading() throws Exception {
		// The first part starts at 0 with unknown end and length and learns both from the
		// response.
		T mainThread = new T(this, url, file, 0, -1, -1);
		boolean connected = mainThread.startAndWaitForConnected(CONNECT_TIME_OUT); 
		if (connected) {//单线程下载以及多线程都要
			fileLength = mainThread.getFileLength(); 
			threads.put(mainThread, 1);
			count.incrementAndGet();

			// A length of -1 means the server gave none, so the file cannot be split.
			if (fileLength != -1) {// 支持多线程下载
				dable.onDebugMsg("Multiple threaded download");
				addThread();
			} else {// 不支持多线程下载
				dable.onDebugMsg("Single threaded download");
			}
		} else {//停止整个下载，关闭资源
			mainThread.cancel();
			mainThread.shutDown();
		}
		return connected;
	}
	
	public boolean download() throws Exception{
		success = false;
		boolean ok = startDownloading();
		if(ok){
			synchronized (this) {
				try {
					// Looping on the flag covers a notify that arrives before wait, and spurious
					// wakeups.
					while(!done.get()){
						wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		L.d("success="+success);
		L.d("fileLength="+fileLength+"\nfinishedSize="+finishedSize);
		return success;
	}

	/**
	 * 获取剩余下载量最大的线程，用于插入新线程
	 * 
	 * @return
	 */
	private T getThreadToInsert() {
		T max = null;
		for (T thread : threads.keySet()) {
			if (max == null) {
				max = thread;
			} else {
				if (thread.getRestSize() > max.getRestSize()) {
					max = thread;
				}
			}
		}
		return max;
	}

	/**
	 * 添加线程，只要当前线程数小于最大线程数，就一直添加到最大线程数
	 */
	private synchronized void addThread() {
		// Splits the part with the most bytes left at its midpoint, then recurses until the limit
		// is reached, no part is big enough or a connection fails. Example: a part at 0 with
		// 1,000,000 bytes left is split at 500,000. Parts that finish together split one at a time.
		if(done.get()){
			return ;//表示下载失败或者成功了
		}
		if (fileLength == -1 || getThreadCount() >= max_task_number || threads.containsValue(1)==false) {
			return;
		}
		T target = getThreadToInsert();
		if (target == null || target.getRestSize() < MIN_BLOCK_SIZE) {
			return;
		}
		long insertPoint = target.getInsertPoint();

		T insertThread = null;
		boolean ok = false;
		try {
			insertThread = new T(this, url, file, insertPoint, target.getEndPoint(), fileLength);
			ok = insertThread.startAndWaitForConnected(CONNECT_TIME_OUT); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (insertThread != null && ok) {//连接或者下载成功，该线程下载有效，那么插入该线程到队列
			// The target is shortened only after the new part has connected, so on failure it
			// keeps its whole range.
			target.setEnd(insertPoint);
			threads.put(insertThread, 1);
			count.incrementAndGet();
			addThread();
		}else if (insertThread != null) {//连接失败则放弃该线程
			insertThread.cancel();
			insertThread.shutDown();
		}
	}

	/**
	 * 获取当前的线程数量
	 * 
	 * @return
	 */
	private int getThreadCount() {
		return threads.size();
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof D) && dable.equals(((D) o).dable);
	}

	@Override
	public int hashCode() {
		return dable.hashCode();
	}

	/**
	 * 某一块下载完毕的回调函数：失败则取消所有任务；全部完成则通知成功；否则继续添加线程
	 * 
	 * @param thread
	 * @param ok
	 */
	public synchronized void onDone(T thread, boolean ok) {
		// Once the first part is taken in, a part that never was (an extra part given up in
		// addThread) no longer counts.
		if(thread==null||(count.get()>0&&!threads.containsKey(thread))){
			return ;
		}
		// Marking this part finished before the checks lets the last finisher see no running part.
		threads.put(thread, 0);
		if(ok==false){//如果线程有失败的则全部失败，取消所有任务
			// Only the first report ends the download; the parts it cancels report again.
			if(done.getAndSet(true)){
				return;
			}
			cancelAll();
			synchronized (this) {
				try {
					notify();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			dable.onDone(false);
		}else{
			if(threads.containsValue(1)==false){
				// Parts finishing together may both see none running; only one reports.
				if(done.getAndSet(true)){
					return;
				}
				success = true;
				dable.onProgress(null, 100, finishedSize.get());
				synchronized (this) {
					try {
						notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				dable.onDone(true);
			}else{
				addThread();
			}
		}
	}

	private void cancelAll() {
		for(T thread:threads.keySet()){
			thread.cancel();
		}
	}

	public void onProgress(T thread, String msg, int delta) {
		long size = finishedSize.addAndGet(delta);
		if (fileLength > 0) {
			// Example: 250,000 of 1,000,000 bytes gives 25 percent. Size is a long, so 100 * size
			// cannot overflow an int.
			dable.onProgress(msg, (int) (100 * size / fileLength), size);
		}else{
			dable.onProgress(msg,0, size);//文件长度未知，只报告当前已下载大小
		}
	}
}
