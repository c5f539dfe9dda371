/*
 * Turns a caught error into a Record, and a Record into the JSON sent to the server. makeRecord
 * gathers app, network, device, memory-dependent log and stack data, plus the user and breadcrumbs
 * from GlobalValue. storeSubmit saves the Record through CrashDB. composeAsException or
 * composeAsNormal then rebuild a JSON body from it, and messageHeader wraps a body string with the
 * app key and a timestamp. Message and track are URL-encoded when the Record is built and decoded
 * when it is composed. Each step reports exceptions to CrashExceptionHandler and returns what it
 * had built so far.
 */
package panda0.natalia.crasher.android.util;

import android.content.Context;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import panda0.natalia.crasher.android.Breadcrumb;
import panda0.natalia.crasher.android.CrashExceptionHandler;
import panda0.natalia.crasher.android.CrashUtil;
import panda0.natalia.crasher.android.GlobalValue;
import panda0.natalia.crasher.android.LogUtil;
import panda0.natalia.crasher.android.ReporterHandler;
import panda0.natalia.crasher.android.conf.ParamPref;
import panda0.natalia.crasher.android.db.CrashDB;
import panda0.natalia.crasher.android.db.Record;
import panda0.natalia.crasher.android.proto.AppInfo;
import panda0.natalia.crasher.android.proto.NetInfo;
import panda0.natalia.crasher.android.proto.RecordSubmit;

/**
 * 将捕获的异常数据构造成协议包
 */
public class CommitUtil {
    private static final String TAG = "CommonUtil";

    /**
     * Returns a new empty object without reading any state.
     */
    public JSONObject toJSON() {
        JSONObject jobj = new JSONObject();
        return jobj;
    }

    /**
     * 将异常数据快照存储到数据库
     *
     * @param snap 异常数据快照
     * @param cnt  上下文
     */
    public static void storeSubmit(Context cnt, Record snap) {
        new CrashDB(cnt).storeSubmit(snap);
    }

    /**
     * 构造向服务端发送的异常记录包头
     *
     * @param json 异常记录json
     */
    public static String messageHeader(String json) {
        JSONObject jobj = new JSONObject();
        try
        {
            jobj.put("ak",GlobalValue.get().appkey);
            jobj.put("ty","0");
            jobj.put("pro","5.1");
            // Whole seconds since the epoch, so 1234567 ms becomes "1234".
            jobj.put("tm",String.valueOf(System.currentTimeMillis()/1000));
            // The body goes in as a string value, so it is escaped inside the outer JSON rather
            // than nested as an object.
            jobj.put("ac",json);
        }
        catch(JSONException e)
        {
            CrashExceptionHandler.reportException(e);
        }

        return jobj.toString();
    }


    /**
     * @return user & breadcrumbs
     */
    public static JSONArray buildUserAndBreadcrumbs() {
        JSONArray json_array = null;
        try {
            json_array = new JSONArray();

            json_array.put(new JSONObject().put("une", GlobalValue.get().userinfo));
           
            
            // Inserts a start-time breadcrumb at the front of the shared GlobalValue.breadList.
            // Each call adds another such entry to that same list.
            GlobalValue.breadList.add(0, new Breadcrumb("tm", String.valueOf(GlobalValue.startTime)));
            json_array.put(new JSONObject().put("list", GlobalValue.breadList.toJSONObject()));

        } catch (Exception e) {
            CrashExceptionHandler.reportException(e);
        }

        return json_array;
    }


