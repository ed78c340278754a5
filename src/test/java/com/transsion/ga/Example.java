/*
 * Shows the calls an app makes (init, getInstance, track and submitAll), then runs the queued work
 * by hand as a host would. The printed count is the number of event files that were not uploaded.
 */
package com.transsion.ga;

import android.app.Application;
import android.os.Bundle;

import com.transsion.athena.data.Config;
import com.transsion.athena.data.TrackData;
import com.transsion.athena.upload.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** An app's use of the library, run against the stand-in collection server (see README). */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void trackAndUpload() throws Exception {
        // The app's part.
        Application app = RuntimeEnvironment.getApplication();
        AthenaAnalytics.init(app, "example-channel", 1026, true);
        AthenaAnalytics athena = AthenaAnalytics.getInstance(1026);
        athena.setDelayTime(0);
        Bundle values = new Bundle();
        values.putString("page", "home");
        athena.track("open", new TrackData(values), 10261001);
        // The first TrackData already copied the Bundle, so items reaches only the buy event.
        values.putInt("items", 3);
        athena.track("buy", new TrackData(values), 10261001);
        // Unless ga.url is set, uploads go to Config's default localhost:8090. If no server
        // answers there, the files stay on disk.
        AthenaAnalytics.submitAll();

        // The host's part: the 8 s until the device event, then the worker's queue (it uploads too).
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        // Reuses the test's idleWorker, which runs whatever the worker thread still has queued.
        new AthenaAnalyticsTest().idleWorker();
        System.out.println("left on the device: " + DataUtils.listFileSortByModifyTime(Config.getDataPath()).size() + " files");
    }
}
