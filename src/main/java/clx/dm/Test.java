/*
 * Runs two downloads of the same link to the same path, one after the other, and prints progress
 * and outcome.
 */
package clx.dm;

import clx.L;

/**下载器的简单测试
 */
public class Test {
	public static void main(String[] args) {
		// Silences the library's log lines, so only the callback output below is printed.
		L.DEBUG = false;
		new Test();
	}
	public Test() {
		Dable dable = new Dable() {
			@Override
			public String getPath() {
				return "/sdcard/a.jpg";
			}
			
			@Override
			public String getLink() {
				return "http://www.hollywoodpoker.com/images2/poker-girl-desktop-wallpaper-wide.jpg";
			}
			
			@Override
			public Dable getRelated() {
				return null;
			}
			
			@Override
			public int getThreadNumber() {
				return 10;
			}
			
			@Override
			public void onDebugMsg(String msg) {
				System.out.println(msg);
			}
			
			@Override
			public void onProgress(String msg,int percent, long current) {
				System.out.println("progress="+percent);
			}
			
			@Override
			public void onPooled() {
			}
			
			@Override
			public void onWorking() {
			}
			
			@Override
			public void onConnected(boolean connected) {
			}
			
			@Override
			public void onDone(boolean complete) {
				System.out.println("success="+complete);
			}
		};
		try {
			D d = new D(dable);
			// Blocks until every part has finished or one part has failed.
			d.download();
			// The constructor deletes the file the first download wrote, so the second download
			// starts from an empty file.
			D d1 = new D(dable);
			d1.download();
			System.out.println("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
