/*
 * Shows file search results in a RecyclerView, with a banner ad row placed between runs of
 * results. insertItem appends a result once per file ID and adds an adcontent marker map whenever
 * the row count reaches a multiple of ten. onBindViewHolder draws either the banner or the
 * result's name, icon or thumbnail, local modified time, readable size and hit count, and a tap on
 * a result opens ViewFiles for its ID. All banners come from the single Facebook instance passed
 * in, and the rows live in the caller's own list.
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
public class Search4sharedAdapter extends RecyclerView.Adapter<Search4sharedAdapter.ViewHolder> {
    private final Context context;
    private final GlobalUtils globalUtils;
    private final Facebook facebook;
    private final Resources res;
    private final Activity activity;
    private final SmartPreferences smartPreferences;
    /**
     * File IDs already added; unlike ListFileAdapter, repeats are judged by ID alone, with no hash
     * check.
     */
    private final ArrayList<String> listFile;
    private ArrayList<HashMap<String, String>> listitems;

    public Search4sharedAdapter(Context context, ArrayList<HashMap<String, String>> listitems, GlobalUtils globalUtils, Resources res, Facebook facebook, SmartPreferences smartPreferences) {
        this.context = context;
        this.globalUtils = globalUtils;
        this.res = res;
        this.listitems = listitems;
        this.facebook = facebook;
        // The context must be an Activity, because taps start ViewFiles through it; any other
        // Context makes this cast fail.
        activity = (Activity) context;
        this.smartPreferences = smartPreferences;
        listFile = new ArrayList<String>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_search_file, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A load still pending for the row this holder showed before must not land here.
        Glide.clear(holder.thumb);
        final HashMap<String, String> map = listitems.get(position);
        String content = map.get("content");
        // StringUtils.equals is null-safe, so result maps without a content key take the file
        // branch.
        if (StringUtils.equals(content, "adcontent")) {//Insert ads
            holder.rippleview.setVisibility(View.GONE);
            holder.fbads.setVisibility(View.VISIBLE);
            // One shared Facebook instance fills every empty ad container; a recycled holder that
            // already has a child view keeps it.
            if (holder.fbads.getChildCount() == 0) facebook.setBanner(holder.fbads, AdSize.BANNER_HEIGHT_50);
        } else {
            holder.rippleview.setVisibility(View.VISIBLE);
            holder.fbads.setVisibility(View.GONE);
            final String id = map.get("id");
            String name = map.get("name");
            // Every result needs a numeric size string; Long.valueOf throws NumberFormatException
            // on a missing or non-numeric value.
            final Long size = Long.valueOf(map.get("size"));
            final String modified = map.get("modified");
            String mimeType = map.get("mimeType");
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
            // when none matches, and 0 then selects file_unknown.
            SmartIcon smartIcon = new SmartIcon(context, name, mimeType, false);
            String icon = smartIcon.getIcon();
            int resID = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());

            // thumbnailUrl must not be null. The remote image is loaded only when a URL is given
            // and the image-icon preference is on; otherwise the type icon is shown at once.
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
            // Joda parses the modified string as an ISO-8601 instant, printed as day-month-year
            // and 24-hour time in the device zone, so 10:00 UTC reads 12:00 at UTC+2.
            DateTime datetime = new DateTime(modified, timeZone);
            String dateoutput = formatter.print(datetime);
            String filesize = globalUtils.readableFileSize(size);
            holder.name.setText(name);
            // The string resource takes date, readable size and hit count as its three arguments,
            // in that order.
            holder.info.setText(res.getString(R.string.search_4shared_fileinfo, dateoutput, filesize, hits));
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
     * Appends one result unless its ID is null, empty or already listed.
     */
    public void insertItem(HashMap<String, String> map, String fileID) {
        if (fileID != null) {
            if (!fileID.isEmpty() && !listFile.contains(fileID)) {
                int position = listitems.size();
                listitems.add(position, map);
                this.notifyItemInserted(position);
                this.listFile.add(fileID);
                // Ad rows count toward the size: the tenth result brings it to 10 and an ad goes
                // at index 10, then nine more results reach 20, so after the first ad one follows
                // every nine results.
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
     * Each row inflates both a ripple-wrapped result view and an ad container; binding shows one
     * and hides the other.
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
