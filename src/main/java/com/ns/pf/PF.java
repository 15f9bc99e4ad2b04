/*
 * Android application object that keeps process-wide static state: screen and column settings,
 * storage paths, the SRC, POOL and READY picture queues, and resource and toast helpers. The
 * static initializer creates the storage directories when the class loads. onCreate loads
 * animations, stores the context, starts the PRGrabber thread, chains POOL after SRC and READY
 * after POOL, then reloads saved queue entries on a background thread. persist writes those
 * entries back as property files. The resource helpers and showToast depend on the context set in
 * onCreate.
 */
package com.ns.pf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import clx.qg.Q;
import clx.qg.Qable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PF extends Application {

	public static final String LOG_FILE = "/sdcard/PictureFans/pf.txt";
	public static final String CATEGORY_FILE = "/sdcard/PictureFans/conf/category.txt";

	public static float SCN_WIDTH = 1;
	public static float SCN_HEIGHT = 1;

	public static Animation grow;
	public static Animation shrink;

	public static final String PROXY_HOST = "203.0.113.1";
	public static final int PROXY_PORT = 1080;
	
	public static final boolean USE_PROXY = false;
		
	public static final int CMD_TOAST = 1;
	/**
	 * showToast sends CMD_TOAST messages through this handler, so callers on any thread reach the
	 * same toast code; unknown message codes are ignored.
	 */
	private static Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
			case CMD_TOAST:
				// Concatenating with an empty string turns a null obj into the text "null" instead
				// of failing.
				Toast.makeText(context, "" + msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
			return false;
		}
	});

	
	/**
	 * 缓存图片数目
	 */
	public static final int BUFFERED_PICTURE_NUMBER = 20;
	
	/**
	 * 每次取的页数
	 */
	public static final int FETCH_NUMBER = 6;
	/**
	 * 请求超时时间
	 */
	public static final int FETCH_TIMEOUT = 30000;

	public static final String DISPLAY_LIST = "/sdcard/PictureFans/conf/d.txt";
	public static final String POOL_LIST = "/sdcard/PictureFans/conf/p.txt";
	public static final String READY_LIST = "/sdcard/PictureFans/conf/q.txt";
	public static final String PROGRESS_FILE = "/sdcard/PictureFans/conf/progress.txt";
	public static final String VISITED_FILE = "/sdcard/PictureFans/conf/visited.txt";

	/**
	 * 竖屏显示列数
	 */
	public static final int COLUMN_PORTRAIT = 2;
	/**
	 * 横屏显示列数
	 */
	public static final int COLUMN_LANDSCAPE = 4;
	/**
	 * 当前显示列数
	 */
	public static int COLUMN_OF_LIST = COLUMN_PORTRAIT;
	
	public static int PI_WIDTH = 1;

	/**
	 * 保存路径
	 */
	public static final String SAVE_PATH = "/sdcard/PictureFans/saved/";
	/**
	 * 预缓存路径
	 */
	public static final String BUFFER_PATH = "/sdcard/PictureFans/tmp/";

	public static boolean APP_RUNNING = true;
	public static Context context;

	private static SearchParameters searchParams;
	private static History history;
	
	public static PRGrabber SRC;

	/**
	 * 缓存池
	 */
	public static Q POOL;

	/**
	 * 就绪池
	 */
	public static Q READY;

	public static final int LIST_IMAGE_BUFFER_NUMBER = 20;
	
	
	public static PictureResult CACHED_PR;
	
	/**
	 * Each restored result is handed to the queue through onFetched, the same entry point a newly
	 * fetched result would use; a missing or empty file leaves the queue unchanged.
	 */
	private void loadPool(Q q, String f) {
		List<PictureResult> lst = loadList(f);
		if(lst!=null) {
			for(PictureResult pr: lst) {
				q.onFetched(pr);
			}
			lst.clear();
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		grow = AnimationUtils.loadAnimation(this, R.anim.grow);
		shrink = AnimationUtils.loadAnimation(this, R.anim.shrink);
		
		context = this;

		searchParams = SearchParameters.getInstance();
		history = History.getInstance();
		
		// SRC must exist before POOL and READY are built, because each after call receives the
		// previous object.
		SRC = new PRGrabber("SRC", 1);
		Thread t = new Thread(SRC);
		t.setName("PRGrabber");
		t.start();
		
		POOL = new Q("POOL", 100).after(SRC);
		READY = new Q("READY", LIST_IMAGE_BUFFER_NUMBER).after(POOL);
		READY.order(0);
		
		// Files are read off the main thread. READY is refilled before POOL, and a failure inside
		// either load is handled inside loadList.
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadPool(READY, READY_LIST);
				loadPool(POOL, POOL_LIST);
				LogUtil.log("POOL=" + POOL.size());
				LogUtil.log("READY=" + READY.size());
			}
		}).start();
			
		
	}
	
	@Override
	public void onLowMemory() {
		LogUtil.log("PF.onLowMemory()");
		super.onLowMemory();
	}

	public static SearchParameters getSP() {
		return searchParams;
	}	
	
	public static History getH() {
		return history;
	}	

	/**
	 * Each step has its own try, so a failing History save does not stop the search parameters or
	 * the two lists from being written. POOL keeps every entry. READY keeps only STATE_OR entries.
	 * A limit of -1 is only decremented and never reaches 0, so it acts as no limit.
	 */
	public static void persist() {
		try {
			History.getInstance().persist();
		} catch(Exception e) {
			e.printStackTrace();
		}
		try {
			SearchParameters.getInstance().persist();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		saveList(POOL, POOL_LIST, false, -1);
		saveList(READY, READY_LIST, true, -1);
	}

    static {
	   	File f;
    	// APP_PATH is a compile-time constant, so reading it here, before its declaration, already
    	// gives the full path.
    	f = new File(PF.APP_PATH);
		if(!f.exists()) f.mkdirs();
    	f = new File(PF.BUFFER_PATH);
		if(!f.exists()) f.mkdirs();
    	f = new File(PF.SAVE_PATH);
		if(!f.exists()) f.mkdirs();
		
    	f = new File(PF.LOG_FILE);
		if(!f.getParentFile().exists()) f.getParentFile().mkdirs(); //确保目录一定存在
    	f = new File(PF.CATEGORY_FILE);
		if(!f.getParentFile().exists()) f.getParentFile().mkdirs(); //确保目录一定存在
    	f = new File(PF.PROGRESS_FILE);
		if(!f.getParentFile().exists()) f.getParentFile().mkdirs(); //确保目录一定存在
    	f = new File(PF.VISITED_FILE);
		if(!f.getParentFile().exists()) f.getParentFile().mkdirs(); //确保目录一定存在
    }

	public static final String APP_PATH = "/sdcard/PictureFans/";
    
    /**
     * Walks a snapshot copy from the last entry back. Each kept result becomes nine "thName:field"
     * properties, and every skipped one is disposed. With fetchNumber 2 and five entries, the last
     * two are saved, the count falls to 0, and the first three are disposed.
     */
    protected static void saveList(List<? extends Qable> lst, String fileName, boolean onlyStateOR, int fetchNumber) {
    	List<Qable> tmps = new ArrayList<Qable>();
    	tmps.addAll(lst);
		try {
			Properties props = new Properties();
			for(int i=tmps.size()-1; i>=0; i--) {
				PictureResult pr = (PictureResult) tmps.get(i);
				if(onlyStateOR && pr.getState() != PictureResult.STATE_OR) {
					pr.dispose();
				} else if(fetchNumber==0) {
					pr.dispose();
				} else {
					String thName = pr.getThName();
					props.put(thName + ":name", "" + thName);
					props.put(thName + ":state", "" + pr.getState());
					props.put(thName + ":thUrl", "" + pr.getThUrl());
					props.put(thName + ":origurl", "" + pr.getOrigUrl());
					props.put(thName + ":desc", "" + pr.getDesc());
					props.put(thName + ":size", "" + pr.getSize());
					props.put(thName + ":h", "" + pr.getH());
					props.put(thName + ":w", "" + pr.getW());
					props.put(thName + ":searchIndex", "" + pr.getSearchIndex());
					fetchNumber--;
				}
			}
			// The file is overwritten even when props ends up empty.
			PF.store(props, fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}    	
    }

    /**
     * Returns null when the file is missing, cannot be read, has no properties or yields no
     * results. Keys are grouped by the text before the first colon into one PictureResult each,
     * with SRC attached as listener. Properties has no key order, so the list order need not match
     * the file.
     */
    protected static List<PictureResult> loadList(String fileName) {
    	if(!Util.exist(fileName)) 
    		return null;
    	Properties props = null;
    	try {
    		props = PF.load(fileName);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	if(props == null || props.size() == 0) return null;
    	
    	List<PictureResult> lst = new ArrayList<PictureResult>();
    	
    	for(Object o: props.keySet()) {
    		try {
    		String[] tmps = ("" + o).split(":");
    		String thName = tmps[0];
    		// find is a linear scan, so rebuilding n results costs about n squared comparisons.
    		PictureResult pr = find(lst, thName);
    		if(pr==null) {
    			pr = new PictureResult();
    			pr.setName(thName);
    			pr.addListener(SRC);
    			lst.add(pr);
    		}
    		String v = props.getProperty("" + o);
    		// A bad number or malformed key only skips that one property, because the catch below
    		// swallows the exception.
    		setProp(pr, tmps[1], v);
    		} catch(Exception e) {
    		}
    	}
    	
    	return lst.size()==0 ? null : lst;
    }
    
    /**
     * Field names match the suffixes written by saveList. Numeric values are trimmed before
     * parsing, a non-number throws NumberFormatException to the caller, and unknown names are
     * ignored.
     */
    static void setProp(PictureResult pr, String name, String v) {
		if(name.equals("name")) {
			pr.setName(v);
		} else if(name.equals("thUrl")) {
			pr.setThUrl(v);
		} else if(name.equals("origurl")) {
			pr.setOrigUrl(v);
		} else if(name.equals("desc")) {
			pr.setDesc(v);
		} else if(name.equals("size")) {
			pr.setSize(Integer.parseInt(v.trim()));
		} else if(name.equals("h")) {
			pr.setH(Integer.parseInt(v.trim()));
		} else if(name.equals("w")) {
			pr.setW(Integer.parseInt(v.trim()));
		} else if(name.equals("searchIndex")) {
			pr.setSearchIndex(Integer.parseInt(v.trim()));
		} else if(name.equals("state")) {
			pr.setState(Integer.parseInt(v.trim()));
		}
    }
    
    static PictureResult find(List<PictureResult> lst, String thName) {
    	for(PictureResult pr: lst) {
    		if(pr.getThName().equals(thName))
    			return pr;
    	}
    	return null;
    }
	

	
	/**
	 * The stream is closed in finally even if writing throws, and the exception still reaches the
	 * caller.
	 */
	public static void store(Properties p, String fileName) throws Exception {
		OutputStream os = new FileOutputStream(fileName);
		try {
			p.store(os, "");
		} finally {
			os.close();
		}
	}

	public static Properties load(String fileName) throws Exception {
		Properties p = new Properties();
		InputStream is = new FileInputStream(fileName);
		try {
			p.load(is);
		} finally {
			is.close();
		}
		return p;
	}
	
	
	/**
	 * These resource helpers need the context set in onCreate; called earlier, context is null and
	 * they throw.
	 */
	public static Bitmap b(int resId) {
		return BitmapFactory.decodeResource(context.getResources(),
			 resId);
	}

	public static void showToast(String s) {
		handler.obtainMessage(CMD_TOAST, s).sendToTarget();
	}
	
	public static void showToast(int resId) {
		handler.obtainMessage(CMD_TOAST, s(resId)).sendToTarget();
	}
	
	public static String s(int resId) {
		return context.getResources().getString(resId);
	}

	public static Drawable d(int resId) {
		return context.getResources().getDrawable(resId);
	}

	public static int c(int resId) {
		return context.getResources().getColor(resId);
	}


	public static void logTime(long time, String msg) {
	}
	

	public static void exit() {
		APP_RUNNING = false;
		System.exit(0);
	}
	
	/**
	 * 根据pr判断该图片是否已被搜索（所有队列）
	 */
	public static boolean alreadyGrabbed(PictureResult pr) {
		if(SRC.contains(pr)) return true;
		if(POOL.contains(pr)) return true;
		if(READY.contains(pr)) return true;
		if(PictureListActivity.pictureItems.contains(pr)) return true;
		return false;
	}

	/**
	 * 清空所有缓冲
	 */
	public static void clearBuffered() {
		SRC.w();
		SRC.clear();
		POOL.clear();
		READY.clear();
		// READY's order is reset to 0 after clearing, as onCreate sets it.
		READY.order(0);
	}

	
	/**
	 * First pass reads only the bounds. The scale doubles while both halved sides stay at least
	 * 30: 1000x600 goes to 500x300, 250x150, 125x75 and 62x37, then stops at scale 16. A failed
	 * bounds read gives negative sides, so scale stays 1. A null decode throws at recycle and
	 * lands in the catch, so any failure returns false.
	 */
	public static boolean isBitmapOk(String fn) {
        if(fn==null) return false;
    	File f = new File(fn);
		try {
	        BitmapFactory.Options option = new BitmapFactory.Options();
	        option.inJustDecodeBounds = true;
	        InputStream in = new FileInputStream(f);
	        Bitmap bitmap = BitmapFactory.decodeStream(in, null, option);
	        in.close();

	        int width_tmp = option.outWidth;
	        int height_tmp = option.outHeight;
	        int scale = 1;
	        while(true){
	            if(width_tmp/2 < 30 || height_tmp/2 < 30)
	                break;
	            width_tmp /= 2;
	            height_tmp /= 2;
	            scale *= 2;
	        }

			BitmapFactory.Options option2 = new BitmapFactory.Options();
			option2.inSampleSize = scale;
			in = new FileInputStream(f);
			bitmap = BitmapFactory.decodeStream(in, null, option2);
			in.close();
			boolean ok = false;
			if(bitmap != null) {
				ok = true;
			}
			bitmap.recycle();
			return ok;
		} catch (Exception e) {
		}
    	return false;
	}

	/**
	 * Same halving, with 800 as the limit: 4000x3000 goes to 2000x1500 with scale 2, then stops
	 * because 750 is under 800. Catching Throwable also turns OutOfMemoryError into a null result.
	 */
	public static Bitmap getLargeBitmap(String fn) {
        if(fn==null) return null;
    	File f = new File(fn);
		try {
	        BitmapFactory.Options option = new BitmapFactory.Options();
	        option.inJustDecodeBounds = true;
	        InputStream in = new FileInputStream(f);
	        Bitmap bitmap = BitmapFactory.decodeStream(in, null, option);
	        in.close();

	        int width_tmp = option.outWidth;
	        int height_tmp = option.outHeight;
	        int scale = 1;
	        while(true){
	            if(width_tmp/2 < 800 || height_tmp/2 < 800)
	                break;
	            width_tmp /= 2;
	            height_tmp /= 2;
	            scale *= 2;
	        }

			BitmapFactory.Options option2 = new BitmapFactory.Options();
			option2.inSampleSize = scale;
			in = new FileInputStream(f);
			bitmap = BitmapFactory.decodeStream(in, null, option2);
			in.close();
			return bitmap;
		} catch(Throwable e) {
		}
    	return null;
	}
	
}
