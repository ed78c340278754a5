/*
 * A plain carrier for one event (name, tid, flag and JSON text), which AthenaLogHandler.save
 * writes as one line of the tid's file.
 */
package com.transsion.athena.entry;

import org.json.JSONObject;

import java.io.Serializable;

/** One tracked event. The json is kept as text, since JSONObject is not Serializable. */
public class Track implements Serializable {
    private String eventName;
    private String json;
    private int tid;
    private int flag;

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        // toString produces a single line, which the one-event-per-line files rely on. A null json
        // throws NullPointerException.
        this.json = json.toString();
    }

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public int getFlag() {
        return flag;
    }
}