    /**
     * 构造异常记录
     *
     * @param cnt   上下文
     * @param lang  当前语言版本
     * @param tag   异常类型标识
     * @param msgs  异常记录详情
     * @param track 异常记录堆栈跟踪
     * @return Record 构造好的异常记录对象
     */
    public static Record makeRecord(Context cnt, int lang, int tag, String msgs, String track, String uuid) {
        long starttime = System.currentTimeMillis();
        Record record = new Record();
        try {
            NetInfo netInfo = GlobalValue.get().getNetInfo();
            AppInfo appInfo = GlobalValue.get().getAppInfo();
            // Network and app info are cached in GlobalValue. When a value is absent,
            // ReporterHandler fills it from the context and it is read again.
            if (netInfo == null) {
                ReporterHandler.initNetInfo(cnt);
                netInfo = GlobalValue.get().getNetInfo();
            }

            if (appInfo == null) {
                ReporterHandler.initAppInfo(cnt);
                appInfo = GlobalValue.get().getAppInfo();
            }

            record.setType(String.valueOf(lang));
            record.setTime(String.valueOf(System.currentTimeMillis() / 1000));
            record.setTAG(String.valueOf(tag));
            record.setProcessName("5.1");
            record.setDeviceId(appInfo.toJSONObject().toString());
            record.setMachine(CrashUtil.deviceStatus(cnt).toString());


            Runtime rt = Runtime.getRuntime();
            // Heap the VM can still obtain: the unallocated part of the maximum plus the free part
            // of the allocated heap. For example, max 64 MB, total 40 MB and free 5 MB give 24 + 5
            // = 29 MB, well above the 3,200,000-byte cutoff below.
            long freeMemory = rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
            LogUtil.Info(TAG, "freeMemory is : "+ freeMemory);


            // Tag 10 collects thread stacks and the log, and tag 11 only the log. Any other tag
            // leaves callStack and log unset here.
            switch (tag) {
                case 10:
                    if(freeMemory<3200000){//可用内存小于3.2M时，不收集log和堆栈信息
                        record.setCallStack(new JSONArray().toString());
                        record.setLog("");

                    }else {
                        record.setCallStack(CrashUtil.threadStackTraces().toString());
                        record.setLog(CrashUtil.fetchLog(cnt));
                    }
                    break;
                case 11:
                    if(freeMemory<3200000){//可用内存小于3.2M时，不收集log
                        record.setLog("");
                    }else {
                        record.setLog(CrashUtil.fetchLog(cnt));
                    }
                    break;
            }




            LogUtil.logRecord(cnt, lang, tag, msgs, track, record);

            record.setNetworkType(netInfo.toJSONObject().toString());
            record.setActivity(CrashUtil.activityName(cnt));
            // URLEncoder with UTF-8 turns spaces into + and reserved characters into %XX escapes;
            // the compose methods undo this with URLDecoder.
            record.setExceptionType(URLEncoder.encode(track, "utf-8"));
            record.setMessage(URLEncoder.encode(msgs, "utf-8"));


            // OsInfo carries the user and breadcrumb array as text, which the compose methods
            // parse back with new JSONArray.
            record.setOsInfo(buildUserAndBreadcrumbs().toString());//将user和breadcrumb一起放入该字段
            record.setMaxUploadNum(0);
            record.setUuid(uuid);
            record.setCpuName(ParamPref.getPrefValue(cnt));

            long endtime = System.currentTimeMillis();
            LogUtil.Info(TAG, "数据采集耗时（毫秒） : " + (endtime - starttime));


        } catch (Exception e) { 
            CrashExceptionHandler.reportException(e);
        }
        // If a step throws, the returned record holds only the fields set before it.
        return record;
    }


    /**
     * 组装成异常格式并返回字符串
     *
     * @param record 异常记录
     * @return String 返回异常记录的字符串表示
     */
    public static String composeAsException(Record record) {
        JSONObject result = new JSONObject();
        try {
            RecordSubmit snap = new RecordSubmit();
            snap.setAction(record.getActivity());
            snap.setEventType(URLDecoder.decode(record.getExceptionType(), "utf-8"));
            snap.setLog(record.getLog());
            snap.setType(record.getType());
            snap.setOtherInfo(new JSONArray(record.getOsInfo()));
            // Only the exception form carries call stacks; the normal form carries the decoded
            // message instead.
            snap.setCallStacks(new JSONArray(record.getCallStack()));
            snap.setTime(record.getTime());
            // The second setUuid call overwrites this one, so only the record's uuid is kept.
            snap.setUuid(record.getCpuName());
            snap.setUuid(record.getUuid());
            result.put("pro", record.getProcessName());
            // makeRecord stored device info, machine status and network type as JSON text, and
            // here they are parsed back into objects.
            result.put("dei", new JSONObject(record.getDeviceId()));
            result.put("mach", new JSONObject(record.getMachine()));
            result.put("nwt", new JSONObject(record.getNetworkType()));
            // If any parse above fails, the catch reports it and the result holds only the keys
            // put before the failure.
            result.put("data", snap.toException());
        } catch (Exception e) {
            CrashExceptionHandler.reportException(e);
        }

        return result.toString();
    }

    /**
     * 组装成提示格式并返回字符串
     *
     * @param record 异常记录
     * @return String 返回异常记录的字符串表示
     */
    public static String composeAsNormal(Record record) {
        JSONObject result = new JSONObject();
        try {
            RecordSubmit snap = new RecordSubmit();

            snap.setAction(record.getActivity());
            snap.setEventType(URLDecoder.decode(record.getExceptionType(), "utf-8"));
            snap.setLog(record.getLog());
            snap.setType(record.getType());
            snap.setOtherInfo(new JSONArray(record.getOsInfo()));
            snap.setMessage(URLDecoder.decode(record.getMessage(), "utf-8"));
            snap.setTime(record.getTime());
            snap.setUuid(record.getUuid());

            result.put("pro", record.getProcessName());
            result.put("dei", new JSONObject(record.getDeviceId()));
            result.put("mach", new JSONObject(record.getMachine()));
            result.put("nwt", new JSONObject(record.getNetworkType()));
            // toNormal is used here instead of toException, so the data part has the message but
            // no call stacks.
            result.put("data", snap.toNormal());

        } catch (Exception e) {
            CrashExceptionHandler.reportException(e);
        }

        return result.toString();
    }
}
