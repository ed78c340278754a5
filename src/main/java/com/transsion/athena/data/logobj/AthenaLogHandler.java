/*
 * Events reach the disk first: save appends each one as a line to its tid's file, and checkUpload
 * later sends whole files and deletes only those the server took with HTTP 200, so a failed upload
 * leaves the file for the next try. The data path and upload switch come from Config on every
 * call. checkAthenaConfig writes the server's once and session values back into GlobalConfig and
 * Config.
 */
package com.transsion.athena.data.logobj;

import com.transsion.athena.data.Config;
import com.transsion.athena.entry.Track;
import com.transsion.athena.entry.config.GlobalConfig;
import com.transsion.athena.upload.DataUtils;
import com.transsion.athena.utils.AthenaUtils;
import com.transsion.core.CoreUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Saves events as JSON lines, one file per tid under Config's data path, uploads them to the
 * collection server and reads its config.
 */
public class AthenaLogHandler {
    /**
     * Keyed by path, so after setDataPath a tid gets a new File while the old entry stays in the
     * map.
     */
    private final Map<String, File> tidFiles = new HashMap<>();

    /** The file of a tid's saved events; the same object on every call while the data path stays. */
    public synchronized File getTidConfig(int tid) {
        File file = new File(Config.getDataPath(), String.valueOf(tid));
        File known = tidFiles.putIfAbsent(file.getPath(), file);
        return known != null ? known : file;
    }

    public void save(Track track) {
        long used = 0;
        for (File f : DataUtils.listFileSortByModifyTime(Config.getDataPath())) {
            used += f.length();
        }
        // The check comes before the write, so one line can pass the limit. With a 1-byte limit,
        // the first event goes into the empty folder and every later one is dropped. The files of
        // all tids count toward the total.
        if (used >= GlobalConfig.getInstance().getMaxCacheSize()) {
            AthenaUtils.LOG.i("cache is full, dropped tid " + track.getTid());
            return;
        }
        File file = getTidConfig(track.getTid());
        // The folder may not exist yet, for example right after setDataPath.
        file.getParentFile().mkdirs();
        // Appending keeps earlier lines, one JSON object per line, which is what upload splits on.
        // An IOException loses only this event.
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write((track.getJson() + "\n").getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Uploads the saved events of tid, or of every tid when tid is -1. */
    public void checkUpload(int tid) {
        if (Config.isForbidUpload() || !AthenaUtils.isDataConnected(CoreUtil.getContext())) {
            return;
        }
        // The oldest modified file goes first. A file whose name is not a tid's decimal form never
        // matches a single tid.
        for (File file : DataUtils.listFileSortByModifyTime(Config.getDataPath())) {
            if (tid == -1 || file.getName().equals(String.valueOf(tid))) {
                upload(file);
            }
        }
    }

    private void upload(File file) {
        try {
            JSONArray events = new JSONArray();
            // read adds a newline after every line, and split drops the trailing empty piece. An
            // empty file still yields one empty string, whose parse throws, so the file is logged
            // and kept. Any bad line fails the whole file in the same way.
            for (String line : read(new FileInputStream(file)).split("\n")) {
                events.put(new JSONObject(line));
            }
            // A file name that is not a number throws here, and the catch below logs it.
            JSONObject body = new JSONObject().put("tid", Integer.parseInt(file.getName()))
                    .put("test", Config.isTest()).put("events", events);
            if (request("POST", "/upload", body.toString()) != null) {
                file.delete();
            }
        } catch (Exception e) {
            AthenaUtils.LOG.i("upload of " + file + " failed: " + e);
        }
    }

    public void checkAthenaConfig() {
        try {
            String text = request("GET", "/config", null);
            if (text == null) {
                return;
            }
            JSONObject config = new JSONObject(text);
            // Both keys are optional. session is in milliseconds, so {"session":50} gives a 50 ms
            // timeout. A key of the wrong type throws after the earlier key was applied.
            if (config.has("once")) {
                GlobalConfig.getInstance().setOnce(config.getBoolean("once"));
            }
            if (config.has("session")) {
                Config.setSessionInterval(config.getLong("session"));
            }
        } catch (Exception e) {
            AthenaUtils.LOG.i("config sync failed: " + e);
        }
    }

    /** Sends a request to the collection server; the answer's text on HTTP 200, else null. */
    private static String request(String method, String path, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(Config.getUrl() + path).openConnection();
        try {
            conn.setRequestMethod(method);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // Only a 200 reads the body; any other code gives null. Connection failures throw
            // IOException up to the callers, which log it.
            return conn.getResponseCode() == 200 ? read(conn.getInputStream()) : null;
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // Lines are rejoined with \n, so \r\n endings become \n and a non-empty result
                // always ends in \n.
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }
}
