/*
 * Shows download records from a list of string maps, one row per download, and lets the user act
 * on each according to the state stored in DownloadDB. Every bind reads that state afresh.
 * Finished rows show file info and wire upload, share, open-with and play actions on the file at
 * filepath/filename. Other rows show progress measured from the file's current size on disk, plus
 * a start/pause button that sends intents to DownloadService. The constructor publishes the
 * adapter in MainActivity.downloadListAdapter, through which updateProgress rebinds one row by
 * file id and reportRemove runs the shared delete path.
 */
package com.brinotra.forshared.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brinotra.forshared.R;
import com.brinotra.forshared.activity.MainActivity;
import com.brinotra.forshared.activity.MoviePlayer;
import com.brinotra.forshared.activity.MusicPlayer;
import com.brinotra.forshared.activity.ViewFiles;
import com.brinotra.forshared.db.DownloadDB;
import com.brinotra.forshared.dm.DownloadService;
import com.brinotra.forshared.utils.GlobalUtils;
import com.brinotra.forshared.utils.ImageVector;
import com.brinotra.forshared.utils.MenuUpload;
import com.brinotra.forshared.utils.SmartIcon;
import com.brinotra.forshared.utils.SmartPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.ViewHolder> {

    /**
     * Each map is read for fileid, filename, thumb, size, filepath, mime and md5; size must parse
     * as a long or binding that row throws.
     */
    private final ArrayList<HashMap<String, String>> downloadList;
    private final Resources res;
    private final Context context;
    private final Activity activity;
    private final SmartPreferences smartPreferences;
    private final DownloadDB downloadDB;
    private final GlobalUtils globalUtils;
    /**
     * Public Downloads directory, where an unfinished file is looked for when the copy-file
     * preference is on, both for progress and for deletion.
     */
    private final String tmpPath;
    /**
     * Both hold an adapter position or -1 for none: removePosition is the row awaiting a discard,
     * itemselected the single row whose action menu is open.
     */
    private int removePosition = -1, itemselected = -1;

    public DownloadListAdapter(Context context, ArrayList<HashMap<String, String>> downloadList, Resources res, GlobalUtils globalUtils, DownloadDB downloadDB) {
        this.context = context;
        this.downloadList = downloadList;
        this.res = res;
        this.globalUtils = globalUtils;
        this.downloadDB = downloadDB;
        this.activity = (Activity) context;
        smartPreferences = new SmartPreferences(context);
        tmpPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        // Static reference that lets code outside the adapter reach updateProgress and
        // reportRemove; each new adapter replaces the previous one there.
        MainActivity.downloadListAdapter = this;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView thumb, startPause;
        private final TextView name, infofile, progress_text, state_text;
        private final ProgressBar processbar;
        private final RelativeLayout progressinfo;
        private final LinearLayout layout_content, layout_menu;
        private final LinearLayout layout_discard_text, layout_view_text, layout_upload_text, layout_share_text,
                                    layout_open_with_text, layout_play_text;

        public ViewHolder(View itemView) {
            super(itemView);
            this.thumb = (ImageView) itemView.findViewById(R.id.thumb);
            this.name = (TextView) itemView.findViewById(R.id.name);
            this.infofile = (TextView) itemView.findViewById(R.id.fileinfo);
            this.processbar = (ProgressBar) itemView.findViewById(R.id.processbar);
            this.progressinfo = (RelativeLayout) itemView.findViewById(R.id.progressinfo);
            this.progress_text = (TextView) itemView.findViewById(R.id.progress_text);
            this.state_text = (TextView) itemView.findViewById(R.id.state_text);
            this.startPause = (ImageView) itemView.findViewById(R.id.startPause);
            this.layout_content = (LinearLayout) itemView.findViewById(R.id.layout_content);
            this.layout_menu = (LinearLayout) itemView.findViewById(R.id.layout_menu);
            this.layout_discard_text = (LinearLayout) itemView.findViewById(R.id.layout_discard_text);
            this.layout_view_text = (LinearLayout) itemView.findViewById(R.id.layout_view_text);
            this.layout_upload_text = (LinearLayout) itemView.findViewById(R.id.layout_upload_text);
            this.layout_share_text = (LinearLayout) itemView.findViewById(R.id.layout_share_text);
            this.layout_open_with_text = (LinearLayout) itemView.findViewById(R.id.layout_open_with_text);
            this.layout_play_text = (LinearLayout) itemView.findViewById(R.id.layout_play_text);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_download_list, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        // A load still pending for the row this holder showed before must not land here.
        Glide.clear(holder.thumb);
        // The layout position, not the i argument, is captured, and every listener below uses it,
        // so rows must be rebound after the list shifts, which deleteFile's notifyDataSetChanged
        // does.
        final int position = holder.getLayoutPosition();
        HashMap<String, String> map = downloadList.get(position);
        final String fileid = map.get("fileid");
        final String filename = map.get("filename");
        final String thumburl = map.get("thumb");
        final Long size = Long.valueOf(map.get("size"));
        final String filepath = map.get("filepath");
        final String mime = map.get("mime");
        final String md5 = map.get("md5");

        // State comes from the database on each bind rather than from the map, so
        // notifyItemChanged alone is enough to show a new state.
        final String state = downloadDB.getState(fileid);

        // The icon name from SmartIcon is resolved as a drawable; getIdentifier returns 0 when
        // none exists, selecting file_unknown.
        String icon = new SmartIcon(context, filename, mime, false).getIcon();
        int resID = context.getResources().getIdentifier(icon , "drawable", context.getPackageName());
        if(resID != 0){
            holder.thumb.setImageResource(resID);
        }else{
            holder.thumb.setImageResource(R.drawable.file_unknown);
        }

        // Every bind starts with the menu hidden, which is how closeMenu's rebind closes it.
        holder.layout_menu.setVisibility(View.GONE);
        holder.name.setText(filename);

        if (StringUtils.equals(state, "FINISHED")) {
            Boolean isVideo = false, isImage = false, isMusic = false;
            final File filePath = new File(filepath + "/" + filename);
            // Mime prefix or icon name decides, checked as video, then audio, then image, so at
            // most one flag is set and other files leave all three false.
            if (StringUtils.startsWithIgnoreCase(mime, "video/") || StringUtils.equals(icon, "file_video")) {
                isVideo = true;
            } else if (StringUtils.startsWithIgnoreCase(mime, "audio/") || StringUtils.equals(icon, "file_audio")) {
                isMusic = true;
            } else if (StringUtils.startsWithIgnoreCase(mime, "image/") || StringUtils.equals(icon, "file_image")) {
                isImage = true;
            }
            // With a thumbnail URL the resolved icon serves as placeholder while Glide loads a
            // 64x64 center-cropped image, cached on disk in both source and resized form.
            if (!thumburl.isEmpty()) {
                Glide.with(context)
                        .load(thumburl)
                        .centerCrop()
                        .override(64, 64)
                        .placeholder(resID != 0 ? resID : R.drawable.file_unknown)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.thumb);
            }
            holder.processbar.setVisibility(View.GONE);
            holder.progressinfo.setVisibility(View.GONE);
            holder.startPause.setVisibility(View.GONE);
            holder.infofile.setVisibility(View.VISIBLE);
            holder.infofile.setText(res.getString(R.string.downloadlist_fileinfo,
                                                    mime, globalUtils.readableFileSize(size)));
            // Final copies so the anonymous listeners below can capture them.
            final Boolean finalIsVideo = isVideo;
            final Boolean finalIsImage = isImage;
            final Boolean finalIsMusic = isMusic;
            holder.layout_upload_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Existence is checked at click time because the file can disappear after the
                    // row was bound.
                    if (filePath.exists()) {
                        new MenuUpload(context, filename, filepath, md5, finalIsVideo,
                                        finalIsImage, finalIsMusic, res, globalUtils);
                    } else {
                        Toast.makeText(context, res.getString(R.string.downloadlist_filenotexists, filename), Toast.LENGTH_LONG).show();
                    }
                }
            });
            holder.layout_share_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (filePath.exists()) {
                        Uri uri = Uri.fromFile(filePath);
                        try {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            // Media files are shared with a wildcard type of their kind; anything
                            // else keeps its own mime.
                            if (finalIsVideo) {
                                shareIntent.setType("video/*");
                            } else if (finalIsMusic) {
                                shareIntent.setType("audio/*");
                            } else if (finalIsImage) {
                                shareIntent.setType("image/*");
                            } else {
                                shareIntent.setType(mime);
                            }
                            // Any exception from building or starting the chooser is reported as
                            // the no-app toast instead of propagating.
                            context.startActivity(Intent.createChooser(shareIntent, res.getString(R.string.share_file_to)));
                        } catch (Exception e) {
                            Toast.makeText(context, res.getString(R.string.noapphandle, filename), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, res.getString(R.string.downloadlist_filenotexists, filename), Toast.LENGTH_LONG).show();
                    }
                }
            });
            holder.layout_open_with_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (filePath.exists()) {
                        Uri uri = Uri.fromFile(filePath);
                        try {
                            Intent openWithIntent = new Intent();
                            openWithIntent.setAction(Intent.ACTION_VIEW);
                            // Same type choice as sharing, but set together with the file Uri as
                            // the data to view.
                            if (finalIsVideo) {
                                openWithIntent.setDataAndType(uri, "video/*");
                            } else if (finalIsMusic) {
                                openWithIntent.setDataAndType(uri,"audio/*");
                            } else if (finalIsImage) {
                                openWithIntent.setDataAndType(uri,"image/*");
                            } else {
                                openWithIntent.setDataAndType(uri, mime);
                            }
                            context.startActivity(Intent.createChooser(openWithIntent, "Open With"));
                        } catch (Exception e) {
                            Toast.makeText(context, res.getString(R.string.noapphandle, filename), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, res.getString(R.string.downloadlist_filenotexists, filename), Toast.LENGTH_LONG).show();
                    }
                }
            });
            holder.layout_play_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (filePath.exists()) {
                        // Only video and audio launch a player, each given the full path, title
                        // and thumbnail; for other finished files this tap does nothing.
                        if (finalIsVideo) {
                            Intent i = new Intent(context, MoviePlayer.class);
                            i.putExtra("videoUrl", filepath + "/" + filename);
                            i.putExtra("videoThumb", thumburl);
                            i.putExtra("videoTitle", filename);
                            context.startActivity(i);
                            activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                        } else if (finalIsMusic) {
                            Intent i = new Intent(context, MusicPlayer.class);
                            i.putExtra("audioUrl", filepath + "/" + filename);
                            i.putExtra("audioTitle", filename);
                            i.putExtra("audioThumb", thumburl);
                            context.startActivity(i);
                            activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                        }
                    } else {
                        Toast.makeText(context, res.getString(R.string.downloadlist_filenotexists, filename), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            holder.processbar.setVisibility(View.VISIBLE);
            holder.progressinfo.setVisibility(View.VISIBLE);
            holder.startPause.setVisibility(View.VISIBLE);
            holder.infofile.setVisibility(View.GONE);
            // A holder recycled from a finished row must not act on that row's file.
            holder.layout_upload_text.setOnClickListener(null);
            holder.layout_share_text.setOnClickListener(null);
            holder.layout_open_with_text.setOnClickListener(null);
            holder.layout_play_text.setOnClickListener(null);

            // Bytes done so far, measured as the length of the partial file on disk.
            Long finished = 0L;
            File file;
            boolean copyFile = smartPreferences.getCopyFile();
            // A MOVING file is measured at its final path; otherwise the copy-file preference
            // decides whether the partial file still sits in Downloads.
            if (StringUtils.equals(state, "MOVING")) {
                file = new File(filepath + "/" + filename);
            } else if (copyFile) {
                file = new File(tmpPath + "/" + filename);
            }  else {
                file = new File(filepath + "/" + filename);
            }
            // A missing file counts as 0 bytes done.
            if (file.exists()){
                finished = file.length();
            }

            // Rounds to the nearest percent: 1,500 of 4,000 bytes gives 37.5 + 0.5 = 38.0, so 38.
            // With size 0 and no bytes the quotient is NaN, which casts to 0.
            int percent = (int) ((finished * 100d / size) + 0.5);
            holder.processbar.setProgress(percent);
            holder.progress_text.setText(res.getString(R.string.downloadlist_progress,
                                                        globalUtils.readableFileSize(finished),
                                                        globalUtils.readableFileSize(size)));
            holder.state_text.setText(state);
            // PAUSE and FAILED show the play icon, MOVING hides the button, and any other state
            // shows pause.
            if (StringUtils.equals(state, "PAUSE")) {
                holder.startPause.setImageDrawable(new ImageVector().getDrawable(context, res, R.drawable.ic_play_arrow_black_48px));
            } else if (StringUtils.equals(state, "FAILED")) {
                holder.startPause.setImageDrawable(new ImageVector().getDrawable(context, res, R.drawable.ic_play_arrow_black_48px));
            } else if (StringUtils.equals(state, "MOVING")) {
                holder.startPause.setVisibility(View.GONE);
            } else {
                holder.startPause.setImageDrawable(new ImageVector().getDrawable(context, res, R.drawable.ic_pause_black_48px));
            }
            // Acts on the state read at bind time. PAUSE sends DOWNLOAD_RESUME, FAILED DOWNLOAD_START,
            // DOWNLOADING sends DOWNLOAD_PAUSE, and other states do nothing, so the row must be
            // rebound to follow a new state.
            holder.startPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StringUtils.equals(state, "PAUSE")) {
                        Intent intent = new Intent(activity, DownloadService.class);
                        intent.setAction(DownloadService.DOWNLOAD_RESUME);
                        intent.putExtra("fileid", fileid);
                        activity.startService(intent);
                    } else if (StringUtils.equals(state, "FAILED")) {
                        Intent intent = new Intent(activity, DownloadService.class);
                        intent.setAction(DownloadService.DOWNLOAD_START);
                        intent.putExtra("fileid", fileid);
                        activity.startService(intent);
                    } else if (StringUtils.equals(state, "DOWNLOADING")) {
                        Intent intent = new Intent(activity, DownloadService.class);
                        intent.setAction(DownloadService.DOWNLOAD_PAUSE);
                        intent.putExtra("fileid", fileid);
                        activity.startService(intent);
                    }
                }
            });
        }

        // State is reread at click time, so a row that is downloading now ignores taps even if it
        // was bound in another state.
        holder.layout_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!StringUtils.equals(downloadDB.getState(fileid), "DOWNLOADING")) {
                    // Only one menu is open at a time: a tap on another row first rebinds the row
                    // at itemselected to close it, and a second tap on the same row closes its own
                    // menu.
                    if (itemselected == -1) {
                        holder.layout_menu.setVisibility(View.VISIBLE);
                        itemselected = position;
                        // Opening the menu of a failed download also shows the message stored for
                        // it in the database.
                        if (StringUtils.equals(downloadDB.getState(fileid), "FAILED")) {
                            String msg = downloadDB.getMsg(fileid);
                            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                        }
                    } else if (itemselected != position) {
                        closeMenu(itemselected);
                        holder.layout_menu.setVisibility(View.VISIBLE);
                        itemselected = position;
                        if (StringUtils.equals(downloadDB.getState(fileid), "FAILED")) {
                            String msg = downloadDB.getMsg(fileid);
                            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        holder.layout_menu.setVisibility(View.GONE);
                        itemselected = -1;
                    }
                }
            }
        });

        holder.layout_discard_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's position is held until the dialog ends; deleteFile consumes it to drop
                // the row from the list.
                removePosition = position;
                dialog_discard(fileid, filename);
            }
        });

        holder.layout_view_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewFile = new Intent(context, ViewFiles.class);
                viewFile.putExtra("fileid", fileid);
                context.startActivity(viewFile);
                activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
            }
        });
    }

    /**
     * Only the positive button proceeds; close and cancel both clear removePosition, so a later
     * deleteFile leaves the list unchanged.
     */
    private void dialog_discard(final String fileid, String filename) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.downloadlist_discard_dialog, filename));
        builder.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                discard_file(fileid);
            }
        });
        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                removePosition = -1;
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                removePosition = -1;
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Unfinished downloads are handed to DownloadService with DOWNLOAD_STOP and removePosition
     * stays set; finished ones are deleted here at once with no prefix text.
     */
    private void discard_file(String fileid) {
        if (!StringUtils.equals(downloadDB.getState(fileid), "FINISHED")) {
            Intent intent = new Intent(activity, DownloadService.class);
            intent.setAction(DownloadService.DOWNLOAD_STOP);
            intent.putExtra("fileid", fileid);
            activity.startService(intent);
        } else {
            deleteFile(fileid, "");
        }
    }

    /**
     * A finished file is deleted at its final path; an unfinished one in the Downloads folder when
     * the copy-file preference is on. The database record is removed whether or not the file delete
     * succeeds or the file exists. textNotify is prefixed to the toast text.
     */
    private void deleteFile(String fileid, String textNotify) {
        String info;
        // An empty map means the database has no record for this id, which gives the not-in-list
        // message and skips both file and record removal.
        HashMap<String, String> data = downloadDB.getDataDownload(fileid);
        if (data.size() != 0) {
            String filename = data.get("filename");
            String filepath = data.get("filepath");
            File file;
            // Same location rule as the progress display: an unfinished file is looked for in
            // Downloads when copy-file is on, otherwise at its final path.
            if (smartPreferences.getCopyFile() && !StringUtils.equals(downloadDB.getState(fileid), "FINISHED")) {
                file = new File(tmpPath + "/" + filename);
            } else {
                file = new File(filepath + "/" + filename);
            }
            if (file.exists()){
                if (file.delete()) {
                    info = textNotify + res.getString(R.string.downloadlist_deletefile_success, filename) + "\n";
                } else {
                    info =  textNotify + res.getString(R.string.downloadlist_deletefile_failed, filename) + "\n";
                }
            } else {
                info = textNotify + res.getString(R.string.downloadlist_deletefile_filenotfound, filename) + "\n";
            }
            downloadDB.removeDownload(fileid);
        } else {
            info =  textNotify + res.getString(R.string.downloadlist_deletefile_notlist, fileid) + "\n";
        }
        // removePosition is cleared before the list changes so a repeated call cannot remove a
        // second row, and the open-menu index is reset because positions shift.
        if (removePosition > -1) {
            int position = removePosition;
            removePosition = -1;
            itemselected = -1;
            downloadList.remove(position);
            // When the list becomes empty no item notification is sent; the notifyDataSetChanged
            // below refreshes every case and rebinds rows so their captured positions match the
            // list again.
            if (this.getItemCount() != 0) {
                if (position == 0) {
                    resetList();
                } else {
                    this.notifyItemRemoved(position);
                }
            }
        }
        this.notifyDataSetChanged();
        Toast.makeText(context, info, Toast.LENGTH_LONG).show();
    }

    /**
     * The rebind hides layout_menu on that row.
     */
    private void closeMenu(int position) {
        this.notifyItemChanged(position);
    }

    public void resetList() {
    }

    /**
     * Runs the same delete path as a finished discard; the list row is dropped only if
     * removePosition was set by an earlier discard tap, otherwise only the file and record go.
     */
    public void reportRemove(String fileid, String textNotify) {
        deleteFile(fileid, textNotify);
    }

    /**
     * Does nothing for an id not found in the list; otherwise the rebind rereads the state and the
     * file size for that row.
     */
    public void updateProgress(String fileid) {
        int index = getIndexOfValue(fileid);
        if (index != -1) {
            this.notifyItemChanged(index);
        }
    }

    /**
     * Matches the value under any key of each map, not only fileid, and returns the first matching
     * index, or -1 when no map contains it.
     */
    private int getIndexOfValue(String value) {
        int index = 0, position = -1;
        for (HashMap<String, String> map: downloadList) {
            if(map.containsValue(value)) {
                position = index;
                break;
            }
            index++;
        }
        return position;
    }

    @Override
    public int getItemCount() {
        return downloadList.size();
    }
}
