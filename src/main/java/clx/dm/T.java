package clx.dm;

import clx.L;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Downloads one byte range into the shared target file and retries by calling run again, at most
 * five attempts in total.
 */
public class T extends Thread{
	private long complete_length = 0;//该片段完成下载的长度
	private D downloader = null;
	private boolean connected = false;
	private AtomicBoolean done = new AtomicBoolean(false);//是否已回调完成
	private boolean notified = false;//是否已唤醒等待连接的调用者

	private URL url = null;
	/**
	 * An end of -1 means reading until the stream ends.
	 */
	private long start, end;//区块下载的起始点，终点
	private long fileLength;  //文件总大小（不一定是下载的大小，有可能分块下载）
	private long secLength;//当前线程负责下载的文件区块大小
	private long pos ;//保存的位置(下载位置)
	private DefaultHttpClient httpclient;
	private HttpGet httpget;//正在下的链接
	
	private int retried;//重新连接次数
	private boolean stop;//是否停止
	private RandomAccessFile file;
	private BufferedInputStream bis = null;
	
	public T(D downloader, URL url, File target, long start, long end,long length) throws Exception {
		this.downloader = downloader;
		this.url = url;
		this.file = new RandomAccessFile(target, "rw");
		this.start = start;
		this.end = end;
		this.fileLength = length;
		this.secLength = end-start ;
		this.setName(url.getFile()+start+"-"+end);
		pos = start;
	}
	public void setEnd(long end){
		this.end = end;
		secLength = end-start ;
		this.setName(url.getFile()+start+"-"+end);
	}
	public void cancel(){
		this.stop = true;
	}
	
	private void onDone(boolean ok){
		// The downloader hears about this part at most once.
		if(done.get()==false){
			done.set(true);
			downloader.onDone(this, ok);
		}
	}
	private void onProgress(String msg,int delta){
		downloader.onProgress(this, msg, delta);
	}
	public void run(){
		try{
			// The count is kept across the recursive calls, so the sixth call gives up.
			retried++;
			if(retried>5){
				connected = false;
				onProgress("Failed after 5 times retrying", 0);
				resetState();
				onDone(false);
				return ;
			}
			byte[] buf = new byte[1024];//块大小
			int toRead = 1024;
			if(retried>1){
				onProgress("Connect fail, retrying for the "+retried+" time", 0);
			}else{
				onProgress("Connecting...", 0);
			}
			// Closes the previous attempt's connection before opening a new one.
			shutDown();//每次关掉上一个连接

			httpclient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 5000);//设置连接超时时间，5秒
	        HttpConnectionParams.setSoTimeout(httpclient.getParams(), D.CONNECT_TIME_OUT);        
			httpget = new HttpGet(url.toString());
	        // The range is open-ended from what is already written, so a retry goes on where the last
	        // attempt stopped. The loop below stops at end itself.
	        httpget.setHeader("Range", "bytes=" + pos + "-");//指定某一段的头进行下载数据，即块下载
	        httpget.setHeader("User-Agent", "NetFox");//设置User-Agent
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			int statusCode = response.getStatusLine().getStatusCode();
			// Only the first part starts with an unknown length. It takes the response length and
			// moves its end to the end of the file. An error page's length is not the file's.
			if(fileLength==-1&&statusCode/100==2){
				fileLength = entity.getContentLength();
				if(fileLength==-1){
					onProgress("File length unavailable", 0);
				}else{
					this.end = fileLength;
					this.secLength = end-start ;
					onProgress("File length is "+fileLength, 0);
				}
			}
			
			// A missing resource fails at once without retrying, and so does a whole file sent for a
			// range that does not start at 0. Any other status besides 200 and 206 is retried.
			if(statusCode==HttpStatus.SC_NOT_FOUND){//404
				connected = false;
				onProgress("Picture link not exist", 0);
				resetState();
				onDone(false);
				return ;
			}else if(statusCode==HttpStatus.SC_OK&&pos>0){
				connected = false;
				onProgress("Server does not support ranges", 0);
				resetState();
				onDone(false);
				return ;
			}else if(statusCode!=HttpStatus.SC_OK&&statusCode!=HttpStatus.SC_PARTIAL_CONTENT){
				onProgress("Server response is not ok, retrying...", 0);
				close(bis);
				run();
				return ;
			}
			connected = true;
			// Wakes startAndWaitForConnected so the caller can begin splitting.
			notifyConnected();
			
			onProgress("Connected, reading", 0);
			bis = new BufferedInputStream(entity.getContent());
			int len = 0;
			while ((len = bis.read(buf,0, toRead)) != -1) {
				// The stop flag is checked only after each read returns.
				if(stop){//如果主动停止就立即
					resetState();
					onDone(false);
					return ;
				}
				file.seek(pos);
				file.write(buf,0, len);
				pos += len;
				complete_length += len;
				
				onProgress(null, len);//保存完成增加应该提及
				if(end==-1){
					continue;
				}
				if(pos >= end){//抵达终点
					break;
				}
				long rest = end-pos;
				// Shrinks the last read so this part never writes past end into the next part's
				// range. For example, 300 bytes left means a read of 300.
				if(rest< toRead){
					toRead = (int)rest;
				}
			}
			buf = null;
			System.gc();
			if(retried>1){
				L.d("-->success after retried "+retried+" times");
			}else{
				L.d("-->success without retrying");
			}
			resetState();
			onDone(true);
		}catch(SocketTimeoutException e){
			onProgress("Socket timeout, retrying...", 0);
			close(bis);
			run();
		}
		catch(Throwable e){
			L.d(e.getClass()+"\t"+e.getMessage());
			onProgress("Failed for "+e.getMessage(), 0);
			resetState();
			onDone(false);
		}
	}
	
	private void resetState() {
		// Also wakes a waiting caller on failure, so it does not sit out the full timeout.
		notifyConnected();
		close(file);
		close(bis);
		shutDown();
	}


	private void close(RandomAccessFile raf) {
		try{
			raf.close();
		}catch(Exception e){}
	}


	public void shutDown() {
		// Either field may still be null here, and the resulting exception is ignored.
		try{
			httpget.abort();
		}catch(Exception e){}
		httpget = null;
		try{
			httpclient.getConnectionManager().shutdown();
		}catch(Exception e){}
		httpclient = null;
	}


	/**
	 * Blocks for up to ms milliseconds and returns whether the response was accepted by then.
	 */
	public boolean startAndWaitForConnected(int ms) {
		start();
		waitForConnected(ms);
		return connected;
	}
	
	public long getFileLength(){
		return fileLength;
	}
	
	private void waitForConnected(int time) {
		synchronized (this) {
			try {
				// The part may have connected or failed before the caller got here.
				if(!notified){
					wait(time);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	private void notifyConnected() {
		synchronized (this) {
			try {
				notified = true;
				notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void close(InputStream is){
		try {
			is.close();
		} catch (Exception e) {
		}
	}

	/**
	 * 获取用于二分插入点的大小
	 * 
	 */
	public long getRestSize() {
		// Example: 1,000,000 bytes assigned with 200,000 done leaves 800,000.
		return secLength - complete_length;
	}

	/**
	 * 根据当前完成位置（最顶层） 计算该插入点
	 * 
	 * @return
	 */
	public long getInsertPoint() {
		// Midpoint of the unread remainder. With pos at 200,000 and 800,000 left, the split falls
		// at 600,000.
		return pos + (secLength - complete_length) / 2;
	}

	/**
	 * @return the end
	 */
	public long getEndPoint() {
		return end;
	}
}
