/*
 * Turns an event name and JSON payload into a Track, stamping the time, event name and current
 * session id into the payload, and queues it on the TrackWorker. Without a worker it only reports
 * a step to the callback.
 */
package com.transsion.ga;

import com.transsion.athena.data.Config;
import com.transsion.athena.entry.Track;

import org.json.JSONException;
import org.json.JSONObject;

class EventRecorder {
  private final static String TAG = EventRecorder.class.getName();

  private TrackWorker worker;

  public EventRecorder(TrackWorker worker) {
    if (worker != null) {
      this.worker = worker;
    }
  }

  /**
   * The caller's JSONObject is changed in place. A JSONException is only printed, and the track is
   * still queued.
   */
  public void record(String eventName, JSONObject json,int tid) {
    if (worker != null) {
      Track track = new Track();
      track.setEventName(eventName);

      try {
        json.put("ts", System.currentTimeMillis());
        json.put("event", eventName);
        json.put("scode", Config.getSessionId());
      } catch (JSONException e) {
        e.printStackTrace();
      }

      track.setJson(json);
      track.setTid(tid);
      Config.getStepCallBack().step(track.getTid(),122,"tid:"+track.getTid());
      worker.enqueue(track);
    } else{
      Config.getStepCallBack().step(tid,202,"appId:"+tid);
    }
  }

  public TrackWorker getWorker() {
    return worker;
  }

  public void setDelay(int millis) {
    worker.setDelayTime(millis);
  }
}
