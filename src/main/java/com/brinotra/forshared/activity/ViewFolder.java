/*
 * Shows the contents of one remote folder, named by the parentId intent extra, as a list of folder
 * info, then subfolders, then files, and offers play, favorite and share actions from a floating
 * menu. onCreate checks that the device is online and that oauth tokens are stored, then
 * getDataServer asks the app server for signed API URLs. Its callback runs getFolderInfo, which
 * chains getChildFolder and getFiles so that subfolders are inserted before files. Later file
 * pages come from getNextPage when the scroll listener reaches the end of the list, and the
 * listener and callbacks share the paging fields loadmore, onLoading, offset and countFiles. Each
 * file page grows the video and audio playlists that the menu hands to the player activities,
 * while failures either swap the list for a message through setError or offer a restart through
 * reload.
 */
package com.brinotra.forshared.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.forshared.R;
import com.brinotra.forshared.adapter.FolderListAdapter;
import com.brinotra.forshared.db.DownloadDB;
import com.brinotra.forshared.utils.Facebook;
import com.brinotra.forshared.utils.FavoriteUtils;
import com.brinotra.forshared.utils.GlobalUtils;
import com.brinotra.forshared.utils.GoogleLibs;
import com.brinotra.forshared.utils.HistoryUtils;
import com.brinotra.forshared.utils.MD5File;
import com.brinotra.forshared.utils.ProgressInfo;
import com.brinotra.forshared.utils.Smart4shared;
import com.brinotra.forshared.utils.SmartConnection;
import com.brinotra.forshared.utils.SmartLogin;
import com.brinotra.forshared.utils.SmartPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for one folder. Its state is filled step by step by chained network callbacks, so
 * several fields stay null or zero until a given callback has run.
 */
public class ViewFolder extends Menu {
    // Activity
    private Context context;
    /**
     * Same object as context; kept as an Activity so that reload can build its AlertDialog from
     * it.
     */
    private Activity activity;
    private Resources res;
    // external lib
    private ProgressInfo progressInfo;
    /**
     * Used only by getLocalFile to find downloaded copies of files.
     */
    private DownloadDB downloadDB;
    // xml
    private Toolbar toolbar;
    /**
     * Set in getFolderInfo and read by the share action; folderLink falls back to an address built
     * from parentId when the response has no folderLink.
     */
    private String folderInfoName, folderLink;
    private LinearLayout info;
    private TextView textinfo;
    private RecyclerView recyclerView;
    private LinearLayoutManager linear;
    // Adapter
    private FolderListAdapter adapter;
    // option menu
    private Dialog menuDialog;
    /**
     * Stays hidden until the first file page has loaded, when optionMenu makes it visible.
     */
    private FloatingActionButton menuOption;
    // paging
    private int countFiles = 0;
    /**
     * loadmore is true while the folder reports more files than countFiles has counted. onLoading
     * is true from the start of a next-page request until its files arrive or it fails, so the
     * scroll listener never starts a second request while one is running.
     */
    private boolean loadmore = false, onLoading = false;
    /**
     * Offset sent with each next-page request; it grows by 10 after every non-empty page that
     * leaves files still unloaded.
     */
    private int offset = 0;
    // get data
    private String parentId, oauth_token, oauth_token_secret, xclient;
    /**
     * Total file count from the folder info; getFiles compares it with countFiles to decide
     * whether another page exists.
     */
    private int folderInfoNumFiles;
    /**
     * Set in getFolderInfo before getChildFolder's callback reads it, so that callback knows
     * whether to load files after the subfolders.
     */
    private boolean hasFiles = false;
    // mediaPlayer
    private JSONArray videoList, audioList;
    // favorite
    private FavoriteUtils favoriteUtils;

