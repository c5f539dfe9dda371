/*
 * Pairs an action name with a string payload and wraps them in a JSON object under "ac" and
 * "post". Both fields stay null until set, and a null value leaves its key out of the output.
 */
package panda0.natalia.crasher.android.proto;

import org.json.JSONException;
import org.json.JSONObject;

import panda0.natalia.crasher.android.CrashExceptionHandler;

public class HttpSubmit
{
	public final static String ExceptionAct = "exception";
	public final static String SubmitAct = "submit";
	
	private String action_;
	private String post_data_;
	
	public JSONObject toJSONObject()
	{
		JSONObject jsonobj = new JSONObject();
		try
		{
			jsonobj.put("ac", action_);
			jsonobj.put("post", post_data_);
		}
		catch (JSONException e)
		{
			CrashExceptionHandler.reportException(e);
		}
		return jsonobj;
	}
	
	public void setAction(String action)
	{
		action_ = action;
	}
	
	public void setPostData(String post_data)
	{
		post_data_ = post_data;
	}
}
