/*
 * Runs downloads in the background, one DownloadThread per file id, driven by start intents whose
 * action is one of the command constants and whose "fileid" extra names a DownloadDB record.
 * onStartCommand passes each intent to a start, pause, resume, stop, finish or update handler, and
 * listDownload is the map of live threads they all share. Handlers that find no thread for the id
 * either write the state to the database or create a new thread. Results go out as broadcasts that
 * carry the id.
 */
package com.brinotra.forshared.dm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.brinotra.forshared.db.DownloadDB;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadService extends Service {
  /**
   * Some of these strings are also sent back as broadcast actions: DOWNLOAD_UPDATE on any state or
   * progress change, and DOWNLOAD_STOP_RESULT with an info text.
   */
  public static String DOWNLOAD_START = "DOWNLOAD_START";
  public static String DOWNLOAD_UPDATE = "DOWNLOAD_UPDATE";
  public static String DOWNLOAD_STOP = "DOWNLOAD_STOP";
  public static String DOWNLOAD_PAUSE = "DOWNLOAD_PAUSE";
  public static String DOWNLOAD_RESUME = "DOWNLOAD_RESUME";
  public static String DOWNLOAD_STOP_RESULT = "DOWNLOAD_STOP_RESULT";
  public static String DOWNLOAD_FINISH = "DOWNLOAD_FINISH";

  /**
   * Used only by pauseDownload, to store a pause for an id that has no live thread.
   */
  private DownloadDB downloadDB;
  /**
   * Live threads keyed by file id. Entries are added on start or resume and dropped on stop,
   * finish or a repeated start.
   */
  private HashMap<String, DownloadThread> listDownload;
  private Context context;

  @Override public void onCreate() {
    super.onCreate();
    context = this;
    downloadDB = new DownloadDB(this);
  }

  @Override public int onStartCommand(final Intent intent, int flags, int startId) {
    // Created on the first command, so the map holds only threads started by this service
    // instance.
    if (listDownload == null) {
      listDownload = new HashMap<>();
    }

    if (intent != null && intent.getAction() != null) {
      String action = intent.getAction();
      String fileid = intent.getStringExtra("fileid");

      // An intent with no action, or with a null or empty id, is ignored.
      if (fileid != null && !fileid.isEmpty()) {
        if (StringUtils.equals(action, DOWNLOAD_START)) {
          startDownload(fileid);
        }
        if (StringUtils.equals(action, DOWNLOAD_PAUSE)) {
          pauseDownload(fileid);
        }
        if (StringUtils.equals(action, DOWNLOAD_RESUME)) {
          resumeDownload(fileid);
        }
        if (StringUtils.equals(action, DOWNLOAD_STOP)) {
          stopDownload(fileid);
        }
        if (StringUtils.equals(action, DOWNLOAD_FINISH)) {
          finishDownload(fileid);
        }
        if (StringUtils.equals(action, DOWNLOAD_UPDATE)) {
          updateIntent(fileid);
        }
      }
    }

    // START_NOT_STICKY: a killed service is not recreated just to continue, so running downloads
    // are not restarted automatically.
    return START_NOT_STICKY;
  }

  private void startDownload(String fileid) {
    // A second START for the same id first removes the old thread with downloadRemove(). The old
    // thread then ends instead of writing to the same file as the new one.
    if (listDownload.get(fileid) != null) {
      DownloadThread downloadThread = listDownload.get(fileid);
      if (downloadThread != null) {
        downloadThread.downloadRemove();
      }
      listDownload.remove(fileid);
    }

    DownloadThread downloadThread = new DownloadThread(context, fileid);
    downloadThread.downloadStart();
    listDownload.put(fileid, downloadThread);
  }

  private void finishDownload(String fileid) {
    // Only drops the map entry. The thread itself is not signalled.
    if (listDownload.get(fileid) != null) {
      listDownload.remove(fileid);
    }
  }

  private void pauseDownload(String fileid) {
    DownloadThread downloadThread = listDownload.get(fileid);
    if (downloadThread != null) {
      downloadThread.downloadPause();
    } else {
      // With no live thread, the pause is written straight to the database and broadcast, so
      // listeners still see the new state.
      downloadDB.updateState("PAUSE", fileid);
      updateIntent(fileid);
    }
  }

  private void resumeDownload(String fileid) {
    DownloadThread downloadThread = listDownload.get(fileid);
    if (downloadThread != null) {
      downloadThread.downloadResume();
    } else {
      // With no live thread, a new DownloadThread is built. Its constructor measures any partial
      // file, so the transfer continues from that offset.
      DownloadThread newThread = new DownloadThread(context, fileid);
      newThread.downloadStart();
      listDownload.put(fileid, newThread);
    }
  }

  private void stopDownload(String fileid) {
    // Each message ends with a newline and is broadcast with DOWNLOAD_STOP_RESULT whether or not a
    // thread was found.
    String info = "";
    DownloadThread downloadThread = listDownload.get(fileid);
    if (downloadThread != null) {
      downloadThread.downloadRemove();
      listDownload.remove(fileid);
      info += "Remove Thead Success\n";
    } else {
      info += "Thead not found\n";
    }
    Intent intent = new Intent(DOWNLOAD_STOP_RESULT);
    intent.putExtra("fileid", fileid);
    intent.putExtra("info", info);
    context.sendBroadcast(intent);
  }

  @Override public IBinder onBind(Intent intent) {
    // Returning null means the service cannot be bound and is driven only by start commands.
    return null;
  }

  private void updateIntent(String fileid) {
    Intent intent = new Intent(DownloadService.DOWNLOAD_UPDATE);
    intent.putExtra("fileid", fileid);
    context.sendBroadcast(intent);
  }
}
