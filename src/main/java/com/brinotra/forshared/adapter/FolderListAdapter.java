/*
 * Shows one folder's contents as a mixed list of rows, told apart by each map's "content" value: a
 * folder-info header, subfolders, files and ad banners. setFolderInfo adds the header only while
 * the list is empty. insertItem appends entries whose ids are new and adds an ad row whenever the
 * list size reaches a multiple of ten. onBindViewHolder shows one of three sections of the shared
 * row layout for each kind of row and wires taps to the folder, file or owner screen. Banners
 * created while binding collect in fbList, which getFbList hands out. The context must be an
 * Activity, because the constructor casts it.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.ads.AdSize;
import com.brinotra.forshared.R;
import com.brinotra.forshared.activity.ViewFiles;
import com.brinotra.forshared.activity.ViewFolder;
import com.brinotra.forshared.activity.ViewUsers;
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

public class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<HashMap<String, String>> listitems;
    private final GlobalUtils globalUtils;
    private final SmartPreferences smartPreferences;
    private final Activity activity;
    private final Resources res;
    /**
     * Ids already inserted, plus the marker "datainfo" once the header exists. insertItem and
     * setFolderInfo check it to skip duplicates, using a linear contains scan.
     */
    private final ArrayList<String> listID;
    /**
     * Every banner created while binding ad rows, in creation order.
     */
    private final ArrayList<Facebook> fbList;
    /**
     * The header values saved by setFolderInfo and read when the header row binds. infoOwner
     * becomes the owner layout's weight sum, and 0 hides that layout.
     */
    private int infoOwner;
    private String folderInfo, folderInfoParentId, folderInfoOwnerId;

    public FolderListAdapter(Context context, ArrayList<HashMap<String, String>> listitems, GlobalUtils globalUtils, Resources res, SmartPreferences smartPreferences) {
        this.context = context;
        this.listitems = listitems;
        this.globalUtils = globalUtils;
        this.res = res;
        this.smartPreferences = smartPreferences;

        activity = (Activity) context;
        listID = new ArrayList<>();
        fbList = new ArrayList<>();
    }

    @Override
    public FolderListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_folder_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FolderListAdapter.ViewHolder holder, int position) {
        // A load still pending for the row this holder showed before must not land here.
        Glide.clear(holder.thumb);
        HashMap<String, String> map = listitems.get(position);
        String content = map.get("content");

        // Each branch sets the visibility of all three sections (contentLayout, fbads and
        // datainfo), so a holder reused from another kind of row shows only its own section.
        if (StringUtils.equals(content, "datainfo")) {
            holder.contentLayout.setVisibility(View.GONE);
            holder.fbads.setVisibility(View.GONE);
            holder.datainfo.setVisibility(View.VISIBLE);
            // A parent id that is null, empty or the literal text "null" hides the parent button.
            // Otherwise tapping the button opens that parent folder.
            if (folderInfoParentId != null && !folderInfoParentId.isEmpty() && !StringUtils.equals(folderInfoParentId, "null")) {
                holder.parentIdInfo.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent intent = new Intent(context, ViewFolder.class);
                        intent.putExtra("parentId", folderInfoParentId);
                        context.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                    }
                });
            } else {
                holder.parentIdInfo.setVisibility(View.GONE);
            }
            // Without an owner id the owner button is hidden; with one, tapping it opens that
            // user's screen.
            if (folderInfoOwnerId != null && !folderInfoOwnerId.isEmpty()) {
                holder.ownerInfo.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent intent = new Intent(context, ViewUsers.class);
                        intent.putExtra("ownerId", folderInfoOwnerId);
                        context.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                    }
                });
            } else {
                holder.ownerInfo.setVisibility(View.GONE);
            }
            // With infoOwner at 0 the owner layout is hidden. Any other value becomes its weight
            // sum, which the buttons inside share.
            if (infoOwner == 0) {
                holder.layoutOwner.setVisibility(View.GONE);
            } else {
                holder.layoutOwner.setWeightSum(infoOwner);
            }
            holder.folderinfo.setText(folderInfo);
        } else if (StringUtils.equals(content, "folder")) {
            holder.contentLayout.setVisibility(View.VISIBLE);
            holder.fbads.setVisibility(View.GONE);
            holder.datainfo.setVisibility(View.GONE);
            String id;
            String name;
            String description;
            String access;
            int numChildren = 0;
            int numFiles = 0;
            String modified;
            access = map.get("access");
            String children = map.get("numChildren");
            // A missing or empty count stays 0. A non-numeric count throws NumberFormatException
            // from parseInt.
            if (children != null && !children.isEmpty()) numChildren = Integer.parseInt(children);
            String files = map.get("numFiles");
            if (files != null && !files.isEmpty()) numFiles = Integer.parseInt(files);
            id = map.get("id");
            name = map.get("name");
            description = map.get("description");
            modified = map.get("modified");

            // The modified text is parsed in the device's zone, and a null value gives the current
            // time. It prints as day-month-year on the 24-hour clock, so 14:05 prints as 14:05.
            DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
            DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
            DateTime datetime = new DateTime(modified, timeZone);
            String dateoutput = formatter.print(datetime);

            holder.name.setText(name);
            // A non-empty description replaces the generated info line of date, subfolder count
            // and file count.
            if (description != null && !description.isEmpty()) {
                holder.info.setText(description);
            } else {
                holder.info.setText(res.getString(R.string.viewfolder_listinfo, dateoutput, String.valueOf(numChildren), String.valueOf(numFiles)));
            }
            // folders without an access value count as public
            if (access == null || access.isEmpty()) {
                access = "public";
            }
            // Only public folders open on tap. Any other access value shows the private icon, and
            // a tap shows a long toast that includes the folder id.
            if (StringUtils.equals(access, "public")) {
                holder.thumb.setImageResource(R.drawable.folder_public_shared);
                holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                    @Override
                    public void onComplete(RippleView rippleView) {
                        Intent intent = new Intent(context, ViewFolder.class);
                        intent.putExtra("parentId", id);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                    }
                });
            } else {
                holder.thumb.setImageResource(R.drawable.folder_private_shared);
                holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                    @Override
                    public void onComplete(RippleView rippleView) {
                        Toast.makeText(context, res.getString(R.string.viewfolder_isprivate, id), Toast.LENGTH_LONG).show();
                    }
                });
            }
        } else if (StringUtils.equals(content, "files")) {
            holder.contentLayout.setVisibility(View.VISIBLE);
            holder.fbads.setVisibility(View.GONE);
            holder.datainfo.setVisibility(View.GONE);
            String id;
            Long size;
            String modified;
            String name;
            String mimeType;
            String thumbnailUrl;
            String hits = "0";
            id = map.get("id");
            name = map.get("name");
            // Long.valueOf throws NumberFormatException when size is missing or not a number, so
            // every files row needs a numeric size.
            size = Long.valueOf(map.get("size"));
            modified = map.get("modified");
            mimeType = map.get("mimeType");
            thumbnailUrl = map.get("thumbnailUrl");
            String hit = map.get("hits");
            // hits stays "0" when the map has no hits key.
            if (hit != null) hits = hit;

            // SmartIcon picks an icon name from the file name and mime type. getIdentifier turns
            // that name into a drawable id, or 0 when no drawable matches.
            String icon = new SmartIcon(context, name, mimeType, false).getIcon();
            int resID = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
            // The remote thumbnail loads only when a URL is present and the image-icon preference
            // is on; the matching drawable, or file_unknown for id 0, is both its placeholder and
            // the fallback. A null thumbnailUrl throws at isEmpty.
            if (!thumbnailUrl.isEmpty() && smartPreferences.getImageIcon())
                Glide.with(context).load(thumbnailUrl).centerCrop().override(64, 64).placeholder(resID != 0 ? resID : R.drawable.file_unknown).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.thumb);
            else if (resID != 0)
                holder.thumb.setImageResource(resID);
            else
                holder.thumb.setImageResource(R.drawable.file_unknown);

            // Same zone and pattern as the folder branch, so file and folder dates print alike.
            DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
            DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
            DateTime datetime = new DateTime(modified, timeZone);
            String dateoutput = formatter.print(datetime);
            String filesize = globalUtils.readableFileSize(size);

            holder.name.setText(name);
            // The info line joins the date, the readable size and the hit count through the
            // viewfolder_fileinfo string.
            holder.info.setText(res.getString(R.string.viewfolder_fileinfo, dateoutput, filesize, hits));
            holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    Intent intent = new Intent(context, ViewFiles.class);
                    intent.putExtra("fileid", id);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
        } else if (StringUtils.equals(content, "adcontent")) {
            holder.contentLayout.setVisibility(View.GONE);
            holder.fbads.setVisibility(View.VISIBLE);
            holder.datainfo.setVisibility(View.GONE);
            // A banner is made on the first bind of a holder's ad row and added to fbList; a rebind
            // keeps the one the holder shows.
            if (holder.fbads.getChildCount() == 0) {
                Facebook facebook = new Facebook(context);
                facebook.setBanner(holder.fbads, AdSize.BANNER_HEIGHT_50);
                // fbList grows by one for each holder that first binds an ad row, not for each ad
                // row in the list.
                fbList.add(facebook);
            }
        }
    }

    @Override
    public int getItemCount() {
        return listitems.size();
    }

    /**
     * Appends one entry at the end unless contentID is null, empty or already recorded. Recording
     * the id makes a repeated call with the same id do nothing.
     */
    public void insertItem(HashMap<String, String> map, String contentID) {
        if (contentID != null && !contentID.isEmpty()) {
            if (!listID.contains(contentID)) {
                final int position = listitems.size();
                listitems.add(position, map);
                notifyItemInserted(position);
                listID.add(contentID);
                // an ad row after every tenth entry
                if (listitems.size() % 10 == 0) {
                    // The count includes the header and earlier ad rows. With the header first,
                    // the ninth entry brings the size to 10, so an ad goes at index 10; the next
                    // ad follows once nine more entries bring the size to 20. Ad rows get no id in
                    // listID.
                    HashMap<String, String> admap = new HashMap<>();
                    admap.put("content", "adcontent");
                    final int adposition = listitems.size();
                    listitems.add(adposition, admap);
                    notifyItemInserted(adposition);
                }
            }
        }
    }

    /**
     * Adds the header only once and only as the first row. If the marker is already recorded or
     * any row exists, the call is ignored and the stored header values stay as they were.
     */
    public void setFolderInfo(String folderInfoParentId, String folderInfoOwnerId, int infoOwner, String folderInfo) {
        if (!listID.contains("datainfo")) {
            final int position = listitems.size();
            if (position == 0) {
                this.folderInfoParentId = folderInfoParentId;
                this.folderInfoOwnerId = folderInfoOwnerId;
                this.infoOwner = infoOwner;
                this.folderInfo = folderInfo;

                HashMap<String, String> infomap = new HashMap<>();
                infomap.put("content", "datainfo");
                listitems.add(position, infomap);
                listID.add("datainfo");
                notifyItemInserted(position);
            }
        }
    }

    /**
     * Returns the field itself, so the caller sees banners added later.
     */
    public ArrayList getFbList() {
        return fbList;
    }

    /**
     * Holds the views of all three sections, found once in adapter_folder_list.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final RippleView rippleview;
        private final ImageView thumb;
        private final TextView name;
        private final TextView info;
        private final LinearLayout fbads;
        private final LinearLayout datainfo;
        private final TextView folderinfo;
        private final RelativeLayout contentLayout;
        private final LinearLayout layoutOwner;
        private final Button ownerInfo;
        private final Button parentIdInfo;

        private ViewHolder(View itemView) {
            super(itemView);
            rippleview = (RippleView) itemView.findViewById(R.id.rippleview);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            name = (TextView) itemView.findViewById(R.id.name);
            info = (TextView) itemView.findViewById(R.id.info);
            fbads = (LinearLayout) itemView.findViewById(R.id.fbads);
            datainfo = (LinearLayout) itemView.findViewById(R.id.datainfo);
            folderinfo = (TextView) itemView.findViewById(R.id.folderinfo);
            ownerInfo = (Button) itemView.findViewById(R.id.ownerInfo);
            parentIdInfo = (Button) itemView.findViewById(R.id.parentIdInfo);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.content);
            layoutOwner = (LinearLayout) itemView.findViewById(R.id.layoutOwner);
        }
    }
}
