/*
 * Copies a Bundle's entries into a JSONObject once, at construction, so later changes to the
 * Bundle don't reach it. A null Bundle gives an empty object.
 */
package com.transsion.athena.data;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackData {
    private final JSONObject json = new JSONObject();

    public TrackData(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        for (String key : bundle.keySet()) {
            try {
                // When a value is rejected by put, for example a NaN double, only that key is
                // skipped and the rest are still copied.
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public JSONObject getJsonObject() {
        return json;
    }
}
