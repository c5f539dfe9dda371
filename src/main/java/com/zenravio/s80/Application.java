/*
 * Bridges a script-driven game engine to Android: script calls reach invokeFunction, which
 * switches on the hash code of the function name to answer device queries, forward platform
 * actions or queue HTTP notifications. Actions posted through putAction, possibly from other
 * threads, are held in a synchronized queue and run in order by handleAction when
 * beforeFrameProcess drains it. initModule creates the Platform and the notifier thread, and each
 * lifecycle callback is passed to the Platform as a named action once it exists. getAdaManager
 * stores CPU quality and OS settings before it builds the GameScreen that handles restart and
 * exit.
 */
package com.zenravio.s80;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaDownloader;
import adapter.AdaManager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import common.LinkedDeque;
import common.ObjectList;

import engine.detail.ScriptValue;
import engine.GameSettings;

import game.GameScreen;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.UUID;

import platform.Actionable;
import platform.Platform;

public class Application extends AdaApplication implements Actionable {
	private Platform platform;
	private GameScreen gameManager;
	/**
	 * Guarded by its own monitor; putAction appends to it and beforeFrameProcess empties it.
	 */
	private LinkedDeque actionQueue = new LinkedDeque();
	public HttpNotifier notifier;
	/**
	 * Static and shared; onFailure sets it to 2, scripts read it through invokeFunction, and no
	 * shown code resets it.
	 */
	public static int errorCode=0;
    /**
     * Converts each array element to its string form; a non-array value gives null, which doAction
     * then receives in place of an argument array.
     */
    private Object[] toArgArray(ScriptValue value){
    	// type 5 is an array value
    	if(value.getType()!=5)return null;
    	ObjectList list = value.getArray();
    	Object[] args = new Object[list.size()];
    	for(int i=0;i<list.size();i++){
    		args[i]=((ScriptValue)list.get(i)).toString();
    	}
    	return args;
    }
    /**
     * Reverse of toArgArray; each element is cast to String, so a non-String element throws
     * ClassCastException.
     */
    private ScriptValue toValueArray(Object[] args){
    	ObjectList list = new ObjectList();
    	for(int i=0;i<args.length;i++){
    		list.add(new ScriptValue((String)args[i]));
    	}
    	return new ScriptValue(list);
    }
	// 0 = no network, 1 = mobile, 2 = wifi
	public int getNetworkType(){
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMan.getActiveNetworkInfo();
        int networkType = 0;
        // An absent or disconnected network, or a type other than MOBILE or WIFI, leaves the
        // result at 0.
        if (info != null && info.isConnected()) {
        	String typeName = info.getTypeName();
            if (typeName.equalsIgnoreCase("MOBILE")) {
            	networkType = 1;
            }
            if (typeName.equalsIgnoreCase("WIFI")) {
            	networkType = 2;
            }
        }
        return networkType;
	}
	protected void onFailure(int errType,String cmd,boolean retry,String url) {
		errorCode=2;
	}
	/**
	 * args[0] names the action; unknown names do nothing.
	 */
	public void handleAction(Object[] args){
		String action = (String)args[0];
		if(action.equals("InitializeConfig")){
			// Reads (id, type, value) triples after the name, e.g.
			// ["InitializeConfig","Volume","Number","80"] calls setInt("Volume",80); unknown types
			// are skipped, and a short last triple or a non-integer Number throws.
			for(int i=1;i<args.length;i+=3){
				String id = (String)args[i+0];
				String type = (String)args[i+1];
				String value = (String)args[i+2];
				if(type.equals("Boolean")){
					GameSettings.setBoolean(id,Boolean.parseBoolean(value));
				}else if(type.equals("Number")){
					GameSettings.setInt(id,Integer.parseInt(value));
				}else if(type.equals("String")){
					GameSettings.setString(id,value);
				}
			}
		}else if(action.equals("RestartGame")){
			gameManager.reload();
		}else if(action.equals("ExitGame")){
			gameManager.exitApplication();
		}
	}
	// the stored id is checked against an md5 of itself plus the device ids; a mismatch regenerates it
	public String getUniqueId(){
		// Binding the hash to serial plus device id makes a stored id copied to another device
		// fail the check.
		String baseid = Build.SERIAL+getPhoneDeviceId();
		String result="";
		try{
			String md5;
			if(!extend.DataStore.select("uniqueid")){
				result=UUID.randomUUID().toString();
				md5 = new String(panda0.natalia.crasher.android.util.MD5Util.md5(result+baseid));
				extend.DataStore.put("md5",new ScriptValue(md5));
				extend.DataStore.put("uid",new ScriptValue(result));
				extend.DataStore.save();
			}else{
				extend.DataStore.load();
				md5 = extend.DataStore.get("md5").getString();
				result = extend.DataStore.get("uid").getString();
				// On mismatch the store is deleted and the method calls itself again to produce a
				// replacement id.
				if(!panda0.natalia.crasher.android.util.MD5Util.md5(result+baseid).equals(md5)){
					extend.DataStore.delete();
					result=getUniqueId();
				}
			}
		}catch(Exception e){
			// Any failure, including a missing stored key, yields an empty id.
			result="";
		}
		return result;
	}
	@Override
	public void beforeFrameProcess(){
		// Runs queued actions in FIFO order on the frame thread; putAction callers block until the
		// queue has been emptied.
		synchronized(actionQueue){
			while(actionQueue.size()>0){
				handleAction((Object[])actionQueue.removeFirst());
			}
		}
	}
	public String getPhoneDeviceId(){
		String result;
		try{
			result= ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			// A null or shorter-than-15 id counts as failure, so a fixed 15-character fallback is
			// used and baseid always has this part.
			if(result==null||result.length()<15)throw new RuntimeException();
		}catch(Exception e){
			result="000000000000000";
		}
		return result;
		
	}
	public String getMacAddress(){
		String result="00-00-00-00-00-00";
		try{
			// Any exception, such as missing Wi-Fi info, keeps the dashed all-zero default.
			result = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress().replaceAll(":", "-");
		}catch(Exception e){
			
		}
		return result;
	}
	/**
	 * Reads the maximum CPU frequency in kHz: 1000000 gives 1000 MHz and quality 0; 1200000 gives
	 * 1200 MHz, which is 0 only below SDK 14; 1300 MHz or more, or any read failure, gives 1.
	 */
	public int getCpuQuality(){
		int quality=1;
		try{
			String result="";
			ProcessBuilder cmd = new ProcessBuilder(new String[]{ 
				"/system/bin/cat", 
				"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" 
			}); 
			Process process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] b = new byte[24];
			// Chunks are appended and trim removes surrounding whitespace before parsing.
			while(in.read(b)!=-1){
				result+=new String(b);
			}
			in.close();
			int mhz = Integer.parseInt(result.trim())/1000;
			if(mhz<1300){
				if(mhz<1100)quality=0;
				else if(Build.VERSION.SDK_INT<14)quality=0;
			}
		}catch(Exception e){
		}
		return quality;
	}
	@Override
	protected void exitConfirm(){
		// When this setting is on, the Platform handles exit instead of the default confirmation.
		if(GameSettings.getBoolean("AppWillCheckExit")){
			platform.doAction("Exit", null);
		}else{
			super.exitConfirm();
		}
	}
	@Override
	public AdaManager getAdaManager(AdaContext context){
		// Quality is measured once, when the manager is created.
		GameSettings.setInt("Quality", getCpuQuality());
		GameSettings.setInt("OS", 1);
		// Kept so handleAction can reload or exit the game.
		return gameManager = new GameScreen(this, context);
	}
	@Override
	public void initModule(){
		platform = new Platform(this,this);
		notifier = new HttpNotifier();
	}
	// dispatches script calls by the hash code of the function name
	@Override
	public boolean invokeFunction(String func,Object p,Object r){
		// Results are written into the caller's ScriptValue rather than returned.
		ScriptValue[] params = (ScriptValue[])p;
		ScriptValue result=(ScriptValue)r;
		switch(func.hashCode()){
		case 1958493066:
			result.setString(getMacAddress());
			return true;
		case 2142093539:
			result.setString(getResources().getConfiguration().locale.getLanguage());
			return true;
		case 472058909:
			result.setString(getPhoneDeviceId());
			return true;
		case 491580797:
			result.setString(getUniqueId());
			return true;
		case -542156326:
			result.assign(toValueArray(platform.getResult()));
			return true;
		case 2054217684:
			// Parameters are error type, command, retry flag and URL; only errorCode changes.
			onFailure(params[0].getNumber(),params[1].getString(),params[2].isTrueValue(),params[3].getString());
			return true;
		case -65120089:
			// params[1] must be an array value to pass arguments; otherwise the action gets null.
			platform.doAction(params[0].getString(),toArgArray(params[1]));
			return true;
		case -1626702538:
			result.setNumber(platform.getState());
			return true;
			
		case -849777381:
			result.setString("");
			return true;
		case -2031559549:
			result.setNumber(getNetworkType());
			return true;
		case 1482933689:
			result.setNumber(errorCode);
			return true;
		case -1257113030:
			result.setNumber(getCpuQuality());
			return true;
		case -1990370973:
			notifier.enqueue(params[0].getString());
			return true;
		case 44414001:
			result.setNumber(5);
			return true;
		}
		// Unmatched names return false so the caller can handle them.
		return false;
	}
	/**
	 * Sends queued URL notifications one at a time on its own thread, which starts in the
	 * constructor.
	 */
	class HttpNotifier implements Runnable{
		private LinkedList<String> urls;
		private boolean running;
		private Thread thread;
		public HttpNotifier(){
			urls = new LinkedList<String>();
			running = true;
			thread = new Thread(this);
			thread.start();
		}
		private void sendNotify(String url){
			System.out.println("notify url "+url);
			AdaDownloader.httpNotify(url);
			System.out.println("notify ok");
		}
		/**
		 * A notification already being sent completes before the loop sees the cleared flag.
		 */
		public void stop(){
			running=false;
			synchronized(urls){
				urls.notify();
			}
		}
		public void enqueue(String url){
			synchronized(urls){
				urls.addLast(url);
				urls.notify();
			}
		}
		@Override
		public void run(){
			System.out.println("httpNotify start");
			while(running){
				String url=null;
				try{
					// Only queue access holds the lock, so enqueue is not blocked while sendNotify
					// does network work.
					synchronized(urls){
						if(urls.size()>0){
							url=urls.removeFirst();
						}else{
							urls.wait();
						}
					}
				}catch(Exception e){
					
				}
				if(url!=null){
					sendNotify(url);
				}
			}
			System.out.println("httpNotify stop");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode,resultCode,data);
		// platform is created in initModule, so lifecycle events that arrive before that are
		// dropped.
		if(platform!=null)
			platform.doAction("Result", new Object[]{requestCode,resultCode,data});
	}
	@Override
	public void onDestroy(){
		if(platform!=null)
			platform.doAction("Destroy", null);
		// The notifier thread is stopped after the Platform receives Destroy.
		if(notifier!=null){
			notifier.stop();
			notifier=null;
		}
		super.onDestroy();
		
	}
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		if(platform!=null)
			platform.doAction("Intent", new Object[]{intent});
	}
	@Override
	public void onPause(){
		super.onPause();
		if(platform!=null)
			platform.doAction("Pause", null);
	}
	@Override
	public void onResume(){
		super.onResume();
		if(platform!=null)
			platform.doAction("Resume", null);
	}
	@Override
	protected void onStart(){
		super.onStart();
		if(platform!=null)
			platform.doAction("Start", null);
	}
	@Override
	protected void onStop(){
		super.onStop();
		if(platform!=null)
			platform.doAction("Stop", null);		
	}
	@Override
	public void putAction(Object[] args){
		synchronized(actionQueue){
			actionQueue.addLast(args);
		}
	}
}