    /**
     * Builds the views and the adapter, then loads data only when the device is online, parentId
     * is non-empty and both oauth token values are non-empty; every other case ends in an error
     * message and no request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_folder);
        // Both fields point to this activity; the anonymous callbacks use them because "this"
        // inside them is the callback object.
        context = this;
        activity = this;
        res = getResources();
        // Source of the stored oauth token and secret, also passed to the adapter.
        SmartPreferences smartPreferences = new SmartPreferences(this);

        // set up xml
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.viewfolder_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // set up var
        GlobalUtils globalUtils = new GlobalUtils(this);
        // custom progress
        progressInfo = new ProgressInfo(this);
        // DB
        downloadDB = new DownloadDB(this);
        // set up xml
        LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        info = (LinearLayout) findViewById(R.id.info);
        textinfo = (TextView) findViewById(R.id.textinfo);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Kept as a field because the scroll listener reads its child count and first visible
        // position.
        linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);

        // DATA
        ArrayList<HashMap<String, String>> listitems = new ArrayList<>();
        // option play
        menuOption = (FloatingActionButton) findViewById(R.id.menuPlay);
        // Both playlists start empty and only grow, as getFiles adds each previewable video or
        // audio file.
        videoList = new JSONArray();
        audioList = new JSONArray();
        // Built once here; showOptionMenu looks up its views and rebinds their listeners after
        // each file page.
        menuDialog = new Dialog(this, R.style.AlertDialogStyle);
        menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menuDialog.setContentView(R.layout.menu_folder);

        // set up adapter
        adapter = new FolderListAdapter(this, listitems, globalUtils, res, smartPreferences);
        // The adapter starts with an empty list; items are added later through insertItem and
        // setFolderInfo.
        recyclerView.setAdapter(adapter);

        // Offline: the no-connection view replaces the list and nothing is requested, so parentId
        // and the tokens stay null.
        if (!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            // Read from a static field of MainActivity, which is null when that activity has not
            // set it; the ad and analytics calls are then skipped.
            GoogleLibs googleLibs = MainActivity.googleLibs;
            if (googleLibs != null) {
                // INIT ADMOB
                googleLibs.admob(adView);
                // ADS REQUEST
                googleLibs.LoadAds();
                // INIT ANALYTIC
                googleLibs.analytics();
                // SHOW INTERSTITIAL
                googleLibs.displayInterstitial();
            }
            // START LOAD DATA

            // get data from intent
            Intent intent = getIntent();
            if (intent != null) {
                parentId = intent.getStringExtra("parentId");
                // A missing or empty parentId means no folder to show, so the error branch below
                // runs instead.
                if (parentId != null && !parentId.isEmpty()) {
                    // get auth
                    oauth_token = smartPreferences.get_oauth_token();
                    oauth_token_secret = smartPreferences.get_oauth_token_secret();
                    //validate key
                    if (oauth_token != null && !oauth_token.isEmpty() && oauth_token_secret != null && !oauth_token_secret.isEmpty()) {
                        // Starts the request chain; the first page of folder info, subfolders and
                        // files all come from this one call.
                        getDataServer();
                        // The paging listener is added only in this branch, so no next-page
                        // request can run without a parentId and tokens.
                        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                super.onScrolled(recyclerView, dx, dy);
                            }

                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                switch (newState) {
                                    case RecyclerView.SCROLL_STATE_IDLE:
                                        // Will be triggered when scroll stop.
                                        int visibleItemCount = linear.getChildCount();
                                        int totalItemCount = linear.getItemCount();
                                        int pastVisibleItems = linear.findFirstVisibleItemPosition();
                                        // Loads more when the last visible row is at or near the
                                        // end: with the first visible position 5, 6 rows visible
                                        // and 12 items in total, 5 + 6 + 1 = 12 >= 12, so a page
                                        // is requested.
                                        if ((pastVisibleItems + visibleItemCount + 1) >= totalItemCount) {
                                            // Both flags must allow it: more files must remain and
                                            // no next-page request may be in flight.
                                            if (loadmore && !onLoading) {
                                                getNextPage();
                                            }
                                        }
                                        break;
                                }
                            }
                        });

                    } else {
                        // ask LOGIN
                        new SmartLogin(this, true);

                        // Both a restart dialog and the error text are shown; the dialog stays
                        // over the message until the user picks an action.
                        reload(res.getString(R.string.general_error, "token null"));
                        setError(res.getString(R.string.general_error, "token null"));
                    }
                } else {
                    // An error text replaces the list; there is no restart dialog on this path.
                    setError(res.getString(R.string.general_error, "parentId Null or empty"));
                }
            } else {
                setError(res.getString(R.string.general_error, "Intent Null"));
            }
        }
    }

    /**
     * Sends a getFolder request with parentId and both tokens to the app server. On success its
     * callback reads seven values, xclient plus a URL and oauth string for each of folder info,
     * child folders and files, and passes them on to getFolderInfo.
     */
    private void getDataServer() {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "getFolder");
            json.put("parentId", parentId);
            json.put("oauth_token", oauth_token);
            json.put("oauth_token_secret", oauth_token_secret);
            SmartConnection smartConnection = new SmartConnection(this, json.toString(), new SmartConnection.SmartResponse() {
                @Override
                public void onConnectionStart() {
                    if (progressInfo != null) {
                        progressInfo.setMsg(res.getString(R.string.getdatafromserver));
                        progressInfo.show();
                    }
                }

                @Override
                public void onConnectionFinish(JSONObject smartContent) {
                    try {
                        if (smartContent != null) {
                            // Starts as true, so a response without an error key is treated as a
                            // failure rather than a success.
                            boolean error = true;
                            if (smartContent.has("error")) {
                                error = smartContent.getBoolean("error");
                            }
                            if (!error) {
                                // All seven keys must be present; if any one is missing the folder
                                // is not loaded and the user gets the error text and restart
                                // dialog.
                                if (smartContent.has("xclient") && smartContent.has("urlfolder") && smartContent.has("oauthfolder") && smartContent.has("urlchildren") && smartContent.has("oauthchildren") && smartContent.has("urlfiles") && smartContent.has("oauthfiles")) {
                                    // Stored in a field because getFolderInfo, getChildFolder and
                                    // getFiles all send it with their API calls.
                                    xclient = smartContent.getString("xclient");
                                    String urlfolder = smartContent.getString("urlfolder");
                                    String oauthfolder = smartContent.getString("oauthfolder");
                                    String urlchildren = smartContent.getString("urlchildren");
                                    String oauthchildren = smartContent.getString("oauthchildren");
                                    String urlfiles = smartContent.getString("urlfiles");
                                    String oauthfiles = smartContent.getString("oauthfiles");

                                    getFolderInfo(urlfolder, oauthfolder, urlchildren, oauthchildren, urlfiles, oauthfiles);
                                } else {
                                    setError(res.getString(R.string.general_error, "getDataServer smartContent data not complete"));
                                    reload(res.getString(R.string.general_error, "getDataServer smartContent data not complete"));
                                }
                            } else {
                                // Used when the server reports an error without a msg key.
                                String msg = "getDataServer Unknow error";
                                if (smartContent.has("msg")) {
                                    msg = smartContent.getString("msg");
                                }
                                setError(res.getString(R.string.general_error, msg));
                                reload(res.getString(R.string.general_error, msg));
                            }
                        } else {
                            setError(res.getString(R.string.general_error, "getDataServer smartContent Null"));
                            reload(res.getString(R.string.general_error, "getDataServer smartContent Null"));
                        }
                    } catch (JSONException e) {
                        setError(res.getString(R.string.general_error, "getDataServer smartContent " + e.getMessage()));
                        reload(res.getString(R.string.general_error, "getDataServer smartContent " + e.getMessage()));
                    }
                }
            });
            smartConnection.execute();
        } catch (JSONException e) {
            reload(res.getString(R.string.general_error, "getDataServer " + e.getMessage()));
            setError(res.getString(R.string.general_error, "getDataServer " + e.getMessage()));
        }
    }

    /**
     * Fetches the folder's own metadata, fills the header through the adapter, records the folder
     * in history and favorites, and starts the subfolder and file requests. Only a folder whose
     * access value is exactly "public" gets past the first check; anything else shows the
     * private-folder message.
     */
    private void getFolderInfo(String urlfolder, String oauthfolder, String urlchildren, String oauthchildren, String urlfiles, String oauthfiles) {
        // get data via 4shared api
        Smart4shared smart4shared = new Smart4shared(this, urlfolder, oauthfolder, xclient, new Smart4shared.ApiResponse() {
            @Override
            public void onApiStart() {
                if (progressInfo != null) {
                    progressInfo.setMsg(res.getString(R.string.viewfolder_featchfolderinfo));
                    progressInfo.show();
                }
            }

            @Override
            public void onApiFinish(JSONObject jsonData) {
                try {
                    if (jsonData != null) {
                        // msg is read only when error is true; with no error key both stay at
                        // their defaults.
                        Boolean error = false;
                        String msg = null;
                        if (jsonData.has("error")) {
                            error = jsonData.getBoolean("error");
                            if (error) {
                                msg = jsonData.getString("msg");
                            }
                        }
                        if (jsonData.has("access")) {
                            String folderInfoAccess = jsonData.getString("access");
                            // StringUtils.equals is null-safe and case-sensitive, so "Public" or
                            // an empty value counts as not public.
                            if (folderInfoAccess != null && StringUtils.equals(folderInfoAccess, "public")) {
                                // infoOwner counts the usable fields, from 0 to 2: one for a
                                // parentId that is non-empty and not the text "null", one for a
                                // non-empty ownerId. For example, parentId "null" with ownerId
                                // "123" gives 1.
                                int infoOwner = 0;
                                // closeDialog stays true only when neither subfolders nor files
                                // were found, since otherwise a later callback still has to
                                // dismiss the progress.
                                boolean closeDialog = true, hasFolders = false;
                                // prepareFavorite becomes the summary saved to history and
                                // favorites, for example "Folder : 2 Files : 15" on one line
                                // followed by a "Last Update : ..." line.
                                String prepareFavorite = "",
                                        folderInfo = "Folder ID : " + parentId + "\n",
                                        folderInfoParentId = null,
                                        folderInfoOwnerId = null;
                                if (jsonData.has("parentId")) {
                                    folderInfoParentId = jsonData.getString("parentId");
                                    // The literal text "null" is treated like a missing parent.
                                    if (folderInfoParentId != null && !folderInfoParentId.isEmpty() && !StringUtils.equals(folderInfoParentId, "null")) {
                                        infoOwner++;
                                    }
                                }
                                if (jsonData.has("ownerId")) {
                                    folderInfoOwnerId = jsonData.getString("ownerId");
                                    if (folderInfoOwnerId != null && !folderInfoOwnerId.isEmpty()) {
                                        infoOwner++;
                                        folderInfo += "Owner ID : " + folderInfoOwnerId + "\n";
                                    }
                                }
                                if (jsonData.has("name")) {
                                    folderInfoName = jsonData.getString("name");
                                }
                                // Falls back to a name built from parentId when the response has
                                // no name or an empty one.
                                if (folderInfoName == null || folderInfoName.isEmpty()) {
                                    folderInfoName = "Folder " + parentId;
                                }
                                toolbar.setTitle(folderInfoName);
                                folderInfo += res.getString(R.string.viewfolder_foldername, folderInfoName);
                                // Used as the text of the share action.
                                if (jsonData.has("folderLink")) {
                                    folderLink = jsonData.getString("folderLink");
                                } else {
                                    folderLink = "http://www.4shared.com/folder/" + parentId + "/folder.html";
                                }
                                if (jsonData.has("description")) {
                                    String folderInfoDescription = jsonData.getString("description");
                                    if (!folderInfoDescription.isEmpty()) {
                                        folderInfo += res.getString(R.string.viewfolder_folderdesc, folderInfoDescription);
                                    }
                                }

                                // A missing numChildren is summarised the same way as zero
                                // subfolders.
                                if (jsonData.has("numChildren")) {
                                    int folderInfoNumChildren = jsonData.getInt("numChildren");
                                    folderInfo += res.getString(R.string.viewfolder_numChildren, String.valueOf(folderInfoNumChildren));
                                    // Any subfolders keep the progress open and start
                                    // getChildFolder, whose callback then decides whether files
                                    // are loaded.
                                    if (folderInfoNumChildren > 0) {
                                        closeDialog = false;
                                        hasFolders = true;
                                        prepareFavorite += "Folder : " + folderInfoNumChildren + " ";
                                        // get child folder
                                        getChildFolder(urlchildren, oauthchildren, urlfiles, oauthfiles);
                                    } else {
                                        prepareFavorite += "Folder : 0 ";
                                    }
                                } else {
                                    prepareFavorite += "Folder : 0 ";
                                }
                                // Read into the field that later paging compares against
                                // countFiles; when the key is missing the field keeps its earlier
                                // value.
                                if (jsonData.has("numFiles")) {
                                    folderInfoNumFiles = jsonData.getInt("numFiles");
                                    folderInfo += res.getString(R.string.viewfolder_numFiles, String.valueOf(folderInfoNumFiles));
                                    if (folderInfoNumFiles > 0) {
                                        closeDialog = false;
                                        hasFiles = true;
                                        prepareFavorite += "Files : " + folderInfoNumFiles + "\n";
                                        // When the folder also has subfolders, files are not
                                        // fetched here. getChildFolder's callback reads the
                                        // hasFiles flag set just above and loads the files after
                                        // the subfolders are inserted, so folders always list
                                        // before files.
                                        if (!hasFolders) {
                                            // get files
                                            getFiles(urlfiles, oauthfiles);
                                        }
                                    } else {
                                        prepareFavorite += "Files : 0\n";
                                    }
                                } else {
                                    prepareFavorite += "Files : 0\n";
                                }

                                // Only this branch adds a date to the header text; without a
                                // modified key the summary says the date is unknown.
                                if (jsonData.has("modified")) {
                                    String folderInfoModified = jsonData.getString("modified");
                                    // The date is read and printed in the device's default time
                                    // zone on the 24-hour clock, so 14:05:00 prints as 14:05:00.
                                    DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
                                    final DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
                                    DateTime datetime = new DateTime(folderInfoModified, timeZone);
                                    String dateoutput = formatter.print(datetime);
                                    folderInfo += res.getString(R.string.viewfolder_folderdate, dateoutput);
                                    prepareFavorite += "Last Update : " + dateoutput + "\n";
                                } else {
                                    prepareFavorite += "Last Update : unknow\n";
                                }

                                // Hands the header text and owner count to the adapter, which
                                // shows the folder info.
                                adapter.setFolderInfo(folderInfoParentId, folderInfoOwnerId, infoOwner, folderInfo);
                                // close progress if not file or folder found
                                if (closeDialog) {
                                    if (progressInfo != null) {
                                        progressInfo.dismiss();
                                    }
                                }
                                // save folder info as history
                                HistoryUtils historyUtils = new HistoryUtils(context);
                                // The same summary is written to history and to favorites under
                                // the folder id.
                                historyUtils.addData(parentId, "folder", folderInfoName, "", prepareFavorite, "");
                                // favoriteUtils is assigned only here, and showOptionMenu
                                // dereferences it, so this must happen before any files callback
                                // reaches optionMenu.
                                favoriteUtils = new FavoriteUtils(context);
                                favoriteUtils.addData(parentId, "folder", folderInfoName, "", prepareFavorite, "");
                                favoriteUtils.isExists();
                            } else {
                                // A folder whose access is anything other than public is shown
                                // only as private, with no restart dialog.
                                setError(res.getString(R.string.viewfolder_isprivate, parentId));
                            }

                        } else {
                            // Without an access key every branch shows the same private-folder
                            // message.
                            if (error && msg != null) {
                                setError(res.getString(R.string.viewfolder_isprivate, parentId));
                            } else {
                                setError(res.getString(R.string.viewfolder_isprivate, parentId));
                            }

                        }
                    } else {
                        // A null response gives both the restart dialog and the error text.
                        reload(res.getString(R.string.general_error, "getFolderInfo jsonData null"));
                        setError(res.getString(R.string.general_error, "getFolderInfo jsonData null"));
                    }
                } catch (JSONException e) {
                    reload(res.getString(R.string.general_error, "folderInfo " + e.getMessage()));
                    setError(res.getString(R.string.general_error, "folderInfo " + e.getMessage()));
                }
            }
        });
        smart4shared.execute();
    }

    /**
     * Fetches the subfolder list, inserts one row per subfolder, then either loads files when
     * hasFiles is true or closes the progress. Each folder entry must carry all seven fields read
     * below; any missing one throws, skips the rest of the list and offers a restart.
     */
    private void getChildFolder(String urlchildren, String oauthchildren, String urlfiles, String oauthfiles) {
        // get data via 4shared api
        Smart4shared smart4shared = new Smart4shared(this, urlchildren, oauthchildren, xclient, new Smart4shared.ApiResponse() {
            @Override
            public void onApiStart() {
                if (progressInfo != null) {
                    progressInfo.setMsg(res.getString(R.string.viewfolder_featchfolderlist));
                    progressInfo.show();
                }
            }

            @Override
            public void onApiFinish(JSONObject jsonData) {
                try {
                    if (jsonData != null) {
                        if (jsonData.has("folders")) {
                            JSONArray data = jsonData.getJSONArray("folders");
                            // An empty list inserts nothing but still goes on to the file step
                            // below.
                            if (data.length() > 0) {
                                HashMap<String, String> map;
                                String access, numChildren, numFiles, id, name, description, modified;
                                JSONObject dtFolder;
                                for (int ic = 0; ic < data.length(); ic++) {
                                    map = new HashMap<>();
                                    dtFolder = data.getJSONObject(ic);
                                    access = dtFolder.getString("access");
                                    numChildren = dtFolder.getString("numChildren");
                                    numFiles = dtFolder.getString("numFiles");
                                    id = dtFolder.getString("id");
                                    name = dtFolder.getString("name");
                                    description = dtFolder.getString("description");
                                    modified = dtFolder.getString("modified");
                                    // The content key marks the row as a folder so the adapter can
                                    // tell it from file rows marked "files".
                                    map.put("content", "folder");
                                    map.put("access", access);
                                    map.put("numChildren", numChildren);
                                    map.put("numFiles", numFiles);
                                    map.put("id", id);
                                    map.put("name", name);
                                    map.put("description", description);
                                    map.put("modified", modified);
                                    // Rows are added one by one, keyed by the folder id.
                                    adapter.insertItem(map, id);
                                }
                            }

                            // get folder file
                            if (hasFiles) {
                                // Files load only after all subfolders are inserted, which keeps
                                // folders above files in the list.
                                getFiles(urlfiles, oauthfiles);
                            } else {
                                // close dialog
                                if (progressInfo != null) {
                                    progressInfo.dismiss();
                                }
                            }
                        } else {
                            // This path and the two below show only the restart dialog; the list
                            // stays visible with whatever it already holds.
                            reload(res.getString(R.string.general_error, "failed getChildFolder, folders not found"));
                        }
                    } else {
                        reload(res.getString(R.string.general_error, "failed getChildFolder, jsonData null"));
                    }
                } catch (JSONException e) {
                    reload(res.getString(R.string.general_error, "failed getChildFolder " + e.getMessage()));
                }
            }
        });
        smart4shared.execute();
    }

    /**
     * Asks the app server for a signed file-list URL for the page at the current offset, then
     * hands it to getFiles. Every failure path dismisses the progress and clears onLoading so that
     * the next scroll can try again.
     */
    private void getNextPage() {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "getFileInFolder");
            json.put("parentId", parentId);
            json.put("offset", offset);
            json.put("oauth_token", oauth_token);
            json.put("oauth_token_secret", oauth_token_secret);
            SmartConnection smartConnection = new SmartConnection(ViewFolder.this, json.toString(), new SmartConnection.SmartResponse() {
                @Override
                public void onConnectionStart() {
                    if (progressInfo != null) {
                        progressInfo.setMsg(res.getString(R.string.getdatafromserver));
                        progressInfo.show();
                    }
                    // Set when the request starts, so the scroll listener ignores idle events
                    // until this page finishes.
                    onLoading = true;
                }

                @Override
                public void onConnectionFinish(JSONObject smartContent) {
                    try {
                        if (smartContent != null) {
                            // Both keys are needed; if either is missing the page is dropped
                            // silently and paging can be retried.
                            if (smartContent.has("apiurl") && smartContent.has("oauth")) {
                                String apiurl = smartContent.getString("apiurl");
                                String oauth = smartContent.getString("oauth");
                                // onLoading stays true here; getFiles clears it when the file list
                                // arrives.
                                getFiles(apiurl, oauth);
                            } else {
                                if (progressInfo != null) {
                                    progressInfo.dismiss();
                                }
                                onLoading = false;
                            }
                        } else {
                            if (progressInfo != null) {
                                progressInfo.dismiss();
                            }
                            onLoading = false;
                        }
                    } catch (JSONException e) {
                        if (progressInfo != null) {
                            progressInfo.dismiss();
                        }
                        onLoading = false;
                    }
                }
            });
            smartConnection.execute();
        } catch (JSONException e) {
        }
    }

    /**
     * Loads one page of files, used both for the first page and for pages from getNextPage. Each
     * file becomes a row, previewable video and audio files are added to the playlists, and
     * afterwards the option menu is refreshed and the paging fields are updated.
     */
    private void getFiles(String urlfiles, String oauthfiles) {
        // get data via 4shared api
        Smart4shared smart4shared = new Smart4shared(this, urlfiles, oauthfiles, xclient, new Smart4shared.ApiResponse() {
            @Override
            public void onApiStart() {
                if (progressInfo != null) {
                    progressInfo.setMsg(res.getString(R.string.viewfolder_featchfilelist));
                    progressInfo.show();
                }
            }

            @Override
            public void onApiFinish(JSONObject jsonData) {
                // Dismissed and reset before parsing, so even a failed parse leaves paging free to
                // run again.
                if (progressInfo != null) {
                    progressInfo.dismiss();
                }
                onLoading = false;
                try {
                    // A response without a files key changes nothing beyond the reset above and
                    // leaves loadmore as it was.
                    if (jsonData != null) {
                        if (jsonData.has("files")) {
                            JSONArray data = jsonData.getJSONArray("files");
                            if (data.length() > 0) {
                                HashMap<String, String> map;
                                String id, name, size, modified, hits, mimeType, thumbnailUrl, previewUrl;
                                JSONObject dtFile;
                                for (int ic = 0; ic < data.length(); ic++) {
                                    // Counts every file received across all pages, for the paging
                                    // check below.
                                    countFiles++;
                                    map = new HashMap<>();
                                    dtFile = data.getJSONObject(ic);
                                    id = dtFile.getString("id");
                                    name = dtFile.getString("name");
                                    size = dtFile.getString("size");
                                    modified = dtFile.getString("modified");
                                    hits = dtFile.getString("downloads");
                                    // An absent mimeType stays empty and the file is then left out
                                    // of both playlists.
                                    mimeType = "";
                                    if (dtFile.has("mimeType")) {
                                        mimeType = dtFile.getString("mimeType");
                                    }
                                    thumbnailUrl = "";
                                    // The isNull check keeps a JSON null from being read as a URL,
                                    // so an absent or null value stays empty.
                                    if (dtFile.has("thumbnailUrl") && !dtFile.isNull("thumbnailUrl")) {
                                        thumbnailUrl = dtFile.getString("thumbnailUrl");
                                    }
                                    // preview url
                                    previewUrl = "";
                                    if (dtFile.has("previewUrl") && !dtFile.isNull("previewUrl")) {
                                        previewUrl = dtFile.getString("previewUrl");
                                    }
                                    // Only files with a video/ or audio/ type prefix, matched
                                    // ignoring case, and a non-empty preview URL go into a
                                    // playlist.
                                    if (!mimeType.isEmpty()) {
                                        if (StringUtils.startsWithIgnoreCase(mimeType, "video/")) {
                                            if (!previewUrl.isEmpty()) {
                                                String sourceFile = previewUrl;
                                                // check if have local file
                                                String localFile = getLocalFile(id);
                                                if (localFile != null) {
                                                    sourceFile = localFile;
                                                }

                                                // store data to mediaplayer
                                                JSONObject rowItem = new JSONObject();
                                                rowItem.put("videoUrl", sourceFile);
                                                rowItem.put("videoTitle", name);
                                                rowItem.put("videoThumb", thumbnailUrl);
                                                // Playlist entries are only added, so the video list
                                                // grows with each page.
                                                videoList.put(rowItem);
                                            }
                                        }
                                        if (StringUtils.startsWithIgnoreCase(mimeType, "audio/")) {
                                            if (!previewUrl.isEmpty()) {
                                                String sourceFile = previewUrl;
                                                // check if have local file
                                                String localFile = getLocalFile(id);
                                                if (localFile != null) {
                                                    sourceFile = localFile;
                                                }

                                                // store data to mediaplayer
                                                JSONObject rowItem = new JSONObject();
                                                rowItem.put("audioUrl", sourceFile);
                                                rowItem.put("audioTitle", name);
                                                rowItem.put("audioThumb", thumbnailUrl);
                                                audioList.put(rowItem);
                                            }
                                        }
                                    }
                                    // Every file gets a row whether or not it is playable.
                                    map.put("content", "files");
                                    map.put("id", id);
                                    map.put("name", name);
                                    map.put("size", size);
                                    map.put("modified", modified);
                                    map.put("mimeType", mimeType);
                                    map.put("thumbnailUrl", thumbnailUrl);
                                    map.put("hits", hits);
                                    adapter.insertItem(map, id);
                                }
                                // init option menu
                                optionMenu();
                                // validate next page
                                if (folderInfoNumFiles > countFiles) {
                                    // More pages remain: with numFiles 25 and 10 files counted so
                                    // far, loadmore becomes true and offset moves from 0 to 10.
                                    loadmore = true;
                                    offset += 10;
                                } else {
                                    // All reported files have arrived, so the scroll listener
                                    // stops requesting pages.
                                    loadmore = false;
                                }
                            } else {
                                // An empty page ends paging even if fewer files than reported have
                                // been counted.
                                loadmore = false;
                            }
                        }
                    } else {
                        // A null response offers a restart; the rows already loaded stay in the
                        // list.
                        reload(res.getString(R.string.general_error, "failed getFiles list, jsonData null "));
                    }
                } catch (JSONException e) {
                    reload(res.getString(R.string.general_error, "failed getFiles list " + e.getMessage()));
                }
            }
        });
        smart4shared.execute();
    }

    /**
     * Returns the path of a downloaded copy of the file only when the download DB knows the id,
     * the file exists at the stored folder and name, and its MD5 matches the stored hash;
     * otherwise returns null and the caller keeps the preview URL.
     */
    @Nullable
    private String getLocalFile(String fileid) {
        // DOWNLOAD DB
        if (downloadDB.check(fileid)) {
            HashMap<String, String> fpath = downloadDB.getFilePathSize(fileid);
            String filename = fpath.get("filename");
            String filepath = fpath.get("filepath");
            String md5 = fpath.get("md5");
            // The stored folder and file name are joined with a slash; the same joined path is
            // what gets returned.
            File file = new File(filepath + "/" + filename);
            if (file.exists()) {
                if (MD5File.checkMD5(md5, file)) {
                    return filepath + "/" + filename;
                }
            }
        }
        return null;
    }

    /**
     * Runs after each file page: it refreshes the menu sections, shows the button and makes each
     * click open or close the menu.
     */
    private void optionMenu() {
        showOptionMenu();
        menuOption.setVisibility(View.VISIBLE);
        // The listener is replaced on each call, so only one toggle is ever bound to the button.
        menuOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (menuDialog.isShowing()) {
                    menuDialog.dismiss();
                } else {
                    menuDialog.show();
                }
            }
        });
    }

    /**
     * Shows the video and audio sections only when their playlists are non-empty, shows the
     * favorite section only when the folder is not saved yet, and binds each section's action.
     */
    private void showOptionMenu() {
        RelativeLayout contentVideo = (RelativeLayout) menuDialog.findViewById(R.id.contentVideo);
        RelativeLayout contentAudio = (RelativeLayout) menuDialog.findViewById(R.id.contentAudio);
        RelativeLayout contentFavorite = (RelativeLayout) menuDialog.findViewById(R.id.contentFavorite);
        RelativeLayout contentShare = (RelativeLayout) menuDialog.findViewById(R.id.contentShare);
        View lineVideo = menuDialog.findViewById(R.id.lineVideo);
        View lineAudio = menuDialog.findViewById(R.id.lineAudio);
        // Sections follow their playlists, so an option gone on the first page shows once a later
        // page fills its playlist.
        if (videoList.length() == 0) {
            contentVideo.setVisibility(View.GONE);
            lineVideo.setVisibility(View.GONE);
        } else {
            contentVideo.setVisibility(View.VISIBLE);
            lineVideo.setVisibility(View.VISIBLE);
        }
        if (audioList.length() == 0) {
            contentAudio.setVisibility(View.GONE);
            lineAudio.setVisibility(View.GONE);
        } else {
            contentAudio.setVisibility(View.VISIBLE);
            lineAudio.setVisibility(View.VISIBLE);
        }
        // Listeners are bound even on hidden sections, which do not receive clicks while gone.
        contentVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuDialog.dismiss();
                playVideo();
            }
        });
        contentAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuDialog.dismiss();
                playAudio();
            }
        });
        // Checked on each refresh, so the option disappears on a later page once the folder has
        // been saved.
        if (!favoriteUtils.isExists()) {
            contentFavorite.setVisibility(View.VISIBLE);
            contentFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (menuDialog.isShowing()) {
                        menuDialog.dismiss();
                    }
                    favoriteUtils.showAdd();
                }
            });
        } else {
            contentFavorite.setVisibility(View.GONE);
        }
        // Shares the folder link as plain text through the system chooser.
        contentShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (menuDialog.isShowing()) {
                    menuDialog.dismiss();
                }
                try {
                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(android.content.Intent.EXTRA_SUBJECT, "Share " + folderInfoName);
                    share.putExtra(android.content.Intent.EXTRA_TEXT, folderLink);
                    startActivity(Intent.createChooser(share, "Share URL!"));
                } catch (Exception e) {
                    Toast.makeText(context, res.getString(R.string.viewfolder_shareerror), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Passes the whole video playlist as a JSON string under "list", with position 0 so playback
     * starts at the first entry.
     */
    private void playVideo() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", videoList);
            Intent intent = new Intent(this, MoviePlayer.class);
            intent.putExtra("playlist", jsonObject.toString());
            intent.putExtra("position", 0);
            startActivity(intent);
            // Applied after startActivity so the player opens with the slide animations.
            overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
        } catch (JSONException e) {
            Toast.makeText(this, res.getString(R.string.general_error, "Video List error " + e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as playVideo but sends the audio playlist to the music player.
     */
    private void playAudio() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", audioList);
            Intent intent = new Intent(this, MusicPlayer.class);
            intent.putExtra("playlist", jsonObject.toString());
            intent.putExtra("position", 0);
            startActivity(intent);
            overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
        } catch (JSONException e) {
            Toast.makeText(this, res.getString(R.string.general_error, "Audio List error " + e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hides the list and shows msg in the info area; it also dismisses the progress, since every
     * error ends the current load.
     */
    private void setError(String msg) {
        if (progressInfo != null) {
            progressInfo.dismiss();
        }
        recyclerView.setVisibility(View.GONE);
        info.setVisibility(View.VISIBLE);
        textinfo.setText(msg);
    }

    /**
     * Shows msg in a dialog with a restart button and a close button; close only dismisses the
     * dialog and leaves the screen as it is.
     */
    private void reload(String msg) {
        if (progressInfo != null) {
            progressInfo.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        builder.setMessage(msg);
        builder.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Finishes and then starts the same intent again, so the folder loads from scratch
                // with fresh fields.
                finish();
                // restart this activity for the same folder
                Intent intent = getIntent();
                // Puts the current parentId back on the reused intent before restarting.
                intent.putExtra("parentId", parentId);
                startActivity(intent);
            }
        });
        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        // A dialog cannot be shown on an activity that is already finishing, so it is skipped
        // then.
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * The toolbar up arrow closes this screen; every other item goes to the parent menu handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Finishes directly rather than using the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Releases the adapter's objects and the progress dialog before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        closeFb();
        // Dismissing here keeps the progress window from outliving the activity.
        if (progressInfo != null) {
            progressInfo.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Calls destroy on every non-null entry of the adapter's list; it does nothing when the
     * adapter was never created.
     */
    private void closeFb() {
        if (adapter != null) {
            ArrayList<Facebook> fbList = adapter.getFbList();
            if (fbList.size() != 0) {
                for (int i = 0; i < fbList.size(); i++) {
                    Facebook facebook = fbList.get(i);
                    if (facebook != null) {
                        facebook.destroy();
                    }
                }
            }
        }
    }
}
