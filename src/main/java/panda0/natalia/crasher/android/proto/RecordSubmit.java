/*
 * Holds the fields of one record and builds a fresh JSON object from them on each call. Both
 * builders write the action, event type, log, type, call stacks, time and crash count. toNormal
 * adds uuid and other info, while toException adds the message instead. Strings default to empty
 * and the count to zero.
 */
package panda0.natalia.crasher.android.proto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import panda0.natalia.crasher.android.CrashExceptionHandler;

/**
 * One crash or event record with two JSON forms: toNormal for ordinary records, toException for
 * exceptions.
 */
public class RecordSubmit
{

	private String uuid;
	private String action;
	private String eventType;
	private String log;
	private String type;
	private String message;
	private String time;
	private int crashTime; // total crash times
	private Object callStacks; // call stack, JSONArray or JSONObject.NULL
	private Object otherInfo; // other info, JSONArray or JSONObject.NULL
	
	public RecordSubmit()
	{
		uuid = "";
		action = "";
		eventType = "";
		log = "";
		type = "";
		message = "";
		time = "";
		crashTime = 0;
		// Left as Java null, so both builders omit "csc", and toNormal omits "oti", until the
		// setters run, because org.json drops a key whose value is null.
		callStacks = null;
		otherInfo = null;
	}
	
	public JSONObject toNormal()
	{
		JSONObject jsonobj = new JSONObject();
		try
		{
			jsonobj.put("act", action);
			jsonobj.put("et", eventType);
			jsonobj.put("log", log);
			jsonobj.put("uuid", uuid);
			jsonobj.put("ty", type);
			jsonobj.put("oti", otherInfo);
			jsonobj.put("csc", callStacks);
			jsonobj.put("tm", time);
			// crashTime is an int, so it is written as a JSON number, unlike the string fields.
			jsonobj.put("ct", crashTime);
		}
		catch (JSONException e)
		{
			CrashExceptionHandler.reportException(e);
		}
		return jsonobj;
	}
	
	public JSONObject toException()
	{
		JSONObject jsonobj = new JSONObject();
		try
		{
			jsonobj.put("act", action);
			jsonobj.put("et", eventType);
			jsonobj.put("log", log);
			jsonobj.put("ty", type);
			jsonobj.put("msg", message);
			jsonobj.put("csc", callStacks);
			jsonobj.put("tm", time);
			jsonobj.put("ct", crashTime);
		}
		catch (JSONException e)
		{
			CrashExceptionHandler.reportException(e);
		}
		return jsonobj;
	}
	
	public void setUuid(String uuid)
	{
		this.uuid = uuid;
	}

	public void setAction(String action)
	{
		this.action = action;
	}
	
	public void setEventType(String eventType)
	{
		this.eventType = eventType;
	}
	
	public void setMessage(String message)
	{
		this.message = message;
	}
	
	public void setLog(String log)
	{
		this.log = log;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public void setTime(String time)
	{
		this.time = time;
	}
	
	/**
	 * A null argument is stored as JSONObject.NULL, so the key is then written with an explicit
	 * JSON null instead of being left out.
	 */
	public void setCallStacks(JSONArray callStacks)
	{
		if(callStacks!=null)
			this.callStacks = callStacks;
		else
			this.callStacks = JSONObject.NULL;
	}
	
	public void setOtherInfo(JSONArray otherInfo)
	{
		if(otherInfo!=null)
			this.otherInfo = otherInfo;
		else
			this.otherInfo = JSONObject.NULL;
	}
	
	public void setCrashTime(int time)
	{
		crashTime = time;
	}
}
