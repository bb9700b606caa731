/*
 * Adapts one of two parallel-array data sets to a RecyclerView list, chosen by the content string.
 * "category" shows category names keyed by id. Any other value, including null because
 * StringUtils.equals is null-safe, shows file types with a drawable icon. getItemCount and
 * onBindViewHolder branch on the same content test, so the row count comes from categoryid or
 * filetype, and the paired name or icon array must be at least that long. Tapping a row's ripple
 * opens ListFiles with the chosen category id or file type and plays the slide transition on the
 * Activity that the context is cast to.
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
import android.widget.TextView;

import com.brinotra.forshared.R;
import com.brinotra.forshared.activity.ListFiles;
import com.brinotra.forshared.utils.RippleView;

import org.apache.commons.lang3.StringUtils;

public class CategoryListAdapter extends RecyclerView.Adapter<CategoryListAdapter.ViewHolder> {

    private final Context context;
    /**
     * Indexed by adapter position and paired with categoryname; in category mode its length sets
     * the row count.
     */
    private final int[] categoryid;
    /**
     * Parallel arrays: categoryname pairs with categoryid, and filetypeicon holds a drawable name
     * for each entry of filetype.
     */
    private final String[] categoryname, filetype, filetypeicon;
    private final String content;
    private final Activity activity;

    public CategoryListAdapter(Context context, String[] categoryname, int[] categoryid, String content, String[] filetype, String[] filetypeicon) {
        this.context = context;
        this.categoryname = categoryname;
        this.categoryid = categoryid;
        this.content = content;
        this.filetype = filetype;
        this.filetypeicon = filetypeicon;
        // The context must be an Activity or this cast throws at construction; the Activity is
        // needed for overridePendingTransition after each launch.
        this.activity = (Activity) context;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final RippleView rippleview;
        private final ImageView thumb;
        private final TextView name;

        public ViewHolder(View itemView) {
            super(itemView);
            this.rippleview = (RippleView) itemView.findViewById(R.id.rippleview);
            this.thumb = (ImageView) itemView.findViewById(R.id.thumb);
            this.name = (TextView) itemView.findViewById(R.id.name);
        }
    }

    public CategoryListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_category_list,parent,false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(CategoryListAdapter.ViewHolder holder, final int position) {
        if (StringUtils.equals(content, "category")) {
            String catname = categoryname[position];
            final int catid = categoryid[position];
            // Id 0 replaces whatever name the array holds at this position with a fixed label.
            if (catid == 0) {
                catname = "All Category";
            }
            holder.name.setText(catname);
            holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    Intent i = new Intent(context, ListFiles.class);
                    i.putExtra("contentType", "category");
                    i.putExtra("catId", catid);
                    context.startActivity(i);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
        } else {
            final String type = filetype[position];
            String icon = filetypeicon[position];
            // getIdentifier looks the icon up by drawable name in this package and returns 0 when
            // no drawable has that name, which selects the file_unknown fallback.
            int resID = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
            if (resID != 0) {
                holder.thumb.setImageResource(resID);
            } else {
                holder.thumb.setImageResource(R.drawable.file_unknown);
            }
            // Upper-cases only the first letter, so "pdf" gives "Files Pdf"; type must be
            // non-empty for substring(0, 1) to succeed.
            String typeTitle = "Files "+ type.substring(0, 1).toUpperCase() + type.substring(1);
            holder.name.setText(typeTitle);
            holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    Intent i = new Intent(context, ListFiles.class);
                    i.putExtra("contentType", "filetype");
                    // The raw, uncapitalised type string is what ListFiles receives, not the
                    // displayed title.
                    i.putExtra("filetype", type);
                    context.startActivity(i);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        int total = 0;
        if (StringUtils.equals(content, "category")) {
            total = categoryid.length;
        } else {
            total = filetype.length;
        }
        return total;
    }
}
