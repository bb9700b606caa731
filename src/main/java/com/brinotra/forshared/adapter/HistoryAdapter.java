/*
 * Shows history entries as rows that open the matching folder or file screen when their ripple
 * animation completes. Each entry is a string map with fileid, type, name, thumb, info and icon
 * keys. Rows whose content value is "adcontent" show a banner instead of an entry.
 * onBindViewHolder switches each holder between the banner section and the entry section. Banners
 * created during binding collect in fbList, which getFbList returns. The context must be an
 * Activity, because the constructor casts it to start screens with a slide transition.
 */
package com.brinotra.forshared.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.brinotra.forshared.activity.ViewFolder;
import com.brinotra.forshared.utils.Facebook;
import com.brinotra.forshared.utils.RippleView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
    private final Context context;
    private final Activity activity;
    /**
     * The caller's list, read by position. This adapter adds no rows, so any ad rows must already
     * be in it.
     */
    private final ArrayList<HashMap<String, String>> historyList;
    private final ArrayList<Facebook> fbList;

    public HistoryAdapter(Context context, ArrayList<HashMap<String, String>> historyList) {
        this.context = context;
        this.historyList = historyList;

        activity = (Activity) context;
        fbList = new ArrayList<>();
    }

    @Override
    public HistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_history, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(HistoryAdapter.ViewHolder holder, int position) {
        // A load still pending for the row this holder showed before must not land here.
        Glide.clear(holder.thumb);
        HashMap<String, String> map = historyList.get(position);

        String content = map.get("content");

        // Ad rows hide the entry and show the banner. A banner is made on the first bind of a
        // holder's ad row and added to fbList.
        if (StringUtils.equals(content, "adcontent")) {
            holder.fbads.setVisibility(View.VISIBLE);
            holder.rippleview.setVisibility(View.GONE);
            // A rebind keeps the banner the holder already shows, so fbList grows once per holder,
            // not once per bind.
            if (holder.fbads.getChildCount() == 0) {
                Facebook facebook = new Facebook(context);
                facebook.setBanner(holder.fbads, AdSize.BANNER_HEIGHT_50);
                fbList.add(facebook);
            }
        } else {
            // a recycled ad row must show the entry again
            holder.fbads.setVisibility(View.GONE);
            holder.rippleview.setVisibility(View.VISIBLE);
            final String fileid = map.get("fileid");
            String type = map.get("type");
            final String name = map.get("name");
            String thumb = map.get("thumb");
            String info = map.get("info");
            String icon = map.get("icon");

            // Only the folder and file types are set up here. Any other type sets no image, text
            // or tap listener.
            if (StringUtils.equals(type, "folder")) {
                holder.thumb.setImageResource(R.drawable.folder_public_shared);
                // For this fixed root label the fileid is appended after a space.
                if (StringUtils.equals(name, "My 4shared"))
                    holder.name.setText(name + " " + fileid);
                else
                    holder.name.setText(name);
                holder.info.setText(info);
                holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                    @Override
                    public void onComplete(RippleView rippleView) {
                        Intent intent = new Intent(context, ViewFolder.class);
                        intent.putExtra("parentId", fileid);
                        context.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                    }
                });
            } else if (StringUtils.equals(type, "file")) {
                // getIdentifier returns 0 when no drawable matches the icon string, which selects
                // file_unknown both here and as the placeholder.
                int resID = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
                if (resID != 0) {
                    holder.thumb.setImageResource(resID);
                } else {
                    holder.thumb.setImageResource(R.drawable.file_unknown);
                }
                // thumb must be non-null, since isEmpty is called on it. A non-empty URL loads a
                // 64x64 center-cropped image over the resource icon, cached on disk both as source
                // and result.
                if (!thumb.isEmpty())
                    Glide.with(context).load(thumb).centerCrop().override(64, 64).placeholder(resID != 0 ? resID : R.drawable.file_unknown).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.thumb);
                holder.name.setText(name);
                holder.info.setText(info);
                holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                    @Override
                    public void onComplete(RippleView rippleView) {
                        Intent intent = new Intent(context, ViewFiles.class);
                        intent.putExtra("fileid", fileid);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    /**
     * Returns the field itself, so banners added later show up in it.
     */
    public ArrayList getFbList() {
        return fbList;
    }

    /**
     * Holds the entry views and the banner container, found once in adapter_history.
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
