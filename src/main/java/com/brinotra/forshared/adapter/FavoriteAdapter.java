/*
 * Binds each saved favorite, a string map with fileid, type, name, thumb, info and icon keys, to a
 * row that opens the matching folder, file or user screen when its ripple animation completes. The
 * list and FavoriteDB come from the caller and are shared with it. onBindViewHolder reads rows
 * from the list, and each row's remove icon leads to dialogRemove. On confirmation, dialogRemove
 * deletes the entry from the database, then from the list, then tells RecyclerView to refresh. The
 * context must be an Activity, because the constructor casts it so it can start screens with a
 * slide transition and build the dialog.
 */
package com.brinotra.forshared.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brinotra.forshared.R;
import com.brinotra.forshared.activity.ViewFiles;
import com.brinotra.forshared.activity.ViewFolder;
import com.brinotra.forshared.activity.ViewUsers;
import com.brinotra.forshared.db.FavoriteDB;
import com.brinotra.forshared.utils.ImageVector;
import com.brinotra.forshared.utils.RippleView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.ViewHolder> {
    private final Context context;
    private final Activity activity;
    private final Resources res;
    /**
     * Rows shown, in order. dialogRemove removes from this same list object, so the caller's list
     * loses the entry too.
     */
    private final ArrayList<HashMap<String, String>> favoriteList;
    private final FavoriteDB favoriteDB;

    public FavoriteAdapter(Context context, ArrayList<HashMap<String, String>> favoriteList, FavoriteDB favoriteDB, Resources res) {
        this.context = context;
        this.favoriteList = favoriteList;
        this.favoriteDB = favoriteDB;
        this.res = res;

        // The cast throws ClassCastException at construction if the context is not an Activity.
        activity = (Activity) context;
    }

    @Override
    public FavoriteAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_favorite, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FavoriteAdapter.ViewHolder holder, int index) {
        // A load still pending for the row this holder showed before must not land here.
        Glide.clear(holder.thumb);
        // The position comes from the holder, not from the index argument. The remove listener
        // captures it, so a later tap removes the row at the position the holder had when it was
        // bound.
        final int position = holder.getAdapterPosition();

        final HashMap<String, String> map = favoriteList.get(position);
        final String fileid = map.get("fileid");
        String type = map.get("type");
        final String name = map.get("name");
        String thumb = map.get("thumb");
        String info = map.get("info");
        String icon = map.get("icon");

        // StringUtils.equals is null-safe, so a missing type key matches no branch. A type other
        // than folder, file or user sets no image, text or ripple listener here; only the remove
        // listener below is set.
        if (StringUtils.equals(type, "folder")) {
            holder.thumb.setImageResource(R.drawable.folder_public_shared);
            // For this fixed root label the fileid is appended after a space, so the row reads as
            // the label followed by the id.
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
            // getIdentifier looks up a drawable in this package by the icon string and returns 0
            // when none matches. A result of 0 selects file_unknown, both here and as the Glide
            // placeholder.
            int resID = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
            if (resID != 0) {
                holder.thumb.setImageResource(resID);
            } else {
                holder.thumb.setImageResource(R.drawable.file_unknown);
            }
            // thumb must be non-null, since isEmpty is called on it. An empty URL keeps the
            // resource icon. Otherwise Glide loads a 64x64 center-cropped image over that same
            // icon and caches both the source and the result on disk.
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
        } else if (StringUtils.equals(type, "user")) {
            // One ImageVector drawable serves both as the shown image and as Glide's placeholder
            // while the 54x54 avatar loads.
            Drawable thumbDrawable = new ImageVector().getDrawable(context, res, R.drawable.ic_person_48px);
            holder.thumb.setImageDrawable(thumbDrawable);
            if (!thumb.isEmpty())
                Glide.with(context).load(thumb).centerCrop().override(54, 54).placeholder(thumbDrawable).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.thumb);
            holder.name.setText(name);
            holder.info.setText(info);
            holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    Intent intent = new Intent(context, ViewUsers.class);
                    intent.putExtra("ownerId", fileid);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
        }
        // Every row gets the remove listener, whatever its type, with the id, name and position
        // captured above.
        holder.removeIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialogRemove(fileid, name, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return favoriteList.size();
    }

    /**
     * Shows a confirmation dialog naming the favorite. Yes deletes by fileid from FavoriteDB,
     * removes the list entry at position and refreshes; Close only dismisses.
     */
    private void dialogRemove(final String fileid, final String name, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.favorite_remove, name))
                .setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        favoriteDB.delete(fileid);
                        // The size check skips list removal when the list is already empty. A
                        // position at or past the end still throws IndexOutOfBoundsException from
                        // remove.
                        if (favoriteList.size() != 0)
                            favoriteList.remove(position);
                        // notifyItemRemoved is sent only while rows remain and the position is not
                        // 0. notifyDataSetChanged then rebinds all rows in every case, so removing
                        // row 0 relies on that call alone.
                        if (getItemCount() != 0)
                            if (position != 0)
                                notifyItemRemoved(position);
                        notifyDataSetChanged();
                    }
                })
                .setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Holds the row's views, found once in adapter_favorite, so that binding does not search the
     * layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final RippleView rippleview;
        private final ImageView thumb;
        private final TextView name;
        private final TextView info;
        private final ImageView removeIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            rippleview = (RippleView) itemView.findViewById(R.id.rippleview);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            name = (TextView) itemView.findViewById(R.id.name);
            info = (TextView) itemView.findViewById(R.id.info);
            removeIcon = (ImageView) itemView.findViewById(R.id.removeIcon);
        }
    }
}
