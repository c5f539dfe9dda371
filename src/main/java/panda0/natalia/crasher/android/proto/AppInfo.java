/*
 * Collects app and device descriptors as strings and serializes them into a JSON object with short
 * keys for a report. Every field starts as an empty string, so an unset field still appears in the
 * output as "". Setting a field to null drops its key instead, because org.json removes the
 * mapping when the value is null. toJSONObject builds a fresh object on each call, so setter calls
 * made later show up only in objects built after them.
 */
package panda0.natalia.crasher.android.proto;

import org.json.JSONException;
import org.json.JSONObject;

import panda0.natalia.crasher.android.CrashExceptionHandler;

/**
 * 应用信息
 * 
 */
public class AppInfo
{

	/**
	 * Written under the "und" key and set only through setUniqueId.
	 */
	private String uniqueId; // 唯一id
	private String appVersion; // 应用版本名
	private String packageName; // 应用包名

	private String osName; // 操作系统名称
	private String osVersion; // 操作系统版本
	private String model; // 手机型号
	private String product; // 手机产品种类
	private String sdkVersion; // 手机SDK版本
	private String chid; // 渠道id

	public AppInfo()
	{
		uniqueId = "";
		appVersion = "";
		packageName = "";
		osName = "";
		osVersion = "";
		model = "";
		product = "";
		sdkVersion = "";
		chid = "";
	}

	/**
	 * 转换成json
	 */
	public JSONObject toJSONObject()
	{
		// On a JSONException the error is reported and the object is returned with whatever keys
		// were put before the failure.
		JSONObject jsonobj = new JSONObject();
		try
		{
			jsonobj.put("und", uniqueId);
			jsonobj.put("av", appVersion);
			jsonobj.put("pgn", packageName);
			jsonobj.put("on", osName);
			jsonobj.put("ov", osVersion);
			jsonobj.put("mt", model);
			jsonobj.put("pro", product);
			jsonobj.put("sv", sdkVersion);
			jsonobj.put("chid", chid);
		}
		catch (JSONException e)
		{
			CrashExceptionHandler.reportException(e);
		}
		return jsonobj;
	}

	/**
	 * 设置唯一id
	 * 
	 * @param uniqueId
	 */
	public void setUniqueId(String uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public String getAppVersion()
	{
		return this.appVersion;
	}

	/**
	 * 设置App版本
	 * 
	 * @param appVersion
	 */
	public void setAppVersion(String appVersion)
	{
		this.appVersion = appVersion;
	}

	/**
	 * 设置操作系统名称
	 * 
	 * @param osName
	 */
	public void setOsName(String osName)
	{
		this.osName = osName;
	}

	/**
	 * 设置操作系统版本
	 * 
	 * @param osVersion
	 */
	public void setOsVersion(String osVersion)
	{
		this.osVersion = osVersion;
	}

	public String getModel()
	{
		return model;
	}

	/**
	 * 设置手机型号
	 * 
	 * @param model
	 */
	public void setModel(String model)
	{
		this.model = model;
	}

	/**
	 * 设置手机产品种类
	 * 
	 * @param product
	 */
	public void setProduct(String product)
	{
		this.product = product;
	}

	/**
	 * 设置SDK版本
	 * 
	 * @param sdkVersion
	 */
	public void setSdkVersion(String sdkVersion)
	{
		this.sdkVersion = sdkVersion;
	}

	public String getPackageName()
	{
		return packageName;
	}

	/**
	 * 设置包名
	 * 
	 * @param packageName
	 */
	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}

	/**
	 * 设置渠道信息
	 * 
	 * @param channelName
	 */
	public void setChannel(String channelName)
	{
		// The channel name is stored in chid and written under the "chid" key.
		chid = channelName;
	}
}
