/*
 * Static helpers with no shared state. They read the translation and scale out of a Matrix to get
 * a displayed rectangle, and work out the shift that pulls a rectangle back to a view's edges.
 * They also delete, check, copy and list files under PF.BUFFER_PATH, run a media scan that blocks
 * until it finishes, and strip HTML marks and decimal character references from text.
 * toPlaintString decodes references and then hands its output to filterHTMLMarks.
 */
package com.ns.pf;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	/**
	 * Uses only translation and scale, so rotation or skew is ignored, and origRect.left/top are
	 * not used; every edge is truncated to a whole number. Example: translation (10,20), scale 2
	 * and origRect right 100, bottom 50 give (10,20,210,120).
	 */
	public static RectF getBounds(RectF origRect, Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);

		RectF ret = new RectF();

		ret.left = (int) values[Matrix.MTRANS_X];
		ret.top = (int) values[Matrix.MTRANS_Y];
		ret.right = (int) (ret.left + origRect.right * values[Matrix.MSCALE_X]);
		ret.bottom = (int) (ret.top + origRect.bottom * values[Matrix.MSCALE_Y]);

		return ret;
	}

	/**
	 * Gives the horizontal scale only; a different vertical scale is not reflected.
	 */
	public static float getRatio(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);

		return values[Matrix.MSCALE_X];
	}

	/**
	 * When rect sits off to one side on both edges of an axis, the smaller of the two edge gaps is
	 * chosen, so one edge meets the view. Example: view 0..100 and rect -30..80 give dl=30 and
	 * dr=20, so x=20 and rect moves to -10..100.
	 */
	public static PointF checkInside(RectF rect, RectF view) {
		PointF ret = new PointF();

		if (rect.left < view.left && rect.right < view.right) {
			float dl = view.left - rect.left;
			float dr = view.right - rect.right;

			if (dl > dr) {
				ret.x = dr;
			} else {
				ret.x = dl;
			}
		} else if (rect.left > view.left && rect.right > view.right) {
			float dl = view.left - rect.left;
			float dr = view.right - rect.right;

			if (dl < dr) {
				ret.x = dr;
			} else {
				ret.x = dl;
			}
		}

		if (rect.top < view.top && rect.bottom < view.bottom) {
			float dt = view.top - rect.top;
			float db = view.bottom - rect.bottom;

			if (dt > db) {
				ret.y = db;
			} else {
				ret.y = dt;
			}
		} else if (rect.top > view.top && rect.bottom > view.bottom) {
			float dt = view.top - rect.top;
			float db = view.bottom - rect.bottom;

			if (dt < db) {
				ret.y = db;
			} else {
				ret.y = dt;
			}
		}

		// A rect that spans the view on both sides, or fits inside it, gets 0 on that axis; null
		// means no shift is needed on either axis.
		if (ret.x != 0 || ret.y != 0) {
			return ret;
		}

		return null;
	}

	/**
	 * A null name is ignored, and a failed delete is not reported.
	 */
	public static void deleteFile(String fileName) {
		if (fileName != null) {
			File file = new File(fileName);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	public static boolean exist(String fileName) {
		File file = new File(fileName);
		return file.exists();
	}

	/**
	 * Keys are modification times, so values come back oldest first, and files with the same time
	 * replace each other, keeping the one listed last. Returns null if the folder can't be listed
	 * or no name matches.
	 */
	public static Collection<String> getModificationSortedFiles(
			String filePrefix, boolean deleteOtherFile) {
		String[] fileNames = new File(PF.BUFFER_PATH).list();

		if (fileNames != null) {
			SortedMap<Long, String> fileMap = new TreeMap<Long, String>();

			for (int i = 0; i < fileNames.length; i++) {
				String fileName = PF.BUFFER_PATH
						+ fileNames[i];
				File file = new File(fileName);

				if (file.exists()) {
					long time = file.lastModified();
					String name = file.getName();

					if (name.startsWith(filePrefix)) {
						fileMap.put(time, file.getAbsolutePath());
					} else if (deleteOtherFile) {
						file.delete();
					}
				}
			}

			if (fileMap.size() == 0) {
				return null;
			}

			return fileMap.values();
		}

		return null;
	}

	// Returns null on success, otherwise an error message.
	public static String copy(String src, String des) {
		FileInputStream in = null;
		FileOutputStream out = null;

		try {

			in = new FileInputStream(src);
			out = new FileOutputStream(des);

			byte[] buff = new byte[1024];
			int len = 0;

			while ((len = in.read(buff)) != -1) {
				out.write(buff, 0, len);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "Picture file is not found";
		} catch (IOException e) {
			e.printStackTrace();
			return "Can not save the file, please check the storage";
		} catch (Throwable t) {
			return t.getMessage();
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}

			try {
				out.close();
			} catch (Exception e) {
			}
		}

		return null;
	}

	/**
	 * Blocks the caller for up to one second and returns null if the scan callback has not arrived
	 * by then.
	 */
	public static Uri scan(Context context, String filePath) {
		final Uri[] uris = new Uri[1];
		MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {

			@Override
			public void onMediaScannerConnected() {
			}

			@Override
			public void onScanCompleted(String path, Uri uri) {
				// The array is the lock and the result slot shared by the scanner's callback
				// thread and the waiting caller.
				synchronized (uris) {
					uris[0] = uri;
					try {
						uris.notify();
					} catch (Exception e) {
					}
				}
			}
		};

		// This form connects to the scanner itself before it scans.
		MediaScannerConnection.scanFile(context, new String[] { filePath },
				new String[] { "image/*" }, client);

		synchronized (uris) {
			try {
				// Checking first covers a callback that finished before the wait began.
				if (uris[0] == null) {
					uris.wait(1000);
				}
			} catch (Exception e) {
			}
		}
		System.out.println("" + uris[0]);
		return uris[0];
	}

	/**
	 * Removes named entities of 1 to 10 letters, then tags, then any leftover ( / > ) <. Example:
	 * "<b>a&amp;b</b>" with len 1 becomes "ab", then "a......".
	 */
	public static String filterHTMLMarks(String str, int len) {
		if (str == null || str.trim().equals("")) {
			return "";
		} else {
			str = str.replaceAll("\\&[a-zA-Z]{1,10};", "").replaceAll(
					"<[^>]*>", "");
			str = str.replaceAll("[(/>)<]", "");

			if (str.length() > len) {
				str = str.substring(0, len);
				str += "......";
			}
			return str;
		}
	}

	/**
	 * Decodes references such as &#65; to their characters; one that fails to parse is not
	 * replaced and stays in the text. A null input throws, which is caught, so null is returned.
	 */
	public static String toPlaintString(String result) {
		try {
			String regex = "&#\\d+;";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(result);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				try {
					String str = m.group();
					String c = new String(Character.toChars(Integer.parseInt(str.replace("&#", "")
							.replace(";", ""))));
					m.appendReplacement(sb, Matcher.quoteReplacement(c));
				} catch (Exception e) {
				}
			}
			m.appendTail(sb);
			result = sb.toString();

			// The length given is the whole buffer's, so this call never truncates.
			result = filterHTMLMarks(result, sb.length());
		} catch (Exception e) {
		}

		return result;
	}
}
