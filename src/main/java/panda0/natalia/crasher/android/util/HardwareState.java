/*
 * Static methods report the active network type and whether the device appears rooted. The two
 * root checks share the static ROOT cache, where -1 means not yet known. Whichever check sets it
 * first fixes the answer for both from then on.
 */
package panda0.natalia.crasher.android.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;

public class HardwareState {

	public static int ROOT = -1;


	public static final int ROOT_NO = 0;
	public static final int ROOT_YES = 1;

	static String TAG = "SdkInvoker";

	public static final int Network_NONE = 0;
	public static final int Network_WIFI = 1;
	public static final int Network_WWAN = 2;

	public static final int Network_UNKNOWN = 3;

	/**
	 * No active network gives Network_UNKNOWN. A type name of "mobile", compared without regard to
	 * case, gives Network_WWAN, and any other name, wifi included, gives Network_WIFI.
	 */
	public static int getNetworkState(Activity act) {

		ConnectivityManager conMgr = (ConnectivityManager) act
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo != null) {

			Log.i(TAG, "Type :" + netInfo.getType());
			Log.i(TAG, "NetwortType :" + netInfo.getTypeName());
			Log.i(TAG, "SubtypeName :" + netInfo.getSubtypeName());
			Log.i(TAG, "Details :" + netInfo.getState().toString());
			Log.i(TAG, "ExtraInfo :" + netInfo.getExtraInfo());
			Log.i(TAG, "Roaming :" + netInfo.isRoaming());

			if (!netInfo.isAvailable()) {

			}

			if ("mobile".equalsIgnoreCase(netInfo.getTypeName())) {
				return Network_WWAN;
			}
			if ("wifi".equalsIgnoreCase(netInfo.getTypeName())) {
				return Network_WIFI;
			}
			return Network_WIFI;
		}
		return Network_UNKNOWN;
	}

	/**
	 * The device counts as rooted when su starts and waitFor returns; the exit status is never
	 * read. Any exception from exec or the stream stores ROOT_NO.
	 */
	public static int getRootStateBySu(Activity activity) {
		if (ROOT != -1)
			return ROOT;
		DataOutputStream os = null;
		Process process = null;

		String command = "id";
		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(command + "\n");
			os.writeBytes("exit\n");
			os.flush();
			process.waitFor();
			Log.d(TAG, "Root SUC ");
			ROOT = ROOT_YES;
			return ROOT;
		} catch (Exception e) {
			Log.d(TAG, "ROOT REE" + e.getMessage());
			ROOT = ROOT_NO;
			return ROOT;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				process.destroy();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Looks for an su binary in /system/bin, then in /system/xbin. An exception leaves ROOT
	 * unchanged and returns it, so -1 can come back.
	 */
	public static int getRootState(Activity activity) {
		Log.d(TAG, "getRootState file ");
		if (ROOT != -1)
			return ROOT;
		try {
			File file = new File("/system/bin/su");
			if (file.exists()) {
				ROOT = ROOT_YES;
				return ROOT;
			} else {
				file = new File("/system/xbin/su");
				if (file.exists()) {
					ROOT = ROOT_YES;
					return ROOT;
				} else {
					ROOT = ROOT_NO;
					return ROOT;
				}

			}
		} catch (Exception e) {
			return ROOT;
		}

	}
}
