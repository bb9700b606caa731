/*
 * Shows a growing list of files in a RecyclerView, with a banner ad row placed between runs of
 * files. Callers append rows through insertItem, which skips repeated file IDs or hashes, records
 * them in listFile and listMd5, and adds an ad marker map whenever the row count reaches a
 * multiple of ten. onBindViewHolder then draws either the banner or the file's name, icon or
 * thumbnail, local modified time, size and hit count, and a tap on a file row opens ViewFiles for
 * that file ID. The rows live in the very list the caller passed in, so caller and adapter both
 * see every insertion.
 */
package com.brinotra.forshared.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.ads.AdSize;
import com.brinotra.forshared.R;
import com.brinotra.forshared.activity.ViewFiles;
import com.brinotra.forshared.utils.Facebook;
import com.brinotra.forshared.utils.GlobalUtils;
import com.brinotra.forshared.utils.RippleView;
import com.brinotra.forshared.utils.SmartIcon;
import com.brinotra.forshared.utils.SmartPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Each row map holds either content=adcontent for an ad, or the file keys id, name, size,
 * modified, mimeType, thumbnailUrl and an optional hits.
 */
public class ListFileAdapter extends RecyclerView.Adapter<ListFileAdapter.ViewHolder> {
    private final Context context;
    private final GlobalUtils globalUtils;
    private final SmartPreferences smartPreferences;
    private final Facebook facebook;
    private final Resources res;
    private final Activity activity;
    /**
     * File IDs already added, used only by insertItem to refuse repeats; nothing in this class
     * removes entries from it.
     */
    private final ArrayList<String> listFile;
    /**
     * Hashes of files already added, appended in step with listFile.
     */
    private final ArrayList<String> listMd5;
    private ArrayList<HashMap<String, String>> listitems;

    public ListFileAdapter(Context context, ArrayList<HashMap<String, String>> listitems, Resources res, GlobalUtils globalUtils, Facebook facebook, SmartPreferences smartPreferences) {
        this.context = context;
        this.res = res;
        this.listitems = listitems;
        this.globalUtils = globalUtils;
        this.facebook = facebook;
        this.smartPreferences = smartPreferences;
        // The context must be an Activity, because taps start a new activity through it; any other
        // Context makes this cast fail at construction.
        activity = (Activity) context;
        listFile = new ArrayList<String>();
        listMd5 = new ArrayList<String>();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_file_list, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A load still pending for the row this holder showed before must not land here.
        Glide.clear(holder.thumb);
        final HashMap<String, String> map = listitems.get(position);
        final String content = map.get("content");
        // StringUtils.equals is null-safe, so file rows, which have no content key, fall through
        // to the file branch.
        if (StringUtils.equals(content, "adcontent")) {//Insert ads
            holder.fbads.setVisibility(View.VISIBLE);
            holder.rippleview.setVisibility(View.GONE);
            // The banner is requested only while the container is empty, so a recycled holder that
            // already has a child view keeps it.
            if (holder.fbads.getChildCount() == 0) facebook.setBanner(holder.fbads, AdSize.BANNER_HEIGHT_50);
        } else {
            holder.fbads.setVisibility(View.GONE);
            holder.rippleview.setVisibility(View.VISIBLE);
            final String id = map.get("id");
            final String name = map.get("name");
            // Every file row needs a numeric size string; Long.valueOf throws
            // NumberFormatException on a missing or non-numeric value.
            final Long size = Long.valueOf(map.get("size"));
            final String modified = map.get("modified");
            final String mimeType = map.get("mimeType");
            final String thumbnailUrl = map.get("thumbnailUrl");
            final String hit = map.get("hits");
            final String hits;
            if (hit == null) {
                hits = "0";
            } else {
                hits = hit;
            }
            holder.name.setText(name);
            // SmartIcon turns name and MIME type into a drawable name; getIdentifier returns 0
            // when no drawable has that name, and 0 then selects file_unknown below.
            SmartIcon smartIcon = new SmartIcon(context, name, mimeType, false);
            String icon = smartIcon.getIcon();
            int resID = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());

            // thumbnailUrl must not be null. A remote thumbnail is loaded only when one is given
            // and the image-icon preference is on, with the type icon as placeholder; otherwise
            // the type icon is shown directly.
            if (!thumbnailUrl.isEmpty() && smartPreferences.getImageIcon()) {
                Glide.with(context)
                        .load(thumbnailUrl)
                        .centerCrop()
                        .override(64, 64)
                        .placeholder(resID != 0 ? resID : R.drawable.file_unknown)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.thumb);
            } else {
                if (resID != 0) {
                    holder.thumb.setImageResource(resID);
                } else {
                    holder.thumb.setImageResource(R.drawable.file_unknown);
                }
            }
            DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
            DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
            // Joda parses the modified string as an ISO-8601 instant, and the formatter prints it
            // in the device zone, so 10:00 UTC shows as 12:00 on a device set to UTC+2.
            DateTime datetime = new DateTime(modified, timeZone);
            String dateoutput = formatter.print(datetime);
            String filesize = globalUtils.readableFileSize(size);
            holder.name.setText(name);
            // The string resource takes date, readable size and hit count as its three arguments,
            // in that order.
            holder.info.setText(res.getString(R.string.viewfolder_fileinfo, dateoutput, filesize, hits));
            holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    Intent intent = new Intent(context, ViewFiles.class);
                    intent.putExtra("fileid", id);
                    activity.startActivity(intent);
                    // Android applies this transition only when it is called right after
                    // startActivity.
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return listitems.size();
    }

    /**
     * Appends one file row unless its ID is null, empty or already present, or its md5 was seen
     * before; ArrayList.contains compares with equals, so a null md5 also matches an earlier null
     * one.
     */
    public void insertItem(HashMap<String, String> map, String fileID, String md5) {
        if (fileID != null) {
            if (!fileID.isEmpty() && !listFile.contains(fileID) && !listMd5.contains(md5)) {
                int position = listitems.size();
                listitems.add(position, map);
                this.notifyItemInserted(position);
                this.listFile.add(fileID);
                this.listMd5.add(md5);
                // Ad rows count toward the size: from empty, the tenth file makes size 10 and adds
                // an ad at index 10, then nine more files reach size 20, so after the first ad one
                // follows every nine files.
                if (listitems.size() % 10 == 0) {
                    HashMap<String, String> admap = new HashMap<String, String>();
                    admap.put("content", "adcontent");
                    int adposition = listitems.size();
                    listitems.add(adposition, admap);
                    this.notifyItemInserted(adposition);
                }
            }
        }
    }

    /**
     * Each row inflates both a ripple-wrapped file view and an ad container; binding shows one and
     * hides the other.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final RippleView rippleview;
        private final ImageView thumb;
        private final TextView name;
        private final TextView info;
        private final LinearLayout fbads;

        public ViewHolder(View itemView) {
            super(itemView);
            rippleview = (RippleView) itemView.findViewById(R.id.rippleview);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            name = (TextView) itemView.findViewById(R.id.name);
            info = (TextView) itemView.findViewById(R.id.info);
            fbads = (LinearLayout) itemView.findViewById(R.id.fbads);
        }
    }
}
