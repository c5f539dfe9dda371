/*
 * A mutable holder for one crash row, mapped column by column to crashtable by CrashDB.readRecord
 * and CrashDB.toSaveCV. String fields start as empty strings and counters start at zero, except
 * count, which starts at 1 to match the ct value given to new rows. A getter returns null only
 * when a setter was given null, for example from a column that holds no value.
 */
package panda0.natalia.crasher.android.db;

public class Record {
	private int recordId;
	private String type = "";
	private String time = "";
	/**
	 * Stored in the tag column as text. CrashDB queries select rows by comparing it with 11 or 10.
	 */
	private String tag_ = "";
	private String deviceId = "";
	private String processName = "";
	private String machine = "";
	private String osInfo = "";
	/**
	 * Together with exceptionType, this forms the key CrashDB.storeException uses to merge a
	 * repeat into an existing row.
	 */
	private String message = "";
	private String networkType = "";
	private String activity = "";
	private String exceptionType = "";
	private String log = "";
	private String callStack = "";
	private String cpuName = "";
	/**
	 * Copied to and from the crashed_num column without any other processing.
	 */
	private int crashedNum = 0;
	/**
	 * Written to max_upload_num. CrashDB raises the stored column on each upload call and deletes
	 * rows once it reaches the ParamPref limit.
	 */
	private int maxUploadNum = 0;
	/**
	 * Mirrors the ct column. readRecord fills it, but toSaveCV writes 1 instead of this value.
	 */
	private int count = 1;
	private String uuid = "";

	public void setRecordId(int id) {
		recordId = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTAG() {
		return tag_;
	}

	public void setTAG(String s) {
		tag_ = s;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getMachine() {
		return machine;
	}

	public void setMachine(String machine) {
		this.machine = machine;
	}

	public String getOsInfo() {
		return osInfo;
	}

	public void setOsInfo(String osInfo) {
		this.osInfo = osInfo;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getNetworkType() {
		return networkType;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	public String getActivity() {
		return activity;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public String getExceptionType() {
		return exceptionType;
	}

	public void setExceptionType(String exceptionType) {
		this.exceptionType = exceptionType;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public String getCallStack() {
		return callStack;
	}

	public void setCallStack(String callStack) {
		this.callStack = callStack;
	}

	public String getCpuName() {
		return cpuName;
	}

	public void setCpuName(String cpuName) {
		this.cpuName = cpuName;
	}

	public int getCrashedNum() {
		return crashedNum;
	}

	public void setCrashedNum(int crashedNum) {
		this.crashedNum = crashedNum;
	}

	public int getMaxUploadNum() {
		return maxUploadNum;
	}

	public void setMaxUploadNum(int maxUploadNum) {
		this.maxUploadNum = maxUploadNum;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
