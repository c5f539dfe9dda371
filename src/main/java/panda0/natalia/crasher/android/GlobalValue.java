/*
 * Holds process-wide state for the crash reporter: a lazily created singleton with feature flags,
 * app key, channel, user info, and network and app descriptors, plus static timing and breadcrumb
 * holders. monitCpu samples CPU counters on a background thread and stores them in total_cpu and
 * self_cpu for readers elsewhere.
 */
package panda0.natalia.crasher.android;

import android.app.Application;
import android.content.Context;

import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;

import panda0.natalia.crasher.android.proto.AppInfo;
import panda0.natalia.crasher.android.proto.NetInfo;

public class GlobalValue extends Application{

	static public GlobalValue value_ = null;
	/**
	 * Synchronized so that concurrent first calls build only one instance; it is built with new,
	 * so context stays null until something assigns it.
	 */
	static public synchronized GlobalValue get(){
		if(value_ == null)
			value_ = new GlobalValue();
		return value_;
	}
	static public BreadList breadList = new BreadList();
	static public long startTime = 0;
	static public long endTime = 0;
	public Context context; 
	
	public Set<Long> threads = new HashSet<Long>();
	public boolean initialized = false;
	
	public boolean cpuMonitorEnabled = true;
	public boolean reportEnabled = true;
	public boolean networkEnabled = true;
	
	public  String appkey = "";
	public  String channel = "";
	public String userinfo = "";
	
	private NetInfo net_info = null;
	private AppInfo app_info = null;
	
	public NetInfo getNetInfo() {
		return net_info;
	}
	public void setNetInfo(NetInfo n_info) {
		this.net_info = n_info;
	}
	
	public void setAppInfo(AppInfo a_info){
		this.app_info = a_info;
	}
	
	public AppInfo getAppInfo(){
		return this.app_info;
	}
	
	
	/**
	 * Both stay null until a monitCpu thread finishes a read; each later sample overwrites them
	 * with cumulative counters, not deltas.
	 */
	public Long total_cpu = null;
	public Long self_cpu = null;
	
	public void monitCpu(){
		new Thread(){
			@Override
			public void run() {
				try {
					 RandomAccessFile ttl_stat=new RandomAccessFile("/proc/stat", "r");
					 RandomAccessFile thrd_stat = new RandomAccessFile("/proc/" + android.os.Process.myPid() +"/stat", "r");
					 
					 String str1 = ttl_stat.readLine();
					 String str2 = thrd_stat.readLine();
					 ttl_stat.close();
					 thrd_stat.close();
					 
					 // The first /proc/stat line starts with "cpu" followed by two spaces, so
					 // index 1 is an empty token and user time sits at index 2.
					 String[] array1 = str1.split(" ");
					 String[] array2 = str2.split(" ");
					 
					 // total jiffies of all CPUs from the first line of /proc/stat
					 long cpu_ = Long.parseLong(array1[2])
							 		+ Long.parseLong(array1[3]) + Long.parseLong(array1[4])
							 		+ Long.parseLong(array1[5]) + Long.parseLong(array1[6])
							 		+ Long.parseLong(array1[7]) + Long.parseLong(array1[8]);
					 // utime, stime, cutime and cstime of this process
					 long self_cpu_ = Long.parseLong(array2[13]) + Long.parseLong(array2[14]) 
					 		+ Long.parseLong(array2[15]) + Long.parseLong(array2[16]);
					 total_cpu = cpu_;
					 self_cpu = self_cpu_;

				} catch (Exception e) {
					// On any read or parse failure, the previous samples are kept unchanged.
					CrashExceptionHandler.reportException(e);
				}
				
				super.run();
			}
		}.start();;
	}
	
	
}
