/*
 * Dialog that shows and controls the download of one file, identified by fileid, using the row
 * DownloadDB keeps for it. onCreate reads that row once to set the progress bar, the size text,
 * the status label and which buttons are enabled. setProgressUpdate repeats that rendering when
 * called with a matching id, and other code reaches the dialog through the static
 * MainActivity.downloadProgress that the constructor sets. Bytes done come from the length of the
 * file on disk. That file is looked up in the public Downloads folder when the copy-file
 * preference is on and the state is not MOVING, and in the stored filepath otherwise. The buttons
 * send DOWNLOAD_STOP, DOWNLOAD_PAUSE, DOWNLOAD_RESUME or DOWNLOAD_START to DownloadService, or
 * open the finished file.
 */
package com.brinotra.forshared.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.forshared.R;
import com.brinotra.forshared.db.DownloadDB;
import com.brinotra.forshared.dm.DownloadService;
import com.brinotra.forshared.utils.GlobalUtils;
import com.brinotra.forshared.utils.SmartPreferences;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadProgress extends Dialog {
    private final Context context;
    private final Activity activity;
    private final String fileid;
    /**
     * Absolute path of the public Downloads folder, used as the partial-file location when
     * copyFile is on.
     */
    private final String tmpPath;

    private ProgressBar progress;
    private TextView textProgress, statusProgress;
    private Button pauseResume, cancel;
    /**
     * Read once in onCreate; a preference change while the dialog lives is not picked up.
     */
    private boolean copyFile;
    private Resources res;
    private DownloadDB downloadDB;
    private GlobalUtils globalUtils;

    public DownloadProgress(Context context, String fileid) {
        super(context);

        this.context = context;
        // The context must be an Activity, or this cast throws ClassCastException; the activity is
        // needed for overridePendingTransition.
        activity = (Activity) context;
        this.fileid = fileid;
        this.tmpPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        // Registering in a static field lets code holding MainActivity.downloadProgress push
        // updates through setProgressUpdate. A newer dialog replaces the older one.
        MainActivity.downloadProgress = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download_progress);

        res         = context.getResources();
        downloadDB  = new DownloadDB(context);
        globalUtils = new GlobalUtils(context);
        SmartPreferences smartPreferences = new SmartPreferences(context);
        copyFile = smartPreferences.getCopyFile();

        progress        = (ProgressBar) findViewById(R.id.progress);
        textProgress    = (TextView) findViewById(R.id.textProgress);
        statusProgress  = (TextView) findViewById(R.id.statusProgress);
        Button hide     = (Button) findViewById(R.id.hide);
        cancel          = (Button) findViewById(R.id.cancel);
        pauseResume     = (Button) findViewById(R.id.pauseResume);

        hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hide only dismisses the dialog; unlike Cancel, it sends nothing to
                // DownloadService.
                if (isShowing()) dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the dialog first, then asks the service to stop this fileid.
                if (isShowing()) dismiss();

                Intent intent = new Intent(context, DownloadService.class);
                intent.setAction(DownloadService.DOWNLOAD_STOP);
                intent.putExtra("fileid", fileid);
                context.startService(intent);
            }
        });

        pauseResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { resumePause(); }
        });

        if (downloadDB.check(fileid)) {
            HashMap<String, String> dataFile = downloadDB.getFilePathSize(fileid);
            String dataFilename = dataFile.get("filename");
            String dataFilepath = dataFile.get("filepath");
            // Long.valueOf throws NumberFormatException if the stored size is missing or not
            // numeric; onCreate has no guard for that, unlike setProgressUpdate.
            Long   size = Long.valueOf(dataFile.get("size"));
            String state = dataFile.get("state");

            File file;
            // While MOVING, the file is measured at its final path; in every other state, the
            // copyFile preference decides between the Downloads folder and that path.
            if (StringUtils.equals(state, "MOVING")) {
                file = new File(dataFilepath+"/"+dataFilename);
            } else {
                if (copyFile) {
                    file = new File(tmpPath+"/"+dataFilename);
                } else {
                    file = new File(dataFilepath+"/"+dataFilename);
                }
            }

            // A file that does not exist yet counts as 0 bytes done.
            Long finished = 0L;
            if (file.exists()) {
                finished = file.length();
            }

            // Rounds to the nearest whole percent. For example, 333 of 1000 bytes gives 33.3 + 0.5
            // = 33.8, cast to 33, and 512 of 1024 gives 50. A size of 0 gives Infinity, or NaN
            // when finished is also 0, which the cast turns into Integer.MAX_VALUE or 0.
            int percent = (int)((finished * 100.0) / size + 0.5);

            progress.setProgress(percent);
            statusProgress.setText(state);
            // FINISHED overrides the computed percent and shows the stored size for both figures,
            // whatever the file on disk measures.
            if (StringUtils.equals(state, "FINISHED")) {
                progress.setProgress(100);
                pauseResume.setText(res.getString(R.string.open));
                cancel.setEnabled(false);
                pauseResume.setEnabled(true);
                textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(size), globalUtils.readableFileSize(size)));
            } else if (StringUtils.equals(state, "PAUSE")) {
                pauseResume.setText(res.getString(R.string.resume));
                textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(finished), globalUtils.readableFileSize(size)));
            } else if (StringUtils.equals(state, "FAILED")) {
                pauseResume.setText(res.getString(R.string.retry));
                // FAILED shows the stored error message as a toast each time the dialog is
                // created.
                String msg = downloadDB.getMsg(fileid);
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(finished), globalUtils.readableFileSize(size)));
            } else if (StringUtils.equals(state, "MOVING")) {
                // During MOVING, both buttons are disabled, so neither cancel nor pause can be
                // sent.
                cancel.setEnabled(false);
                pauseResume.setEnabled(false);
                textProgress.setText(res.getString(R.string.downloadprogress_textprogress,
                        globalUtils.readableFileSize(finished),
                        globalUtils.readableFileSize(size)
                ));
            } else {
                // Any other state, including DOWNLOADING, offers Pause.
                pauseResume.setText(res.getString(R.string.pause));
                textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(finished), globalUtils.readableFileSize(size)));
            }
        } else {
            // With no database row for this fileid, the dialog shows zero progress, and the
            // buttons keep their layout text.
            progress.setMax(100);
            progress.setProgress(0);
            textProgress.setText(res.getString(R.string.downloadprogress_textprogress, "0 Kb", "0 Kb"));
        }
    }

    /**
     * Acts on the current database state: FINISHED opens the file, DOWNLOADING pauses, PAUSE
     * resumes and FAILED starts again. Any other state, including null, sends DOWNLOAD_PAUSE.
     */
    private void resumePause () {
        String state = downloadDB.getState(fileid);
        if (StringUtils.equals(state, "FINISHED")) {
            if (isShowing()) dismiss();

            HashMap<String, String> dataForPlay = downloadDB.getDataForPlay(fileid);
            String dataFilename = dataForPlay.get("filename");
            String dataThumb    = dataForPlay.get("thumb");
            String dataFilepath = dataForPlay.get("filepath");
            String dataMime     = dataForPlay.get("mime");
            // Opening always uses the stored filepath, not the Downloads folder, since a finished
            // file is expected at its final location.
            File file           = new File(dataFilepath+"/"+dataFilename);
            if (file.exists()) {
                // The MIME prefix match ignores case. A null MIME matches neither prefix and falls
                // through to the generic viewer.
                if (StringUtils.startsWithIgnoreCase(dataMime, "video")) {
                    Intent intent = new Intent(context, MoviePlayer.class);
                    intent.putExtra("videoUrl", file.getAbsolutePath());
                    intent.putExtra("videoTitle", dataFilename);
                    intent.putExtra("videoThumb", dataThumb);
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                } else if (StringUtils.startsWithIgnoreCase(dataMime, "audio")) {
                    Intent intent = new Intent(context, MusicPlayer.class);
                    intent.putExtra("audioUrl", file.getAbsolutePath());
                    intent.putExtra("audioThumb", dataThumb);
                    intent.putExtra("audioTitle", dataFilename);
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                } else {
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        File newFile = new File(dataFilepath+"/"+dataFilename);
                        Uri contentUri = FileProvider.getUriForFile(context, "com.brinotra.forshared.fileProvider", newFile);
                        i.setData(contentUri);
                    } else {
                        i.setData(Uri.fromFile(new File(dataFilepath+"/"+dataFilename)));
                    }
                    // NEW_TASK lets the viewer start from whatever context this dialog holds.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, res.getString(R.string.noapphandle, dataFilename), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // The message includes both the name and the full path that was checked.
                Toast.makeText(context, res.getString(R.string.downloadprogress_filenotexists, dataFilename, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
            }
        } else if (StringUtils.equals(state, "DOWNLOADING")) {
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction(DownloadService.DOWNLOAD_PAUSE);
            intent.putExtra("fileid", fileid);
            context.startService(intent);
        } else if (StringUtils.equals(state, "PAUSE")) {
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction(DownloadService.DOWNLOAD_RESUME);
            intent.putExtra("fileid", fileid);
            context.startService(intent);
        } else if (StringUtils.equals(state, "FAILED")) {
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction(DownloadService.DOWNLOAD_START);
            intent.putExtra("fileid", fileid);
            context.startService(intent);
        } else {
            // Any state outside the four handled ones, including null, gets a pause request.
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction(DownloadService.DOWNLOAD_PAUSE);
            intent.putExtra("fileid", fileid);
            context.startService(intent);
        }
    }

    public void setProgressUpdate (String fid) {
        // Updates for other downloads are ignored, so one shared broadcaster can call this for
        // every fileid.
        if (StringUtils.equals(fileid, fid)) {
            HashMap<String, String> dataFile = downloadDB.getFilePathSize(fid);
            String dataFilename = dataFile.get("filename");
            String dataFilepath = dataFile.get("filepath");
            String datasize = dataFile.get("size");

            // A row with no filename, filepath or size is skipped entirely, leaving the dialog as
            // it was.
            if (datasize != null && dataFilename != null && dataFilepath != null) {
                Long storedSize   = Long.valueOf(datasize);
                String state      = dataFile.get("state");
                Long size         = 0L;
                if (storedSize != null) {
                    size = storedSize;
                }
                Long finished = 0L;

                if (StringUtils.equals(state, "FINISHED")) {

                    progress.setProgress(100);
                    textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(size), globalUtils.readableFileSize(size)));
                    statusProgress.setText(state);
                    pauseResume.setText(res.getString(R.string.open));
                    pauseResume.setEnabled(true);
                    cancel.setEnabled(false);

                } else if (StringUtils.equals(state, "FAILED")) {
                    pauseResume.setText(res.getString(R.string.retry));
                    statusProgress.setText(state);
                    // FAILED shows a fixed "0KB" as bytes done rather than measuring the partial
                    // file.
                    textProgress.setText(res.getString(R.string.downloadprogress_textprogress, "0KB", globalUtils.readableFileSize(size)));
                    String msg = downloadDB.getMsg(fileid);
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                } else if (StringUtils.equals(state, "PAUSE")) {
                    File file;
                    // Same location rule as in onCreate: the Downloads folder when copyFile is on,
                    // otherwise the stored filepath.
                    if (copyFile) {
                        file = new File(tmpPath+"/"+dataFilename);
                    } else {
                        file = new File(dataFilepath+"/"+dataFilename);
                    }

                    if (file.exists())
                        finished = file.length();

                    // Same rounding as in onCreate; for example, 750 of 1000 bytes gives 75.0 +
                    // 0.5 = 75.5, cast to 75.
                    int percent = (int)((finished * 100.0) / size + 0.5);
                    textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(finished), globalUtils.readableFileSize(size)));

                    progress.setProgress(percent);
                    statusProgress.setText(state);
                    pauseResume.setText(res.getString(R.string.resume));
                } else if (StringUtils.equals(state, "MOVING")) {
                    // MOVING always measures the destination file, so the percentage tracks how
                    // much has been moved so far.
                    File file = new File(dataFilepath+"/"+dataFilename);

                    if (file.exists())
                        finished = file.length();

                    int percent = (int)((finished * 100.0) / size + 0.5);
                    textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(finished), globalUtils.readableFileSize(size)));

                    progress.setProgress(percent);
                    statusProgress.setText(state);
                    // Both buttons stay disabled while moving; the FINISHED branch re-enables
                    // pauseResume as Open.
                    pauseResume.setEnabled(false);
                    cancel.setEnabled(false);
                } else {
                    File file;
                    if (copyFile) {
                        file = new File(tmpPath+"/"+dataFilename);
                    } else {
                        file = new File(dataFilepath+"/"+dataFilename);
                    }

                    if (file.exists())
                        finished = file.length();

                    int percent = (int)((finished * 100.0) / size + 0.5);

                    textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(finished), globalUtils.readableFileSize(size)));
                    progress.setProgress(percent);
                    statusProgress.setText(state);
                    // The label is reset to Pause each time, undoing a Resume or Retry label left
                    // by an earlier state.
                    pauseResume.setText(res.getString(R.string.pause));
                }
            }
        }
    }
}
