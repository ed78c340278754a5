/*
 * Public entry point of the tracking SDK: init and configure store the channel, debug flags and a
 * session id in Config, and getInstance registers app ids and lazily builds one shared instance.
 * That instance owns an EventRecorder backed by the TrackWorker singleton. track checks the
 * enabled switch and the app id, rolls the session over when idle too long, and passes a JSON
 * payload to the recorder. The first getInstance call that sees a channel schedules a one-off
 * device-info event eight seconds later. A connectivity receiver, registered when the instance is
 * created, calls submitAll so the worker syncs config and checks uploads.
 */
package com.transsion.ga;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.transsion.athena.data.Config;
import com.transsion.athena.data.MultiApps;
import com.transsion.athena.data.StepCallBack;
import com.transsion.athena.data.TrackData;
import com.transsion.athena.entry.config.GlobalConfig;
import com.transsion.athena.upload.DataRecorder;
import com.transsion.athena.utils.AthenaUtils;
import com.transsion.core.CoreUtil;
import com.transsion.core.deviceinfo.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Should call sdkInit in Application;
 * sdkInit进行sdk初始化，请在Application尽早调用;
 */
public class AthenaAnalytics {

    private static AthenaAnalytics instance;
    private static final Object LOCK = new Object();
    private EventRecorder recorder;
    /**
     * Guards the delayed device-info post so it is scheduled at most once for the shared instance.
     */
    private boolean deviceInfoPosted;
    /**
     * Static switch read by track, submitCached, uploadDeviceInfo and changeSession; while false,
     * all four return at once.
     */
    private static boolean enabled = true;

    private AthenaAnalytics() {
    }

    /**
     * Registers the fixed app id 1026 without setting a channel, so no device-info post is
     * scheduled unless a channel was already set.
     */
    public static void sdkInit(Context context) {
        CoreUtil.init(context);
        getInstance(1026);
    }

    /**
     * Lazily creates the recorder on the TrackWorker singleton; getInstance calls this under LOCK,
     * so the worker thread starts with the first instance.
     */
    private EventRecorder getRecorder() {
        if (recorder == null) {
            recorder = new EventRecorder(TrackWorker.getInstance());
        }
        return recorder;
    }

    /**
     * Should call init() before you track any event;
     * 用来统计该应用下的event
     */
    public static void init(Context context,String channel, int appId, boolean isDebug) {
        // 设置Channel
        configure(context, channel, isDebug);
        // 生成sessionId
        Config.setSessionId(AthenaUtils.genUUid());
        // Runs after configure so that Config.getChannel is non-empty and getInstance schedules
        // the device-info post.
        getInstance(appId);
    }

    /**
     * TextUtils.isEmpty is true for null as well as "", so both are rejected before CoreUtil is
     * touched.
     */
    private static void configure(Context context,String channel, boolean isDebug) {
        if (TextUtils.isEmpty(channel)) {
            throw new IllegalArgumentException("Channel must not be empty!");
        }

        CoreUtil.init(context);
        CoreUtil.setDebug(isDebug);
        CoreUtil.setLogForceOpen(isDebug);

        Config.setChannel(channel);

        AthenaUtils.LOG.i("SDK Version is 1.2.16.06");
    }

    public static void setDebug(boolean isDebug){
        CoreUtil.setDebug(isDebug);
        CoreUtil.setLogForceOpen(isDebug);
    }

    public static void setChannel(String channel){
        Config.setChannel(channel);
    }

    public static void setTest(boolean isTest) {
        Config.setTest(isTest);
    }


