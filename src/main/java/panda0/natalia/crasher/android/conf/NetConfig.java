/*
 * Holds the address that crash reports are sent to in a static field that can be replaced at run
 * time, and answers two device questions through Android system services: whether any network is
 * connected, and which carrier operator code the phone reports.
 */
package panda0.natalia.crasher.android.conf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetConfig {
	public static String url_ = "http://192.168.1.231:8088/gameLog/api/crash/android/submore/message";
	
	// 是否已经连上网络
	public static boolean netConnected(Context context) {
		ConnectivityManager cManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cManager != null) {
			NetworkInfo[] infos = cManager.getAllNetworkInfo();
			if (infos != null) {
				for (NetworkInfo info : infos) {
					// The first entry in the CONNECTED state returns true. A missing service, a
					// null list or an empty list all fall through to false.
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	//网络运营商代码，取不到时为 "0"
	public static String getNetworkOperator(Context context) {
		TelephonyManager telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOper = telManager.getNetworkOperator();
		if (networkOper == null || networkOper.equals("")) {
			networkOper = "0";
		}
		return networkOper;
	}

	public static void setProtocol(String url) {
		url_ = url;
	}
	
	//提交报告地址的生成
	public static String hostProtocol(String suffix) {
		return url_;
	}
}
