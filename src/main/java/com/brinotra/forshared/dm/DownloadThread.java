/*
 * Downloads one file described by a DownloadDB record, resumes from any bytes already on disk and
 * checks the result against the record's MD5. The constructor loads and validates the record. Only
 * a valid record gets a worker thread; otherwise error and errorMsg hold the reason. run()
 * resolves one redirect, asks for the remaining bytes with a Range header and writes chunks,
 * honouring pause and remove through pauseLock. checkSum decides between FINISHED and FAILED, and
 * copyFile moves the result into a storage-access tree when copying is on. State changes are
 * written to the database and broadcast as DOWNLOAD_UPDATE.
 */
package com.brinotra.forshared.dm;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.brinotra.forshared.R;
import com.brinotra.forshared.db.DownloadDB;
import com.brinotra.forshared.utils.MD5File;
import com.brinotra.forshared.utils.ReportLimit;
import com.brinotra.forshared.utils.SmartPreferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public class DownloadThread implements Runnable {
  private final String fileid;
  private final String treeUri;
  /**
   * Monitor shared by the download loop and the pause, resume and remove calls from other threads.
   * It guards paused and removed.
   */
  private final Object pauseLock;
  /**
   * Public Downloads folder. With copyFile on, the file is written here first, and filename must
   * resolve inside both this folder and path.
   */
  private final String defaultPath;

  private DownloadDB downloadDB;
  private final Context context;

  private String url;
  private String filename;
  private String path;
  /**
   * Overwritten from the record when one loads. It is passed as the document MIME type when
   * copying.
   */
  private String mime = "text/plain";
  private String md5;
  /**
   * Expected total bytes from the record. It is used for the Range end, the progress percent and
   * the length check.
   */
  private Long size;

  /**
   * Bytes already in the target file. It starts at the length of a partial file and grows with
   * each chunk. It serves as both the seek offset and the Range start.
   */
  private long finish = 0;
  private boolean paused;
  private boolean error = false;
  private boolean copyFile;
  /**
   * Volatile because the timer thread in checkSum sets it while the download loop reads it. Once
   * it is true, the loop stops writing.
   */
  private volatile boolean finished = false;
  private boolean removed = false;

  private String errorMsg;
  private HttpURLConnection conn;
  private RandomAccessFile accessFile;
  private Thread thread;
  /**
   * MD5 of the file on disk. It is computed at start-up for a partial file and again in checkSum.
   */
  private String md5File;
  private File filePath;

  public DownloadThread(Context context, String fileid) {
    this.context = context;
    this.fileid = fileid;
    downloadDB = new DownloadDB(context);
    SmartPreferences smartPreferences = new SmartPreferences(context);
    // When on, the file downloads into Downloads and is then copied into the tree at treeUri,
    // instead of being written straight to path.
    copyFile = smartPreferences.getCopyFile();
    treeUri = smartPreferences.getTreeUri();
    File downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    defaultPath = downloadPath.getAbsolutePath();
    pauseLock = new Object();

    // mkdir creates only the last folder, so a missing parent also counts as failure.
    if (!downloadPath.exists() && !downloadPath.mkdir()) {
      error = true;
      errorMsg = "Cannot create default download folder\n" + defaultPath;
    }

    if (!error) {
      if (fileid != null && !fileid.isEmpty()) {
        if (downloadDB.check(fileid)) {
          HashMap<String, String> dwlData = downloadDB.getDataDownload(fileid);
          if (dwlData != null && dwlData.size() != 0) {
            url = dwlData.get("url");
            filename = dwlData.get("filename");
            String filesize = dwlData.get("size");
            path = dwlData.get("filepath");
            mime = dwlData.get("mime");
            md5 = dwlData.get("md5");

            if (url != null && !url.isEmpty() && filename != null && !filename.isEmpty()
                && filesize != null && !filesize.isEmpty() && path != null && !path.isEmpty() && !StringUtils.equalsIgnoreCase(filesize, "0")) {
              size = Long.valueOf(filesize);
              // filename must resolve to a child of both folders, so a name like ../x is refused.
              if (isInsideFolder(defaultPath, filename) && isInsideFolder(path, filename)) {
                processData();
              } else {
                error = true;
                errorMsg = "Invalid file name : " + filename + "\nfilepath : " + path;
              }
            } else {
              error = true;
              errorMsg = "Missing Download Data\nUrl : " + url + "\nfilename : " + filename + "\nfilesize : "
                  + filesize + "\nfilepath : " + path;
            }
          } else {
            error = true;
            errorMsg = "Cannot get data from file id " + fileid;
          }
        } else {
          error = true;
          errorMsg = "File ID " + fileid + " not found in Download DB";
        }
      } else {
        error = true;
        errorMsg = "File ID is null or empty";
      }
    }
  }

  /**
   * Canonicalises both paths, which resolves .. and symbolic links, and accepts the name only if
   * the result lies strictly below the folder. Example: with folder /sdcard/Download, a/b.mp3
   * passes; ../a.mp3 resolves to /sdcard/a.mp3 and fails; "." resolves to the folder itself, which
   * lacks the trailing separator, and fails. An I/O error while resolving counts as outside.
   */
  private static boolean isInsideFolder(String folder, String name) {
    try {
      File baseDir = new File(folder).getCanonicalFile();
      File target = new File(baseDir, name).getCanonicalFile();
      return target.getPath().startsWith(baseDir.getPath() + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * A non-empty existing file is treated as a partial download. Its length becomes the resume
   * offset, and its MD5 lets run() skip the network if it already matches.
   */
  private void processData() {
    if (copyFile) {
      filePath = new File(defaultPath + '/' + filename);
      if (filePath.exists() && filePath.length() != 0) {
        finish += filePath.length();
        md5File = MD5File.calculateMD5(filePath);
      }
    } else {
      filePath = new File(path + '/' + filename);
      if (filePath.exists() && filePath.length() != 0) {
        finish += filePath.length();
        md5File = MD5File.calculateMD5(filePath);
      }
    }

    // The Runnable is this object, and the thread is named after the file id. Without a valid
    // record this line is never reached, so thread stays null.
    this.thread = new Thread(this, fileid);
  }

  /**
   * Probes url without following redirects. A 2xx code returns url itself and a 3xx returns the
   * Location header. Any other code, a missing header or an exception returns null. Only one hop
   * is resolved, and the finally block disconnects the probe.
   */
  private String getUrlDirect() {
    String newUrl = null;
    HttpURLConnection con = null;
    try {
      final URL connurl = new URL(url);
      con = (HttpURLConnection) connurl.openConnection();
      con.setRequestProperty("User-Agent", "Android");
      con.setRequestMethod("GET");
      con.setInstanceFollowRedirects(false);
      con.connect();
      int httpCode = con.getResponseCode();
      // The code is compared as decimal text. For example, 302 becomes "302", which fails this
      // test and is caught by the "30" test below.
      if (StringUtils.startsWith(String.valueOf(httpCode), "20")) {
        newUrl = url;
      } else if (StringUtils.startsWith(String.valueOf(httpCode), "30")) {
        String redirectUrl = con.getHeaderField("Location");
        if (redirectUrl != null) {
          newUrl = redirectUrl;
        }
      }
    } catch (MalformedURLException ignored) {
    } catch (ProtocolException ignored) {
    } catch (IOException ignored) {
    } finally {
      if (con != null) {
        con.disconnect();
      }
    }
    return newUrl;
  }

  @Override public void run() {
    // An error set in the constructor is reported here. It is stored as FAILED only when the
    // record exists, then shown as a toast.
    if (error) {
      if (downloadDB.check(fileid)) {
        downloadDB.updateMsg(fileid, errorMsg);
        downloadDB.updateState("FAILED", fileid);
      }
      Toast.makeText(context, context.getResources().getString(R.string.general_error, errorMsg), Toast.LENGTH_LONG).show();
      updateIntent();
    } else {
      // A partial file whose MD5 already matches the record is complete, so no request is made.
      if (md5File != null && md5 != null && StringUtils.equals(md5File, md5)) {
        if (copyFile) {
          copyFile();
        } else {
          downloadDB.updateState("FINISHED", fileid);
          updateIntent();
          refreshMedia(path + '/' + filename);
        }
      } else {
        // null means the probe failed or returned neither 2xx nor a 3xx with a location. That case
        // is reported as FAILED at the bottom.
        final String newUrl = getUrlDirect();
        if (newUrl != null) {
          try {
            URL connurl = new URL(newUrl);

            try {
              conn = (HttpURLConnection) connurl.openConnection();
              conn.setRequestProperty("User-Agent", "Android");
              conn.setConnectTimeout(5000);
              conn.setRequestMethod("GET");

              // Resume example: with 1000 bytes on disk and size 5000, the header reads
              // bytes=1000-5000. A fresh download sends no Range.
              if (finish != 0) {
                conn.setRequestProperty("Range", "bytes=" + (finish) + "-" + size);
              }

              conn.connect();

              int responseCode = conn.getResponseCode();
              // A 200 reply ignored the Range and sends the whole file, which is written from 0.
              if (responseCode == HttpURLConnection.HTTP_OK) {
                finish = 0;
              }
              String contentType = conn.getContentType();
              int contentLength = conn.getContentLength();
              // Failure checks run in this order: a non-2xx code, then an HTML body, then a body
              // shorter than the bytes still needed. Each records FAILED with a message and
              // broadcasts.
              if (!StringUtils.startsWith(String.valueOf(responseCode), "20")) {
                error = true;
                errorMsg = "ResponseCode : " + responseCode + "\nurl : " + url;
                downloadDB.updateMsg(fileid, errorMsg);
                downloadDB.updateState("FAILED", fileid);
                updateIntent();
              } else if (StringUtils.startsWithIgnoreCase(contentType, "text/html")) {
                error = true;
                errorMsg = "Content Type : " +  contentType + "\nResponseCode : " + responseCode + "\nurl : " + url;
                downloadDB.updateMsg(fileid, errorMsg);
                downloadDB.updateState("FAILED", fileid);
                updateIntent();
                new ReportLimit(context);
              } else if (contentLength != -1 && contentLength < (size - finish)) {
                error = true;
                errorMsg = "Content Lenght : " +  contentLength + "\n Size needed: " + (size - finish) + "\nurl : " + url;
                downloadDB.updateMsg(fileid, errorMsg);
                downloadDB.updateState("FAILED", fileid);
                updateIntent();
                new ReportLimit(context);
              } else {
                InputStream inputStream = conn.getInputStream();
                if (inputStream != null) {
                  downloadDB.updateState("DOWNLOADING", fileid);
                  // Mode "rwd" writes file content to storage synchronously. Seeking to finish
                  // appends after the partial data, or overwrites from 0 after a 200 reply.
                  accessFile = new RandomAccessFile(filePath, "rwd");
                  accessFile.seek(finish);
                  byte[] buffer = new byte[8192];
                  int read, percent;
                  int lastPercent = 0;

                  while (true) {
                    read = inputStream.read(buffer);

                    if (read > 0 && !finished) {
                      finish += read;
                      accessFile.write(buffer, 0, read);
                      // Rounded percent of size: 2500 of 5000 bytes gives 50. A broadcast is sent
                      // only when the whole number changes.
                      percent = (int) (((double) finish * 100) / (double) size + 0.5);

                      if (lastPercent != percent) {
                        lastPercent = percent;
                        updateIntent();

                        // At 100% a delayed checksum runs on a timer thread. If it matches, it sets
                        // finished, so the next read leaves the loop without writing.
                        if (percent == 100 && !finished) {
                          checkSum(false);
                        }
                      }
                    } else {
                      // Reached when the stream ends, or when the timer check has set finished.
                      // Unless a match is already recorded, the final check on this thread decides
                      // FINISHED or FAILED.
                      if (!finished) {
                        checkSum(true);
                      }
                      updateIntent();
                      break;
                    }

                    // The pause check runs after each chunk. The thread waits until
                    // downloadResume() clears paused and notifies. downloadRemove() sets removed
                    // and notifies, and the thread leaves the loop without writing more.
                    synchronized (pauseLock) {
                      while (paused && !removed) {
                        try {
                          updateIntent();
                          pauseLock.wait();
                        } catch (InterruptedException ignored) {
                        }
                      }
                    }
                    // Read outside the lock. removed is written only under pauseLock, which the
                    // wait loop above has just held.
                    if (removed) {
                      break;
                    }
                  }
                } else {
                  error = true;
                  errorMsg = "InputStream is empty, Content Lenght : " +  contentLength + "\n Size needed: " + (size - finish) + "\nurl : " + url;
                  downloadDB.updateMsg(fileid, errorMsg);
                  downloadDB.updateState("FAILED", fileid);
                  updateIntent();
                }
              }
            } catch (IOException e) {
              // An IOException whose message contains "end of stream" is not recorded as a
              // failure by itself: the checksum decides between FINISHED and FAILED.
              if (!StringUtils.containsIgnoreCase(e.getMessage(), "end of stream")) {
                downloadDB.updateState("FAILED", fileid);
                downloadDB.updateMsg(fileid, "#2 " + e.getMessage());
                updateIntent();
              } else if (!finished) {
                checkSum(true);
              }
            } finally {
              // Releases the file and the connection on every outcome once the request has been
              // made.
              try {
                if (accessFile != null) {
                  accessFile.close();
                }
                if (conn != null) {
                  conn.disconnect();
                }
              } catch (IOException ignored) {
              }
            }
          } catch (MalformedURLException e) {
            if (!StringUtils.containsIgnoreCase(e.getMessage(), "end of stream")) {
              downloadDB.updateState("FAILED", fileid);
              downloadDB.updateMsg(fileid, "#1 " + e.getMessage());
              updateIntent();
            }
          }
        } else {
          error = true;
          errorMsg = "Redirect URL is null n\nurl : " + url;
          downloadDB.updateMsg(fileid, errorMsg);
          downloadDB.updateState("FAILED", fileid);
          updateIntent();
        }
      }
    }
  }

  /**
   * With finalCheck false, the file is hashed on a timer thread 2 s later, and a mismatch there
   * changes nothing. With finalCheck true, it is hashed on the download thread and a mismatch
   * marks FAILED. Both paths do nothing once error is set, and both hold the lock of this thread
   * object, so the second finds finished set and does nothing.
   */
  private synchronized void checkSum(boolean finalCheck) {
    if (!error) {
      if (!finalCheck) {
        // Timer(true) runs its thread as a daemon, and the hash runs 2000 ms later.
        new Timer(true).schedule(new TimerTask() {
          @Override
          public void run() {
            synchronized (DownloadThread.this) {
              if (finished) {
                return;
              }
              File fileMd5;
              // Builds the path from the name, not from filePath. Both come from the same folder
              // choice made in processData.
              if (copyFile) {
                fileMd5  = new File(defaultPath + '/' + filename);
              } else {
                fileMd5 = new File(path + '/' + filename);
              }
              md5File = MD5File.calculateMD5(fileMd5);
              if (md5 != null && md5File != null && StringUtils.equals(md5File, md5)) {
                // Setting finished first stops the download loop from writing and makes the final
                // check do nothing.
                finished = true;
                updateFinish();
                if (copyFile) {
                  copyFile();
                } else {
                  downloadDB.updateState("FINISHED", fileid);
                  updateIntent();
                  refreshMedia(path + '/' + filename);
                }
              }
            }
          }
        }, 2000);
      } else if (!finished) {
        // Runs on the download thread while it holds this object's lock, so a pending timer check
        // waits.
        md5File = MD5File.calculateMD5(filePath);
        if (md5 != null && md5File != null && StringUtils.equals(md5File, md5)) {
          finished = true;
          updateFinish();
          if (copyFile) {
            copyFile();
          } else {
            downloadDB.updateState("FINISHED", fileid);
            updateIntent();
            refreshMedia(path + '/' + filename);
          }
        } else {
          downloadDB.updateState("FAILED", fileid);
          downloadDB.updateMsg(fileid, "Invalid MD5 Checksum\nMD5 File : " + md5File + "\nMD5 : " + md5);
          updateIntent();
        }
      }
    }
  }

  /**
   * Does nothing after a constructor error, because no thread exists then. Thread.start throws
   * IllegalThreadStateException on a second call, so call this once.
   */
  public void downloadStart() {
    if (thread != null) {
      thread.start();
    }
  }

  /**
   * Only sets the flag and records the state. The loop notices it after the current chunk and then
   * waits.
   */
  public void downloadPause() {
    synchronized (pauseLock) {
      paused = true;
      downloadDB.updateState("PAUSE", fileid);
      updateIntent();
    }
  }

  public void downloadResume() {
    synchronized (pauseLock) {
      paused = false;
      downloadDB.updateState("DOWNLOADING", fileid);
      updateIntent();
      // Wakes the waiting download loop, which rechecks paused.
      pauseLock.notify();
    }
  }

  /**
   * Broadcast once a checksum matches, before the state becomes FINISHED or the copy starts.
   */
  private void updateFinish() {
    Intent intent = new Intent(DownloadService.DOWNLOAD_FINISH);
    intent.putExtra("fileid", fileid);
    context.sendBroadcast(intent);
  }

  /**
   * Removal pauses, stores PAUSE and wakes the thread, which then ends.
   */
  public void downloadRemove() {
    synchronized (pauseLock) {
      paused = true;
      removed = true;
      downloadDB.updateState("PAUSE", fileid);
      pauseLock.notify();
    }
  }

  private void updateIntent() {
    Intent intent = new Intent(DownloadService.DOWNLOAD_UPDATE);
    intent.putExtra("fileid", fileid);
    context.sendBroadcast(intent);
  }

  /**
   * When the destination path exists, a same-named document in the tree is deleted first. On
   * Lollipop and later the new document is created under the tree root. The finally block deletes
   * the Downloads copy and marks FINISHED once the copy is written; after an exception, or with no
   * document to write to, it keeps that copy and marks FAILED.
   */
  @TargetApi(Build.VERSION_CODES.KITKAT) private void copyFile() {
    // The final location named by path. It is checked only to decide whether an old copy must be
    // deleted; the bytes themselves go through the tree URI.
    String destFile = path + '/' + filename;
    downloadDB.updateState("MOVING", fileid);
    ContentResolver contentResolver = context.getContentResolver();
    OutputStream outStream = null;
    BufferedInputStream bufferedInputStream = null;
    // Starts as the failure message and is cleared only after the copy loop ends, so a null newUri
    // or a null output stream still counts as failure.
    String copyError = "Cannot create " + filename + " in " + treeUri;
    updateIntent();

    File file = new File(defaultPath + '/' + filename);
    File destination = new File(destFile);
    Uri uriTree = Uri.parse(treeUri);
    try {
      DocumentFile documentFile = DocumentFile.fromTreeUri(context, uriTree);
      boolean exists = destination.exists();
      if (exists) {
        // Remove an existing copy in the target tree before writing the new one
        for (DocumentFile document : documentFile.listFiles()) {
          if (document != null && document.getName() != null && document.getName().equals(filename)) {
            DocumentsContract.deleteDocument(context.getContentResolver(), document.getUri());
            break;
          }
        }
      }
      Uri newUri = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // Document URI of the tree root, used as the parent for createDocument.
        Uri buildDoc = DocumentsContract.buildDocumentUriUsingTree(uriTree, DocumentsContract.getTreeDocumentId(uriTree));
        newUri = DocumentsContract.createDocument(contentResolver, buildDoc, mime, filename);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        DocumentFile newFile = documentFile.createFile(mime, filename);
        newUri = newFile.getUri();
      }

      if (newUri != null) {
        outStream = contentResolver.openOutputStream(newUri);
        if (outStream != null) {
          bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
          byte[] buf = new byte[1024];
          int len;
          int copied = 0;
          int percent, lastPercent = 0;
          while ((len = bufferedInputStream.read(buf)) > 0) {
            copied += len;
            outStream.write(buf, 0, len);
            // Same rounding as the download progress, measured against size.
            percent = (int) (((double) copied * 100) / (double) size + 0.5);
            if (lastPercent != percent) {
              lastPercent = percent;
              updateIntent();
            }
          }
          copyError = null;
        }
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      copyError = e.toString();
    } catch (IOException e) {
      e.printStackTrace();
      copyError = e.toString();
    } finally {
      if (copyError == null) {
        file.delete();
        downloadDB.updateState("FINISHED", fileid);
        refreshMedia(path + '/' + filename);
      } else {
        downloadDB.updateMsg(fileid, "Copy failed\n" + copyError);
        downloadDB.updateState("FAILED", fileid);
      }
      updateIntent();
      try {
        if (bufferedInputStream != null) {
          bufferedInputStream.close();
        }
        if (outStream != null) {
          outStream.close();
        }
      } catch (IOException ignored) {
      }
    }
  }

  /**
   * On KitKat and later, the file is announced both by a scan broadcast and through
   * MediaScannerConnection, whose completion callback is empty. Older versions send
   * ACTION_MEDIA_MOUNTED for the file instead.
   */
  private void refreshMedia(String filepath) {
    final File file = new File(filepath);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
      Uri contentUri = Uri.fromFile(file);
      mediaScanIntent.setData(contentUri);
      context.sendBroadcast(mediaScanIntent);

      MediaScannerConnection.scanFile(context, new String[] { filepath }, null,
          new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {}
          });
    } else {
      Uri contentUri = Uri.fromFile(file);
      Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, contentUri);
      context.sendBroadcast(intent);
    }
  }
}