    /**
     * Accepts an app id only if its decimal form has at least four characters: 999 gives "999" and
     * throws, 1026 passes. The id is added to MultiApps on every call, outside the lock. CoreUtil
     * must already be initialised, because the receiver is registered on CoreUtil.getContext().
     */
    public static AthenaAnalytics getInstance(int appId) {
        if (String.valueOf(appId).length()<4){
            throw new IllegalArgumentException("Length of appId must be large than 4");
        }
        MultiApps.addAppId(appId);
        synchronized (LOCK) {
            if (instance == null) {
                instance = new AthenaAnalytics();
                instance.getRecorder(); // 提前初始化recorder
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                CoreUtil.getContext().registerReceiver(new NetworkChangeReceiver(), filter);
            }

            // 延迟上传设备信息
            if (!instance.deviceInfoPosted && !TextUtils.isEmpty(Config.getChannel())) {
                // Set before posting, so later calls that also see a channel do not schedule a
                // second upload.
                instance.deviceInfoPosted = true;
                // new Handler() binds to the calling thread's Looper, so the getInstance call
                // that first sees a channel must come from a thread that has one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uploadDeviceInfo();
                    }
                }, 8000);
            }
        }
        return instance;
    }

    public static void setMaxCacheSize(long maxCacheSize) {
        GlobalConfig.getInstance().setMaxCacheSize(maxCacheSize);
    }

    /**
     * Send an event to server
     *
     * @param eventName 埋点事件名称
     * @param map       埋点数据
     * @param tid       tid的统计分组
     */
    public final void track(final String eventName, final TrackData map, int tid) {
        if (!enabled) {
            return;
        }
        if (!CoreUtil.isInit()) {
            return;
        }
        // The first four characters of the tid's decimal form are taken as the app id; for example
        // tid 10261001 gives "1026", which must have been registered through getInstance.
        if (!MultiApps.isSupport(String.valueOf(tid).substring(0, 4))) {
            throw new IllegalArgumentException("the appId is not belong the app");
        }
        // Rolls the session over only once changeSession has stored session data and the gap since
        // the last track exceeds the interval. The timestamp is updated first, so the nested track
        // call made by changeSession sees a gap near zero and takes the else branch instead of
        // rolling over again.
        if (Config.getSessionData() != null && (System.currentTimeMillis() - Config.getLastTrackTime() > Config.getSessionInterval()) ) {
            Config.setLastTrackTime(System.currentTimeMillis());
            AthenaUtils.LOG.i("changeSession:" + Config.getSessionInterval());
            changeSession(Config.getSessionTid(), Config.getSessionData());
        }else {
            Config.setLastTrackTime(System.currentTimeMillis());
        }
        Config.getStepCallBack().step(tid, 101, "appId:" + tid);
        Config.getStepCallBack().step(tid, 121, "appId:" + tid);
        // The recorder writes ts, event and scode into the object it receives, so a null map is
        // replaced by an empty JSONObject.
        if (map != null) {
            getRecorder().record(eventName, map.getJsonObject(),tid);
        } else {
            getRecorder().record(eventName, new JSONObject(),tid);
        }
    }

    /**
     * The delay is read by the worker when it schedules retries, upload checks, cache scans and
     * config syncs.
     */
    public void setDelayTime(int millis) {
        getRecorder().setDelay(millis);
    }

    public void setStepCallback(StepCallBack block) {
        Config.setStepCallBack(block);
    }

    /**
     * Does nothing while disabled or offline; otherwise it posts the worker's combined
     * upload-check and config-sync message.
     */
    private void submitCached() {
        if (!enabled) {
            return;
        }
        if (!AthenaUtils.isDataConnected(CoreUtil.getContext())) {
            // currently not connected
            return;
        }
        if (getRecorder() != null && getRecorder().getWorker() != null) {
            getRecorder().getWorker().scheduleConfigSync();
        }
    }

    /**
     * 数据回传接口 提交该应用下所有未回传的数据
     */
    public static void submitAll() {
        // Does nothing until some getInstance call has created the instance.
        if (instance != null) instance.submitCached();
    }

    public final void destroy() {
    }

    /**
     * Runs on the Handler's thread eight seconds after getInstance posted it, so instance is
     * already set. When GlobalConfig allows only one upload and one was already made, it returns
     * early. The event is recorded under tid 2, and the uploaded flag is set only when building
     * the JSON does not throw.
     */
    private static void uploadDeviceInfo() {
        if (!enabled) {
            return;
        }
        // 只需上传一次且已上传过时不再上传
        if (GlobalConfig.getInstance().isOnce() && GlobalConfig.getInstance().isDeviceDataUploaded()) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("mcc", DeviceParams.getMcc());
            json.put("cl", DeviceParams.getCl());
            json.put("cn", Config.getChannel());
            json.put("aver", Build.VERSION.RELEASE);
            json.put("model", Build.MODEL);
            json.put("brand", Build.BRAND);
            json.put("aid", DeviceInfo.getAndroidID());
            instance.getRecorder().record("device", json,2);
            GlobalConfig.getInstance().setDeviceDataUploaded(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a new session id and tracks a "session" event with the bundle. The tid and data are
     * stored after that call, so on the first call the nested track sees no session data and does
     * not roll over. Later, track reuses the stored pair when the session times out.
     */
    public static void changeSession(int tid, Bundle data) {
        if (!enabled) {
            return;
        }
        String sId = AthenaUtils.genUUid();
        Config.setSessionId(sId);
        AthenaUtils.LOG.i("new session is " + sId);
        AthenaUtils.LOG.i("changeSession:" + Config.getSessionInterval());
        AthenaAnalytics.getInstance(tid).track("session", new TrackData(data),tid);
        Config.setSessionTid(tid);
        Config.setSessionData(data);
    }

    /**
     * Disabling also clears data saved on disk through DataRecorder; enabling again does not
     * restore it.
     */
    public static void enable(boolean on) {
        enabled = on;
        if (!enabled) {
            DataRecorder.clearDisk();
        }
    }

    public static void setDataPath(String filePath){
        Config.setDataPath(filePath);
    }

    public static void forbidUpload(boolean isForbidUpload){
        Config.setForbidUpload(isForbidUpload);
    }
}
