package panda0.natalia.crasher.android.proto;

import org.json.JSONException;
import org.json.JSONObject;

import panda0.natalia.crasher.android.CrashExceptionHandler;

/**
 * network param
 * 
 */
public class NetInfo
{
	private String isp; // network isp
	private String networkType; // network type

	public NetInfo()
	{
		isp = "";
		networkType = "";
	}

	/**
	 * convert to json
	 */
	public JSONObject toJSONObject()
	{

		JSONObject jsonobj = new JSONObject();
		try
		{
			jsonobj.put("isp", isp);
			jsonobj.put("nt", networkType);
		}
		catch (JSONException e)
		{
			CrashExceptionHandler.reportException(e);
		}
		return jsonobj;
	}

	/**
	 * set isp
	 * 
	 * @param isp
	 */
	public void setIsp(String isp)
	{
		this.isp = isp;
	}

	/**
	 * set network type
	 * 
	 * @param nettype
	 */
	public void setNetworkType(String nettype)
	{
		this.networkType = nettype;
	}
}
