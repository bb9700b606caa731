/*
 * Shows file rows that arrive ready to display, each with a prepared info text and icon name,
 * interleaved with banner ad rows. insertItem appends a row once per ID and adds an ads marker map
 * whenever the row count reaches a multiple of ten. onBindViewHolder draws either the banner or
 * the file row, and a tap on a file row opens ViewFiles for its fileid. Each banner gets its own
 * Facebook instance, kept in fbList until clearList empties rows, IDs and that list together.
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
import com.brinotra.forshared.utils.Facebook;
import com.brinotra.forshared.utils.RippleView;
import com.brinotra.forshared.utils.SmartPreferences;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class RecentListAdapter extends RecyclerView.Adapter<RecentListAdapter.ViewHolder> {
    /**
     * IDs already inserted, checked by insertItem to refuse repeats and emptied only by clearList.
     */
    private final ArrayList<String> idlist;
    /**
     * Created here rather than passed in, so rows reach the adapter only through insertItem.
     */
    private final ArrayList<HashMap<String, String>> listRecent;
    private final Context context;
    private final Activity activity;
    /**
     * One Facebook object for each banner that onBindViewHolder created, in creation order.
     */
    private final ArrayList<Facebook> fbList;
    private final SmartPreferences smartPreferences;

    public RecentListAdapter(Context context, SmartPreferences smartPreferences) {
        this.context = context;
        listRecent = new ArrayList<HashMap<String, String>>();
        this.smartPreferences = smartPreferences;
        // The context must be an Activity, because taps start ViewFiles through it; any other
        // Context makes this cast fail.
        activity = (Activity) context;
        fbList = new ArrayList<Facebook>();
        idlist = new ArrayList<String>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_recent_list, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A load still pending for the row this holder showed before must not land here.
        Glide.clear(holder.thumb);
        final HashMap<String, String> map = listRecent.get(position);
        String content = map.get("content");
        if (StringUtils.equals(content, "ads")) {
            //fb ads
            holder.fbads.setVisibility(View.VISIBLE);
            holder.rippleview.setVisibility(View.GONE);
            // The first bind of a holder's ad row creates and keeps a banner; a rebind while
            // scrolling keeps the one the holder shows.
            if (holder.fbads.getChildCount() == 0) {
                Facebook facebook = new Facebook(context);
                facebook.setBanner(holder.fbads, AdSize.BANNER_HEIGHT_50);
                fbList.add(facebook);
            }
        } else {
            holder.fbads.setVisibility(View.GONE);
            holder.rippleview.setVisibility(View.VISIBLE);
            final String fileid = map.get("fileid");
            String name = map.get("name");
            String thumb = map.get("thumb");
            String info = map.get("info");
            final String icon = map.get("icon");
            // The icon key must name a drawable; getIdentifier gives 0 when none exists, and 0
            // selects file_unknown below.
            int resID = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
            // The thumb key must be present; an empty value or a disabled image-icon preference
            // shows the type icon instead of a remote image.
            if (!thumb.isEmpty() && smartPreferences.getImageIcon()) {
                Glide.with(context)
                        .load(thumb)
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
            holder.name.setText(name);
            // info is shown exactly as stored; this adapter does no date or size formatting.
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

    @Override
    public int getItemCount() {
        return listRecent.size();
    }

    /**
     * Appends one row unless id is null, empty or already listed; a file map must carry fileid,
     * name, thumb, info and icon.
     */
    public void insertItem(HashMap<String, String> map, String id) {
        if (id != null) {
            if (!id.isEmpty() && !idlist.contains(id)) {
                int position = listRecent.size();
                listRecent.add(position, map);
                this.notifyItemInserted(position);
                idlist.add(id);
                // Ad rows count toward the size, so the first ad follows the tenth file and each
                // later one follows nine more files.
                if (listRecent.size() % 10 == 0) {
                    HashMap<String, String> admap = new HashMap<String, String>();
                    admap.put("content", "ads");
                    int adposition = listRecent.size();
                    listRecent.add(adposition, admap);
                    this.notifyItemInserted(adposition);
                }
            }
        }
    }

    /**
     * Resets rows, known IDs and stored banners together, so a later insertItem may add an ID that
     * was listed before.
     */
    public void clearList() {
        listRecent.clear();
        idlist.clear();
        fbList.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Returns the live list rather than a copy, typed as a raw ArrayList.
     */
    public ArrayList getFbList() {
        return fbList;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final RippleView rippleview;
        private final ImageView thumb;
        private final TextView name;
        private final TextView info;
        private final LinearLayout fbads;

        private ViewHolder(View itemView) {
            super(itemView);
            rippleview = (RippleView) itemView.findViewById(R.id.rippleview);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            name = (TextView) itemView.findViewById(R.id.name);
            info = (TextView) itemView.findViewById(R.id.info);
            fbads = (LinearLayout) itemView.findViewById(R.id.fbads);

        }
    }
}
