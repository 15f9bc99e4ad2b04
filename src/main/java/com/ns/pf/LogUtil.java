/*
 * Logs strings to logcat under the PF tag, only when ENABLE_LOG is set, which is false here. It
 * also writes them to LOG_FILE, which is opened on first use; opening the file replaces its
 * earlier contents.
 */
package com.ns.pf;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LogUtil {
	private static final String TAG = "PF";
	private static boolean ENABLE_LOG = false;
	private static OutputStream logOutPutStream = null;
	
	private static void createLogFile() throws IOException {
		try {
			File f = new File(PF.LOG_FILE);
			f.getParentFile().mkdirs();
			f.createNewFile();
			logOutPutStream = new FileOutputStream(PF.LOG_FILE);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void log(String s) {
		if(!ENABLE_LOG) return;
		if(s!=null) {
			Log.d(TAG, " " + s);
			try {
				if(logOutPutStream==null) {
					createLogFile();
				}
				if(logOutPutStream!=null) {
					// Each string is written as it is, without a newline, and flushed at once.
					logOutPutStream.write(s.getBytes());
					logOutPutStream.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void close() {
		if(logOutPutStream!=null) {
			try {
				logOutPutStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
