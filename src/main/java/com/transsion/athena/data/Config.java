/*
 * Holds process-wide SDK state in plain static fields with no locking: the channel, the current
 * session (id, data, tid, last track time and timeout), a test flag, the stage callback, the data
 * folder and the upload switch. Other classes read these on each use, so a setter takes effect on
 * the next save, upload or request. AthenaLogHandler's config sync writes the session timeout back
 * here.
 */
package com.transsion.athena.data;

import android.os.Bundle;

import com.transsion.core.CoreUtil;

import java.io.File;

public class Config {
    private static String channel;
    private static String sessionId;
    private static boolean test;
    private static Bundle sessionData;
    private static int sessionTid;
    private static long lastTrackTime;
    /**
     * This is 1,800,000 ms, 30 minutes. The tests show that a track coming longer than this after
     * the previous one starts a new session first.
     */
    private static long sessionInterval = 30 * 60 * 1000L;
    /**
     * A no-op default, so the callback can be invoked before the app sets one.
     */
    private static StepCallBack stepCallBack = new StepCallBack() {
        @Override
        public void step(int tid, int code, String msg) {
        }
    };
    private static String dataPath;
    /**
     * When true, checkUpload returns at once and events stay on disk.
     */
    private static boolean forbidUpload;

    public static String getChannel() {
        return channel;
    }

    public static void setChannel(String channel) {
        Config.channel = channel;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static void setSessionId(String sessionId) {
        Config.sessionId = sessionId;
    }

    public static boolean isTest() {
        return test;
    }

    public static void setTest(boolean test) {
        Config.test = test;
    }

    public static Bundle getSessionData() {
        return sessionData;
    }

    public static void setSessionData(Bundle sessionData) {
        Config.sessionData = sessionData;
    }

    public static int getSessionTid() {
        return sessionTid;
    }

    public static void setSessionTid(int sessionTid) {
        Config.sessionTid = sessionTid;
    }

    public static long getLastTrackTime() {
        return lastTrackTime;
    }

    public static void setLastTrackTime(long lastTrackTime) {
        Config.lastTrackTime = lastTrackTime;
    }

    public static long getSessionInterval() {
        return sessionInterval;
    }

    public static void setSessionInterval(long sessionInterval) {
        Config.sessionInterval = sessionInterval;
    }

    public static StepCallBack getStepCallBack() {
        return stepCallBack;
    }

    public static void setStepCallBack(StepCallBack stepCallBack) {
        Config.stepCallBack = stepCallBack;
    }

    /** The folder of the saved events; by default "athena" in the app's files dir. */
    public static String getDataPath() {
        // Passing null to setDataPath brings this default back, and the default needs CoreUtil to
        // hold a context.
        return dataPath != null ? dataPath : CoreUtil.getContext().getFilesDir() + File.separator + "athena";
    }

    public static void setDataPath(String dataPath) {
        Config.dataPath = dataPath;
    }

    public static boolean isForbidUpload() {
        return forbidUpload;
    }

    public static void setForbidUpload(boolean forbidUpload) {
        Config.forbidUpload = forbidUpload;
    }

    /** The collection server's address: the system property ga.url. */
    public static String getUrl() {
        // Read on every call, so a property set later still applies to the next request.
        return System.getProperty("ga.url", "http://localhost:8090");
    }
}
