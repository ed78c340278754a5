/*
 * Singleton that runs tracking work in order on a HandlerThread. enqueue posts a track that is
 * serialized to a file under files/cache; a later cache scan reads each file back, hands the track
 * to AthenaLogHandler.save and deletes the file. Upload checks, cache scans and config syncs are
 * debounced: each scheduling call removes the pending message of its kind before posting a new one
 * delayMillis later. Config checks run on a single-thread executor, and syncingConfig keeps more
 * than one from being queued at a time.
 */
package com.transsion.ga;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.transsion.athena.data.Config;
import com.transsion.athena.data.logobj.AthenaLogHandler;
import com.transsion.athena.entry.Track;
import com.transsion.athena.upload.DataUtils;
import com.transsion.athena.utils.AthenaUtils;
import com.transsion.core.CoreUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class TrackWorker implements Handler.Callback {

  private static TrackWorker instance;
  private Handler handler;
  private int delayMillis = 1000;
  private boolean syncingConfig = false; // 是否正在从服务器获取配置
  private AthenaLogHandler logHandler;
  private ExecutorService executor;
  private long fileSeq;
  private String cacheDir;
  private static int recordCount = 1;
  private static int trackCount = 1;

  private TrackWorker() {
    executor = Executors.newSingleThreadExecutor();
    // File names are taken from this counter, which starts at the current time in milliseconds and
    // only grows.
    fileSeq = System.currentTimeMillis();

    HandlerThread thread = new HandlerThread("Athena Worker");
    thread.start();
    handler = new Handler(thread.getLooper(), this);

    // Submitted first to the single-thread executor, this task holds back later executor work,
    // such as the config check from syncConfig, until logHandler has been assigned.
    executor.execute(new Runnable() {
      @Override
      public void run() {
        while (logHandler == null) {
          try {
            Thread.sleep(200);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    });
    initLogHandler();
    syncConfig();

    // Ends with a separator so that file names can be appended to it directly.
    cacheDir = CoreUtil.getContext().getFilesDir() + File.separator + "cache" + File.separator;
    File f = new File(cacheDir);
    if (!f.exists()) {
      f.mkdirs();
    }
    // The first scan picks up any files already in the directory.
    scheduleCacheScan();
  }

  static TrackWorker getInstance() {
    if (instance == null) {
      instance = new TrackWorker();
    }
    return instance;
  }

  // save to local
  void saveToDisk(Track track) {

    // Names that already exist are skipped by advancing the counter; with fileSeq at 1000 and a
    // file "1000" present, the track is written to "1001".
    String fileSeqStr = (fileSeq++) + "";
    AthenaUtils.LOG.i("----recordTrack = " + recordCount++);
    try {
      File f = new File(cacheDir + fileSeqStr);
      while (f.exists()) {
        fileSeqStr = (fileSeq++) + "";
        f = new File(cacheDir + fileSeqStr);
      }

      // write to disk
      if (f.createNewFile()) {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
        out.writeObject(track);
        out.close();
        // Reschedules the scan so the file just written is read back and saved.
        scheduleCacheScan();
      } else {
        // The retry message hands the track straight to saveAndUpload after delayMillis, without
        // writing a file.
        retryLater(track);
      }
    } catch (IOException e) {
      e.printStackTrace();
      retryLater(track);
    }
    Config.getStepCallBack().step(track.getTid(),123,"tid:"+track.getTid());

  }

  void enqueue(Track track) {
    Message m = handler.obtainMessage();
    m.what = 302;
    m.obj = track;
    handler.sendMessage(m);
  }

  private void retryLater(Track track) {
    Message m = handler.obtainMessage();
    m.what = 301;
    m.obj = track;
    handler.sendMessageDelayed(m, delayMillis);
  }

  /**
   * Debounces per tid: pending upload checks whose obj is the same tid config object are removed
   * before a new one is posted. With a delay of zero or less, that tid is checked at once. The
   * posted message itself checks all tids, since its handler passes -1.
   */
  private void scheduleUpload(int tid) {
    if (delayMillis > 0) {
      handler.removeMessages(298, logHandler.getTidConfig(tid));

      Message m = handler.obtainMessage();
      m.what = 298;
      m.obj = logHandler.getTidConfig(tid);

      handler.sendMessageDelayed(m, delayMillis);
    } else {
      logHandler.checkUpload(tid);
    }
  }

  private void scheduleCacheScan() {
    handler.removeMessages(299);
    Message m = handler.obtainMessage();
    m.what = 299;
    handler.sendMessageDelayed(m, delayMillis);
  }

  void scheduleConfigSync() {
    handler.removeMessages(300);
    Message m = handler.obtainMessage();
    m.what = 300;
    handler.sendMessageDelayed(m, delayMillis);
  }

  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case 298: // check upload
        logHandler.checkUpload(-1);
        break;
      case 299: // load cached tracks from disk
        // Files are handled in the order DataUtils.listFileSortByModifyTime returns them.
        List<File> files = DataUtils.listFileSortByModifyTime(cacheDir);
        for (File f : files) {
          if (f.exists()) {
            try (FileInputStream fin = new FileInputStream(f);
                 ObjectInputStream in = new ObjectInputStream(fin)) {
              Track track = (Track) in.readObject();
              saveAndUpload(track);
              f.delete();
            } catch (Exception e) {
              e.printStackTrace();
              // A file that cannot be read back is deleted too, so the next scan does not hit it
              // again.
              f.delete();
            }
          }
        }
        break;
      case 300: // check upload and sync config
        logHandler.checkUpload(-1);
        syncConfig();
        break;
      case 301: // retry saving
        saveAndUpload((Track) msg.obj);
        break;
      case 302: // save to disk
        // Each enqueued track also triggers a config check, which returns early while offline or
        // while one is already running.
        syncConfig();

        saveToDisk((Track) msg.obj);
        break;
    }
    return false;
  }

  private void saveAndUpload(Track track) {
    AthenaUtils.LOG.i("----Count = " + trackCount++);
    Config.getStepCallBack().step(track.getTid(),102,"tid:"+track.getTid());
    logHandler.save(track);
    // Tracks with flag -1 are saved but do not schedule an upload check.
    if (track.getFlag() != -1) {
      scheduleUpload(track.getTid()); // 每次数据回库都做延时判断，会耗费一定资源
    }
  }

  private void initLogHandler() {
    logHandler = new AthenaLogHandler();
  }

  /**
   * Skipped while offline. The flag is cleared by the executor task once the check returns, so a
   * new sync can be queued only after that.
   */
  private void syncConfig() {
    if (!AthenaUtils.isDataConnected(CoreUtil.getContext())) {
      return;
    }
    if (!syncingConfig) {
      syncingConfig = true;
      executor.execute(new Runnable() {
        @Override
        public void run() {
          logHandler.checkAthenaConfig();
          syncingConfig = false;
        }
      });
    }
  }

  /**
   * Affects only messages scheduled after this call; messages already posted keep their old delay.
   */
  void setDelayTime(int delayMillis) {
    this.delayMillis = delayMillis;
  }

}
