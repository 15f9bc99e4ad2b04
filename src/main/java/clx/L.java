/*
 * Writes debug messages to the Android log, only while DEBUG is set.
 */
package clx;

import android.util.Log;

public class L {
    public static boolean DEBUG = true;

    public static void d(String msg) {
        if (DEBUG) {
            Log.d("LIB", msg);
        }
    }
}
