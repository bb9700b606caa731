/*
 * Shows web search hits in a RecyclerView, with a banner ad row placed between runs of hits.
 * insertItem appends a hit once per caller-given key and adds a marker map whenever the row count
 * reaches a multiple of ten. Here the marker sits under dataType, not content. onBindViewHolder
 * draws either the banner or the hit's title, URL and icon or thumbnail, and a tap passes the
 * hit's URL to ValidationUrl instead of opening a file screen.
 */
package com.brinotra.forshared.adapter;

import android.app.Activity;
import android.content.Context;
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
import com.brinotra.forshared.utils.Facebook;
import com.brinotra.forshared.utils.RippleView;
import com.brinotra.forshared.utils.SmartPreferences;
import com.brinotra.forshared.utils.ValidationUrl;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class SearchGoogleAdapter extends RecyclerView.Adapter<SearchGoogleAdapter.ViewHolder> {
    private final Context context;
    private final Facebook facebook;
    private final SmartPreferences smartPreferences;
    private final Activity activity;
    /**
     * Keys of hits already added, checked only by insertItem to refuse repeats.
     */
    private final ArrayList<String> listFile;
    private ArrayList<HashMap<String, String>> listitems;

    public SearchGoogleAdapter(Context context, ArrayList<HashMap<String, String>> listitems, Facebook facebook, SmartPreferences smartPreferences) {
        this.context = context;
        this.facebook = facebook;
        this.listitems = listitems;
        this.smartPreferences = smartPreferences;
        // The context must be an Activity, since icons are resolved through it; any other Context
        // makes this cast fail.
        activity = (Activity) context;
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
        // Ads and hits are told apart by the dataType key, which insertItem sets on ad maps.
        String content = map.get("dataType");
        if (StringUtils.equals(content, "adcontent")) {//Insert ads
            holder.rippleview.setVisibility(View.GONE);
            holder.fbads.setVisibility(View.VISIBLE);
            // The shared Facebook instance fills a container only while it is empty, so a recycled
            // holder keeps the child view it already has.
            if (holder.fbads.getChildCount() == 0) facebook.setBanner(holder.fbads, AdSize.BANNER_HEIGHT_50);
        } else {
            holder.rippleview.setVisibility(View.VISIBLE);
            holder.fbads.setVisibility(View.GONE);
            final String titleNoFormatting = map.get("titleNoFormatting");
            final String unescapedUrl = map.get("unescapedUrl");
            final String filetype = map.get("filetype");
            String thumbnail = map.get("thumb");
            holder.name.setText(titleNoFormatting);
            holder.info.setText(unescapedUrl);
            int resID = 0;
            // A null or empty filetype skips the lookup, leaving resID at 0.
            if (filetype != null && !filetype.isEmpty()) {
                resID = activity.getResources().getIdentifier(filetype, "drawable", activity.getPackageName());
            }
            // The resolved icon, or file_unknown, serves both as Glide placeholder and as the
            // image shown when no thumbnail is loaded.
            if (resID == 0) {
                resID = R.drawable.file_unknown;
            }
            // Unlike the file adapters, a missing thumb key is allowed here and falls back to the
            // icon.
            if (thumbnail != null && !thumbnail.isEmpty() && smartPreferences.getImageIcon()) {
                Glide.with(context)
                        .load(thumbnail)
                        .centerCrop()
                        .override(64, 64)
                        .placeholder(resID)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.thumb);
            } else {
                holder.thumb.setImageResource(resID);
            }

            holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    // A new ValidationUrl is built for every tap, given the hit's unescapedUrl,
                    // and isValid is then run on it.
                    ValidationUrl validationUrl=new ValidationUrl(context);
                    validationUrl.addUrl(unescapedUrl);
                    validationUrl.isValid();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return listitems.size();
    }

    /**
     * Appends one hit unless fileID is null, empty or already listed; fileID is used only for this
     * repeat check.
     */
    public void insertItem(HashMap<String, String> map, String fileID) {
        if (fileID != null) {
            if (!fileID.isEmpty() && !listFile.contains(fileID)) {
                int position = listitems.size();
                listitems.add(position, map);
                this.notifyItemInserted(position);
                this.listFile.add(fileID);
                // Ad rows count toward the size, so the first ad follows the tenth hit and each
                // later one follows nine more hits.
                if (listitems.size() % 10 == 0) {
                    HashMap<String, String> admap = new HashMap<String, String>();
                    admap.put("dataType", "adcontent");
                    int adposition = listitems.size();
                    listitems.add(adposition, admap);
                    this.notifyItemInserted(adposition);
                }
            }
        }
    }

    /**
     * Each row inflates both a ripple-wrapped hit view and an ad container; binding shows one and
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
