/*
 * Shows the details of one remote file, picked by the "fileid" intent extra, and offers actions on
 * it through a menu opened from a floating button. onCreate checks connectivity and the stored
 * OAuth token pair. getDataServer then asks the app's server for endpoint URLs and credentials,
 * and getFileInfo uses them to fetch the file metadata, fill the views, record history and
 * favorite entries and wire the menu in dialogMenu. The thumbnail (setThumb, getThumb) and the QR
 * bitmap (getQRCode) load through their own callbacks, which write shared fields. The download,
 * play and share actions consult DownloadDB and MD5 checks through filePath, fileExist and
 * checkBeforeShare, and each loading failure ends in setError, most of them also in reload's
 * dialog.
 */
package com.brinotra.forshared.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdSize;
import com.brinotra.forshared.R;
import com.brinotra.forshared.db.DownloadDB;
import com.brinotra.forshared.dm.DownloadService;
import com.brinotra.forshared.fragment.QrCode;
import com.brinotra.forshared.utils.Facebook;
import com.brinotra.forshared.utils.FavoriteUtils;
import com.brinotra.forshared.utils.GlobalUtils;
import com.brinotra.forshared.utils.GoogleLibs;
import com.brinotra.forshared.utils.HistoryUtils;
import com.brinotra.forshared.utils.ImageResize;
import com.brinotra.forshared.utils.MD5File;
import com.brinotra.forshared.utils.ProgressInfo;
import com.brinotra.forshared.utils.Smart4shared;
import com.brinotra.forshared.utils.SmartBitmap;
import com.brinotra.forshared.utils.SmartConnection;
import com.brinotra.forshared.utils.SmartIcon;
import com.brinotra.forshared.utils.SmartLogin;
import com.brinotra.forshared.utils.SmartPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.http.util.TextUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose fields hold both view references and the metadata parsed from the file response.
 * getFileInfo fills the data fields and the menu click handlers read them afterwards, so those
 * handlers only see complete values once getFileInfo has succeeded and called dialogMenu.
 */
public class ViewFiles extends Menu {
    /**
     * context and activity both point at this activity; inside anonymous listeners a bare this
     * would refer to the listener, so these fields are used there instead.
     */
    private Context context;
    private Activity activity;
    /**
     * Shared progress dialog: the server, metadata and thumbnail stages each update its message
     * and show it, and getThumb's callback, setError, reload and onDestroy dismiss it.
     */
    private ProgressInfo progressInfo;

    private Toolbar toolbar;
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appbarLayout;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private ImageView thumbPicture;
    private LinearLayout info;
    private TextView textinfo;
    private NestedScrollView nestedScroll;

    private ImageView imageIcon;
    private TextView fileTitle;
    private LinearLayout fbsmall;
    private LinearLayout layoutOwner;
    private Button ownerInfo;
    private Button parentIdInfo;

    private TextView fileinfo;
    private Dialog menuDialog;
    private FloatingActionButton menuOption;

    private LinearLayout layoutinfoexif;
    private TextView exifTitle;
    private TextView exifContent;
    private LinearLayout fblarge;

    private Facebook facebook;
    /**
     * Key of the whole screen: sent in the server request and used as the DownloadDB record id and
     * the history and favorite id; it is also put back into the intent when the page is reloaded.
     */
    private String fileid;
    private GlobalUtils globalUtils;
    private SmartPreferences smartPreferences;
    /**
     * Both tokens are read from SmartPreferences in onCreate, and both must be non-empty before
     * getDataServer runs; otherwise a login is started instead.
     */
    private String oauth_token;
    private String oauth_token_secret;

    private DownloadDB downloadDB;
    private FavoriteUtils favoriteUtils;
    /**
     * savePath is where fileExist looks for an already downloaded copy; tmpPath is the public
     * Downloads directory, which downloadStop uses instead of the record's path when copyFile is
     * set.
     */
    private String savePath;
    private String tmpPath;
    private boolean copyFile;

    /**
     * Stays null until getQRCode's callback receives a bitmap; while it is null the QR menu item
     * only shows an error toast.
     */
    private Bitmap bitmapQRCode;

    private String dataDate;
    private String dataName;
    /**
     * Starts as an empty string rather than null because getFileInfo calls isEmpty() on it to pick
     * the banner size and passes it to the history, favorite, player and download calls even when
     * the response had no thumbnail.
     */
    private String dataThumbnailUrl = "";
    private String dataPreviewUrl;
    private String dataDownloadUrl;
    private String dataMimeType;
    private int dataDownloads;
    private String dataIcon;
    private String dataDesc;
    private long dataSize;
    /**
     * Starts empty and is replaced only when the response has a non-null "md5"; every local-file
     * check compares against this value.
     */
    private String dataMd5 = "";
    /**
     * File name with characters unsafe for the file system replaced; it is used as the download
     * file name and by fileExist, so a downloaded file is found again only if this derivation
     * stays the same.
     */
    private String legalName;
    /**
     * dataExif and dataID3 stay null unless the response carried those objects; together with an
     * empty thumbnail URL they decide whether the large or the small banner is shown.
     */
    private JSONObject dataExif;
    private JSONObject dataID3;
    private String dataOwnerId;
    private String dataParentId;

    private Resources res;
    private RelativeLayout fileContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_files);

        // Aliases set first, because listeners created later in this method and in the callbacks
        // rely on them.
        this.context = this;
        this.activity = this;
        res = getResources();
        globalUtils = new GlobalUtils(this);
        downloadDB = new DownloadDB(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.viewfile_title));
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        progressInfo = new ProgressInfo(this);
        smartPreferences = new SmartPreferences(this);
        favoriteUtils = new FavoriteUtils(this);
        // Publishes this instance in a static field of MainActivity; onDestroy clears it.
        MainActivity.viewFiles = this;

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        appbarLayout = (AppBarLayout) findViewById(R.id.appbarLayout);
        // Collapsed without animation so the thumbnail area stays hidden until getThumb has a
        // bitmap and expands it.
        appbarLayout.setExpanded(false, false);

        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        // Title in the collapsing area stays off until getThumb shows a bitmap and sets it to the
        // file name.
        collapsingToolbarLayout.setTitleEnabled(false);
        thumbPicture = (ImageView) findViewById(R.id.thumbPicture);

        final LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        info = (LinearLayout) findViewById(R.id.info);
        textinfo = (TextView) findViewById(R.id.textinfo);

        nestedScroll = (NestedScrollView) findViewById(R.id.nestedScroll);
        nestedScroll.setNestedScrollingEnabled(true);

        imageIcon = (ImageView) findViewById(R.id.imageIcon);
        fileTitle = (TextView) findViewById(R.id.title);
        fbsmall = (LinearLayout) findViewById(R.id.fbsmall);

        layoutOwner = (LinearLayout) findViewById(R.id.layoutOwner);
        ownerInfo = (Button) findViewById(R.id.ownerInfo);
        parentIdInfo = (Button) findViewById(R.id.parentIdInfo);

        fileinfo = (TextView) findViewById(R.id.fileinfo);
        layoutinfoexif = (LinearLayout) findViewById(R.id.layoutinfoexif);

        exifTitle = (TextView) findViewById(R.id.exifTitle);
        exifContent = (TextView) findViewById(R.id.exifContent);
        fblarge = (LinearLayout) findViewById(R.id.fblarge);
        menuOption = (FloatingActionButton) findViewById(R.id.menuOption);
        fileContent = (RelativeLayout) findViewById(R.id.fileContent);

        final LinearLayout adView = (LinearLayout) findViewById(R.id.adView);

        facebook = new Facebook(this);

        // The menu dialog is built once here, but its rows get listeners and visibility only in
        // dialogMenu, so until a load succeeds the button opens a menu whose items do nothing.
        menuDialog = new Dialog(this, R.style.AlertDialogStyle);
        menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menuDialog.setContentView(R.layout.menu_file);

        // Toggle: a tap while the dialog is showing closes it, otherwise it opens.
        menuOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuDialog.isShowing()) {
                    menuDialog.dismiss();
                } else {
                    menuDialog.show();
                }
            }
        });

        // Preferences are read once at creation; a change made while this screen is open is not
        // seen until it is recreated.
        savePath = smartPreferences.getSavePath();
        copyFile = smartPreferences.getCopyFile();
        tmpPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        // Offline, only the no-connection panel is shown and no request is made, so every data
        // field keeps its initial value.
        if (!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.GONE);
        } else {
            //LOADING ADS
            final GoogleLibs googleLibs = MainActivity.googleLibs;
            // Ads, analytics and the interstitial run only when MainActivity has already set its
            // static googleLibs.
            if (googleLibs != null) {
                googleLibs.admob(adView);
                googleLibs.LoadAds();
                googleLibs.analytics();
                googleLibs.displayInterstitial();
            }

            //CHECK INTENT
            final Intent intent = this.getIntent();
            if (intent != null) {
                fileid = intent.getStringExtra("fileid");
                // A missing or empty extra only shows the error panel; unlike the later failures
                // it offers no reload dialog.
                if (fileid == null || fileid.isEmpty()) {
                    setError("fileid null");
                } else {
                    oauth_token = smartPreferences.get_oauth_token();
                    oauth_token_secret = smartPreferences.get_oauth_token_secret();

                    // Both tokens are required; without them the error panel, the reload dialog
                    // and a SmartLogin are all started.
                    if (oauth_token != null && !oauth_token.isEmpty() &&
                            oauth_token_secret != null && !oauth_token_secret.isEmpty()) {
                        getDataServer();
                    } else {
                        setError("token null");
                        reload("token null", false);
                        new SmartLogin(this, true);
                    }
                }
            } else {
                setError("intent null");
            }
        }
    }

    /**
     * Builds a JSON request holding the action name, fileid and both tokens, and hands its
     * serialized form to SmartConnection. The callback passes on the six values getFileInfo needs
     * only when the reply has "error" set to false and all six keys present and non-empty; each
     * other outcome goes through setError and reload with a message naming the stage.
     */
    private void getDataServer() {
        try {
            final JSONObject json = new JSONObject();
            json.put("action", "viewFiles");
            json.put("fileid", fileid);
            json.put("oauth_token", oauth_token);
            json.put("oauth_token_secret", oauth_token_secret);
            final SmartConnection smartConnection = new SmartConnection(this, json.toString(), new SmartConnection.SmartResponse() {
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
                            // Defaults to true, so a reply without an "error" key counts as a
                            // failure; only an explicit false lets the data through.
                            boolean error = true;
                            if (smartContent.has("error"))
                                error = smartContent.getBoolean("error");

                            if (!error) {
                                // Presence of all six keys is checked first, since org.json's
                                // getString throws JSONException for an absent key.
                                if (smartContent.has("xclient") && smartContent.has("url") &&
                                        smartContent.has("oauth") && smartContent.has("url_thumb") &&
                                        smartContent.has("oauth_thumb") && smartContent.has("url_qrcode")) {
                                    final String xclient = smartContent.getString("xclient");
                                    final String url = smartContent.getString("url");
                                    final String oauth = smartContent.getString("oauth");
                                    final String url_thumb = smartContent.getString("url_thumb");
                                    final String oauth_thumb = smartContent.getString("oauth_thumb");
                                    final String url_qrcode = smartContent.getString("url_qrcode");

                                    // Present but empty values are rejected too; any one of the
                                    // six being empty stops the chain here.
                                    if (xclient == null || xclient.isEmpty() || url == null || url.isEmpty() ||
                                            oauth == null || oauth.isEmpty() || url_thumb == null ||
                                            url_thumb.isEmpty() || oauth_thumb == null || oauth_thumb.isEmpty() ||
                                            url_qrcode == null || url_qrcode.isEmpty()) {
                                        setError("smartContent data null or empty");
                                        reload("smartContent data null or empty", false);
                                    } else {
                                        getFileInfo(xclient, url, oauth, url_thumb, oauth_thumb, url_qrcode);
                                    }
                                } else {
                                    setError("smartContent data not complete");
                                    reload("smartContent data not complete", false);
                                }
                            } else {
                                // The server's "msg" replaces the generic text when the reply
                                // carries one.
                                String msg = "getDataServer Unknow error";
                                if (smartContent.has("msg"))
                                    msg = smartContent.getString("msg");

                                setError(msg);
                                reload(msg, false);
                            }
                        } else {
                            setError("smartContent null");
                            reload("smartContent null", false);
                        }
                    } catch (JSONException e) {
                        setError("getDataServer " + e.getMessage());
                        reload("getDataServer " + e.getMessage(), false);
                    }
                }
            });
            smartConnection.execute();
        } catch (JSONException e) {
            setError("getDataServer " + e.getMessage());
            reload("getDataServer " + e.getMessage(), false);
        }
    }

    /**
     * Calls Smart4shared with url, oauth and xclient from the server reply. On success it fills
     * the title, info text, owner and folder buttons, EXIF or ID3 panel and icon, starts the
     * thumbnail and QR loads, writes history and favorite data and finally wires the menu.
     * Failures start a SmartLogin and offer reload with the extra button that opens the file's web
     * page.
     */
    private void getFileInfo(final String xclient, final String url, final String oauth, final String url_thumb,
                             final String oauth_thumb, final String url_qrcode) {
        final Smart4shared smart4shared = new Smart4shared(this, url, oauth, xclient, new Smart4shared.ApiResponse() {
            public void onApiStart() {
                if (progressInfo != null) {
                    progressInfo.setMsg(res.getString(R.string.getdatafrom4shared));
                    progressInfo.show();
                }
            }

            public void onApiFinish(JSONObject jsonData) {
                try {
                    if (jsonData != null) {
                        // A reply that carries either "error" or "redirectUrl" is treated as a
                        // failure; only plain metadata is accepted here.
                        if (!jsonData.has("error") && !jsonData.has("redirectUrl")) {
                            fileContent.setVisibility(View.VISIBLE);
                            menuOption.setVisibility(View.VISIBLE);
                            // Counts how many of the owner and folder buttons stay visible, then
                            // serves as the row's weight sum: 2 when both ids exist, 1 for one,
                            // and 0 hides the row.
                            int dataOwnerInfo = 0;
                            String historyInfo = "";
                            String infofile = "";

                            // "name", "modified" and "size" are read with getString or getLong
                            // without a has() check, so a reply missing any of them lands in the
                            // JSONException branch.
                            dataName = jsonData.getString("name");
                            dataName = dataName.replace("'", "");
                            // The extension is taken before any truncation so it can be appended
                            // again after cutting the name.
                            final String dataExt = FilenameUtils.getExtension(dataName);
                            // Each of | ? * < " : > + [ ] / and the apostrophe becomes an
                            // underscore; for example "a:b?.mp3" becomes "a_b_.mp3".
                            legalName = dataName.replaceAll("[|?*<\":>+\\[\\]/']", "_");
                            // Names longer than 100 characters are cut to 100 and the extension is
                            // re-appended, so a 120-character name ending in ".mp3" becomes its
                            // first 100 characters plus ".mp3", 104 in all.
                            if (legalName.length() > 100) {
                                if (dataExt == null || dataExt.isEmpty())
                                    legalName = legalName.substring(0, 100);
                                else
                                    legalName = legalName.substring(0, 100) + "." + dataExt;
                            }
                            toolbar.setTitle(dataName);
                            fileTitle.setText(dataName);

                            if (jsonData.has("description") && !jsonData.isNull("description")) {
                                dataDesc = jsonData.getString("description");
                                infofile = infofile + dataDesc + "\n";
                            }

                            infofile = infofile + "File ID : " + fileid + "\n";

                            // Joda parses the "modified" string as an ISO-8601 value in the
                            // device's default zone and prints it as day-month-year with a 24-hour
                            // time.
                            dataDate = jsonData.getString("modified");
                            DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
                            DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
                            DateTime datetime = new DateTime(dataDate, timeZone);
                            String dateoutput = formatter.print(datetime);
                            infofile = infofile + "Date : " + dateoutput + "\n";

                            dataSize = jsonData.getLong("size");
                            String filesize = globalUtils.readableFileSize(dataSize);
                            infofile = infofile + "Size : " + filesize + "\n";

                            // The listener reads the field dataOwnerId when tapped, so it opens
                            // ViewUsers with the owner id parsed here.
                            if (jsonData.has("ownerId") && !jsonData.isNull("ownerId")) {
                                dataOwnerId = jsonData.getString("ownerId");
                                dataOwnerInfo++;
                                ownerInfo.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent intent = new Intent(context, ViewUsers.class);
                                        intent.putExtra("ownerId", dataOwnerId);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                                    }
                                });
                            } else {
                                ownerInfo.setVisibility(View.GONE);
                            }

                            // Same pattern as the owner button: the folder button opens ViewFolder
                            // with the parent id, or is hidden when the response has none.
                            if (jsonData.has("parentId") && !jsonData.isNull("parentId")) {
                                dataParentId = jsonData.getString("parentId");
                                dataOwnerInfo++;
                                parentIdInfo.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent intent = new Intent(context, ViewFolder.class);
                                        intent.putExtra("parentId", dataParentId);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                                    }
                                });
                            } else {
                                parentIdInfo.setVisibility(View.GONE);
                            }

                            if (dataOwnerInfo == 0)
                                layoutOwner.setVisibility(View.GONE);
                            else
                                layoutOwner.setWeightSum(dataOwnerInfo);


                            // With a thumbnail, the HD preference decides between asking for an HD
                            // redirect first (setThumb) or loading the plain URL (getThumb).
                            // Without one, the progress dialog is dismissed and rateDialog is
                            // called here, because otherwise getThumb's callback does both.
                            if (jsonData.has("thumbnailUrl") && !jsonData.isNull("thumbnailUrl")) {
                                dataThumbnailUrl = jsonData.getString("thumbnailUrl");

                                if (smartPreferences.getHDThumb()) {
                                    setThumb(url_thumb, oauth_thumb, xclient);
                                } else {
                                    getThumb(dataThumbnailUrl);
                                }
                            } else {
                                if (progressInfo != null) progressInfo.dismiss();
                                rateDialog();
                            }

                            if (jsonData.has("previewUrl") && !jsonData.isNull("previewUrl"))
                                dataPreviewUrl = jsonData.getString("previewUrl");

                            if (jsonData.has("downloadUrl") && !jsonData.isNull("downloadUrl"))
                                dataDownloadUrl = jsonData.getString("downloadUrl");

                            // SmartIcon maps name and type to a drawable name, which is looked up
                            // by name; a lookup result of 0 means no such drawable, and the image
                            // keeps its layout default.
                            if (jsonData.has("mimeType") && !jsonData.isNull("mimeType")) {
                                dataMimeType = jsonData.getString("mimeType");
                                historyInfo = historyInfo + "File type : " + dataMimeType + "\n";
                                infofile = infofile + "File Type : " + dataMimeType + "\n";

                                SmartIcon smartIcon = new SmartIcon(context, dataName, dataMimeType, true);
                                dataIcon = smartIcon.getIcon();
                                int resID = getResources().getIdentifier(dataIcon, "drawable", getPackageName());
                                if (resID != 0)
                                    imageIcon.setImageResource(resID);
                            } else {
                                // Without a type, history records octet-stream while dataMimeType
                                // becomes "text/plain" and the icon "file_unknown"; dialogMenu,
                                // the play handler and the share handlers branch on these values.
                                historyInfo = historyInfo + "File type : application/octet-stream\n";
                                dataMimeType = "text/plain";
                                dataIcon = "file_unknown";
                            }

                            if (jsonData.has("downloads") && !jsonData.isNull("downloads")) {
                                dataDownloads = jsonData.getInt("downloads");
                                infofile = infofile + "Hist : " + dataDownloads + "\n";
                            }

                            if (jsonData.has("md5") && !jsonData.isNull("md5")) {
                                dataMd5 = jsonData.getString("md5");
                                infofile = infofile + "Md5 : " + dataMd5 + "\n";
                            }


                            // EXIF entries are listed only when their value is not empty, "null"
                            // or "false"; keys are capitalized by WordUtils, so "model" shows as
                            // "Model".
                            if (jsonData.has("exif") && !jsonData.isNull("exif")) {
                                dataExif = jsonData.getJSONObject("exif");
                                layoutinfoexif.setVisibility(View.VISIBLE);
                                String exifinfo = "";

                                exifTitle.setText("Image Exif Info");

                                for (Iterator<?> keys = dataExif.keys(); keys.hasNext(); ) {
                                    final String currentDynamicKey = (String) keys.next();
                                    final String currentDynamicValue = dataExif.getString(currentDynamicKey);
                                    if (currentDynamicValue.length() != 0 && !"null".equals(currentDynamicValue) && !"false".equals(currentDynamicValue)) {
                                        final String currentKey = WordUtils.capitalize(currentDynamicKey);
                                        exifinfo = exifinfo + currentKey + " : " + currentDynamicValue + "\n";
                                    }
                                }
                                exifContent.setText(exifinfo);
                            }

                            // ID3 tags use the same panel and title view; when both objects are
                            // present this block runs second, so the ID3 text replaces the EXIF
                            // text.
                            if (jsonData.has("id3") && !jsonData.isNull("id3")) {
                                dataID3 = jsonData.getJSONObject("id3");
                                layoutinfoexif.setVisibility(View.VISIBLE);
                                String exifinfo = "";

                                exifTitle.setText("ID3 Tag Info");

                                for (Iterator<?> keys = dataID3.keys(); keys.hasNext(); ) {
                                    final String currentDynamicKey = (String) keys.next();
                                    final String currentDynamicValue = dataID3.getString(currentDynamicKey);
                                    String currentValue = currentDynamicValue;

                                    if (currentDynamicValue.length() != 0) {
                                        String currentKey = WordUtils.capitalize(currentDynamicKey);
                                        // Value adjustments per key: "128" under bitrate becomes
                                        // "128 kbps", a year shorter than four characters is
                                        // blanked, samplerate is relabelled, and length in seconds
                                        // is converted by globalUtils.
                                        if ("bitrate".equals(currentDynamicKey))
                                            currentValue = currentValue + " kbps";

                                        if ("year".equals(currentDynamicKey) && currentValue.length() < 4)
                                            currentValue = "";

                                        if ("samplerate".equals(currentDynamicKey))
                                            currentKey = "Sample Rate";

                                        if ("length".equals(currentDynamicKey)) {
                                            currentValue = globalUtils.ConvertSecondToHHMMString(Integer.parseInt(currentValue));
                                        }

                                        // Entries blanked above, such as a short year, are skipped
                                        // instead of printing an empty value.
                                        if (!TextUtils.isEmpty(currentValue))
                                            exifinfo = exifinfo + currentKey + " : " + currentValue + "\n";
                                    }
                                }
                                exifContent.setText(exifinfo);
                            }

                            fileinfo.setText(infofile);

                            // The large rectangle banner is used only when the response had no
                            // thumbnail, EXIF or ID3 data; any of those selects the small banner.
                            if (dataThumbnailUrl.isEmpty() && dataExif == null && dataID3 == null) {
                                fbLarge();
                            } else {
                                fbSmall();
                            }

                            // getDataServer already rejected an empty url_qrcode, so on this path
                            // the QR load always starts.
                            if (url_qrcode != null && !url_qrcode.isEmpty()) {
                                getQRCode(url_qrcode);
                            }

                            // The history entry records type and size; the favorite data gets size
                            // and type as well, so both lists can show the file without another
                            // request.
                            historyInfo = historyInfo + "Size : " + globalUtils.readableFileSize(dataSize);
                            final HistoryUtils historyUtils = new HistoryUtils(context);
                            historyUtils.addData(fileid, "file", dataName, dataThumbnailUrl, historyInfo, dataIcon);

                            String favoriteInfo = "Size : " + globalUtils.readableFileSize(dataSize) + "\nFile Type : " + dataMimeType;
                            favoriteUtils.addData(fileid, "file", dataName, dataThumbnailUrl, favoriteInfo, dataIcon);

                            // The menu is wired last so its handlers see every data field filled
                            // in by this method.
                            dialogMenu();
                        } else {
                            // Any failure here starts a SmartLogin and passes true to reload,
                            // which adds the button that opens the file's web page.
                            new SmartLogin(context, true);

                            String msg = "getFileInfo unknow error";
                            if (jsonData.has("msg"))
                                msg = jsonData.getString("msg");

                            reload(msg, true);
                            setError(msg);
                        }
                    } else {
                        new SmartLogin(context, true);

                        reload("getFileInfo jsonData null", true);
                        setError("getFileInfo jsonData null");
                    }
                } catch (JSONException e) {
                    new SmartLogin(context, true);

                    reload("getFileInfo " + e.getMessage(), true);
                    setError("getFileInfo " + e.getMessage());
                }
            }
        });

        smart4shared.execute();
    }

    /**
     * Decides which menu rows are visible from the preview URL, MIME type and icon name, then
     * attaches one listener per row. The handlers read the data fields at tap time, and the share
     * rows all depend on checkBeforeShare returning a verified local file.
     */
    private void dialogMenu() {
        RelativeLayout contentDownload = (RelativeLayout) menuDialog.findViewById(R.id.contentDownload);
        RelativeLayout contentPlay = (RelativeLayout) menuDialog.findViewById(R.id.contentPlay);
        RelativeLayout contentQr = (RelativeLayout) menuDialog.findViewById(R.id.contentQr);
        RelativeLayout contentFavorite = (RelativeLayout) menuDialog.findViewById(R.id.contentFavorite);
        RelativeLayout contentFb = (RelativeLayout) menuDialog.findViewById(R.id.contentFb);
        RelativeLayout contentMessenger = (RelativeLayout) menuDialog.findViewById(R.id.contentMessenger);
        RelativeLayout contentInstagram = (RelativeLayout) menuDialog.findViewById(R.id.contentInstagram);
        RelativeLayout contentYt = (RelativeLayout) menuDialog.findViewById(R.id.contentYt);
        RelativeLayout contentDrive = (RelativeLayout) menuDialog.findViewById(R.id.contentDrive);
        RelativeLayout contentDropbox = (RelativeLayout) menuDialog.findViewById(R.id.contentDropbox);
        RelativeLayout contentShare = (RelativeLayout) menuDialog.findViewById(R.id.contentShare);
        View linePlay = menuDialog.findViewById(R.id.linePlay);
        View lineFavorite = menuDialog.findViewById(R.id.lineFavorite);
        View lineFb = menuDialog.findViewById(R.id.lineFb);
        View lineInstagram = menuDialog.findViewById(R.id.lineInstagram);
        View lineYt = menuDialog.findViewById(R.id.lineYt);

        Boolean isVideo = false;
        Boolean isImage = false;
        Boolean isMusic = false;

        // Video and music need a preview URL because playing may stream it; image does not. A
        // "video/mp4" file without previewUrl gets isVideo false, so its video upload and Play
        // rows are hidden.
        if (dataPreviewUrl != null && !dataPreviewUrl.isEmpty()) {
            if (StringUtils.startsWithIgnoreCase(dataMimeType, "video/") || StringUtils.equals(dataIcon, "file_video"))
                isVideo = true;

            if (StringUtils.startsWithIgnoreCase(dataMimeType, "audio/") || StringUtils.equals(dataIcon, "file_audio"))
                isMusic = true;
        }

        // A type or icon match is enough for each flag, so a generic MIME type with an image icon
        // still counts as an image.
        if (StringUtils.startsWithIgnoreCase(dataMimeType, "image/") || StringUtils.equals(dataIcon, "file_image"))
            isImage = true;

        // Visibility rules: the video upload row only for video, the two photo or video share rows
        // for video or image, and Play for video or music.
        if (!isVideo) {
            contentYt.setVisibility(View.GONE);
            lineYt.setVisibility(View.GONE);
        }

        if (!isVideo && !isImage) {
            contentFb.setVisibility(View.GONE);
            lineFb.setVisibility(View.GONE);

            contentInstagram.setVisibility(View.GONE);
            lineInstagram.setVisibility(View.GONE);
        }

        if (!isVideo && !isMusic) {
            contentPlay.setVisibility(View.GONE);
            linePlay.setVisibility(View.GONE);
        }

        // Already a favorite: the add row and its divider are hidden for this opening of the menu.
        if (favoriteUtils.isExists()) {
            contentFavorite.setVisibility(View.GONE);
            lineFavorite.setVisibility(View.GONE);
        }

        // Final copies so the anonymous listeners can capture the flags.
        final Boolean finalIsVideo = isVideo;
        final Boolean finalIsImage = isImage;
        final Boolean finalIsMusic = isMusic;

        // A new QrCode fragment is made on each tap, so isAdded() is false and the dialog is
        // dismissed before the fragment is shown; the error toast appears in practice only while
        // the bitmap has not arrived.
        contentQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bitmapQRCode != null) {
                    final QrCode qrCode = new QrCode();
                    qrCode.setBitmap(bitmapQRCode);
                    if (qrCode != null && !qrCode.isAdded()) {
                        if (menuDialog != null) {
                            if (menuDialog.isShowing()) menuDialog.dismiss();
                        }
                        qrCode.show(getFragmentManager(), "QR Code");
                    } else {
                        Toast.makeText(context, res.getString(R.string.viewfile_qrerror), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, res.getString(R.string.viewfile_qrerror), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Re-checks isExists() at tap time and only then opens the add dialog; an existing
        // favorite gives a toast naming the file.
        contentFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!favoriteUtils.isExists()) {
                    if (menuDialog != null) {
                        if (menuDialog.isShowing()) menuDialog.dismiss();
                    }
                    favoriteUtils.showAdd();
                } else {
                    Toast.makeText(context, res.getString(R.string.viewfile_favoriteexists, dataName), Toast.LENGTH_LONG).show();
                }
            }
        });

        contentPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuDialog != null) {
                    if (menuDialog.isShowing()) menuDialog.dismiss();
                }

                final String filePath = filePath();
                String playPath;
                if (filePath != null) {
                    playPath = filePath;
                } else {
                    playPath = dataPreviewUrl;
                }

                if (StringUtils.startsWithIgnoreCase(dataMimeType, "video")) {
                    final Intent intent = new Intent(context, MoviePlayer.class);
                    intent.putExtra("videoUrl", playPath);
                    intent.putExtra("videoTitle", dataName);
                    intent.putExtra("videoThumb", dataThumbnailUrl);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                } else if (StringUtils.startsWithIgnoreCase(dataMimeType, "audio")) {
                    final Intent intent = new Intent(context, MusicPlayer.class);
                    intent.putExtra("audioUrl", playPath);
                    intent.putExtra("audioTitle", dataName);
                    intent.putExtra("audioThumb", dataThumbnailUrl);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                } else {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri data;
                    if (!StringUtils.equals(dataIcon, "file_unknown")) {
                        final File file = new File(playPath);
                        data = Uri.fromFile(file);
                        String[] strings = dataMimeType.split("/");
                        intent.setDataAndType(data, strings[0] + "/*");
                    } else {
                        data = Uri.fromFile(new File(playPath));
                        intent.setData(data);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, res.getString(R.string.noapphandle, dataName), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Needs both the download URL and legalName; without them only a toast is shown and the
        // menu stays open.
        contentDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dataDownloadUrl == null || legalName == null) {
                    Toast.makeText(context, res.getString(R.string.viewfile_downloadurlnull), Toast.LENGTH_LONG).show();
                } else {
                    if (menuDialog != null) {
                        if (menuDialog.isShowing()) menuDialog.dismiss();
                    }

                    Boolean dwlFinish = false;
                    Boolean fileFinish = false;

                    // There are three cases. A DB record with a verified file, or one still
                    // downloading, means nothing is re-added. Any other record whose file is
                    // missing or fails the MD5 check is removed and then added again. With no
                    // record, a file already at savePath/legalName with a matching MD5 is
                    // registered without downloading.
                    if (downloadDB.check(fileid)) {
                        final String filePath = filePath();
                        if (filePath == null && !StringUtils.equals(downloadDB.getState(fileid), "DOWNLOADING")) {
                            downloadDB.removeDownload(fileid);
                        } else {
                            dwlFinish = true;
                        }
                    } else {
                        if (fileExist()) {
                            fileFinish = true;
                        }
                    }
                    // When a record is added again and fileExist found a matching copy, the record
                    // is marked FINISHED and the service gets DOWNLOAD_UPDATE instead of
                    // DOWNLOAD_START.
                    if (!dwlFinish) {
                        downloadDB.add(fileid, dataDownloadUrl, legalName,
                                dataThumbnailUrl, dataSize, dataIcon, savePath, dataMimeType, dataMd5);
                        if (fileFinish) {
                            downloadDB.updateState("FINISHED", fileid);
                            final Intent intent = new Intent(context, DownloadService.class);
                            intent.setAction(DownloadService.DOWNLOAD_UPDATE);
                            intent.putExtra("fileid", fileid);
                            startService(intent);
                        } else {
                            final Intent intent = new Intent(context, DownloadService.class);
                            intent.setAction(DownloadService.DOWNLOAD_START);
                            intent.putExtra("fileid", fileid);
                            startService(intent);
                        }
                    } else {
                        // A kept record in any state other than FINISHED or DOWNLOADING gets the
                        // download URL from this load stored on it.
                        final String state = downloadDB.getState(fileid);
                        if (!StringUtils.equals(state, "FINISHED") && !StringUtils.equals(state, "DOWNLOADING"))
                            downloadDB.updateUrl(fileid, dataDownloadUrl);
                    }

                    // The progress dialog for this file opens in every branch, after the menu has
                    // been dismissed.
                    final DownloadProgress downloadProgress = new DownloadProgress(context, fileid);
                    if (downloadProgress != null) {
                        if (!downloadProgress.isShowing()) {
                            downloadProgress.show();
                        }
                    }
                }
            }
        });

        // Shares to an explicit share component of the package named in the call, only for video
        // or image and only after checkBeforeShare confirmed a finished, MD5-matching file. From
        // Android N a content Uri from the app's FileProvider authority is used, because handing a
        // file Uri to another app throws FileUriExposedException there; older versions pass the
        // raw file Uri. An absent package opens globalUtils.dialogInstall.
        contentFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalIsVideo || finalIsImage) {
                    final String fileShare = checkBeforeShare();
                    if (fileShare != null) {
                        menuDialog.dismiss();
                        if (globalUtils.isPackageInstalled("com.facebook.katana")) {
                            try {
                                final Intent fb = new Intent();
                                fb.setClassName("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
                                fb.setAction(Intent.ACTION_SEND);
                                if (finalIsVideo) fb.setType("video/*");
                                if (finalIsImage) fb.setType("image/*");
                                // setFlags replaces any earlier flags with the read grant the
                                // receiving app needs to open the stream.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) fb.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri fileUri = FileProvider.getUriForFile(context, "com.brinotra.forshared.fileProvider", new File(fileShare));
                                    fb.putExtra(Intent.EXTRA_STREAM, fileUri);
                                } else {
                                    fb.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileShare)));
                                }
                                startActivity(fb);
                            } catch (Exception e) {
                                Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            globalUtils.dialogInstall("com.facebook.katana", "Facebook");
                        }
                    }
                } else {
                    Toast.makeText(context, res.getString(R.string.share_just_video_image), Toast.LENGTH_LONG).show();
                }
            }
        });

        // No type restriction: the MIME type is chosen in the order video, music, image, then
        // "text/plain", with the same FileProvider switch for Android N and later.
        contentMessenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String fileShare = checkBeforeShare();
                if (fileShare != null) {
                    menuDialog.dismiss();
                    if (globalUtils.isPackageInstalled("com.facebook.orca")) {
                        try {
                            final Intent msg = new Intent();
                            msg.setClassName("com.facebook.orca", "com.facebook.messenger.intents.ShareIntentHandler");
                            msg.setAction(Intent.ACTION_SEND);
                            if (finalIsVideo) {
                                msg.setType("video/*");
                            } else if (finalIsMusic) {
                                msg.setType("audio/*");
                            } else if (finalIsImage) {
                                msg.setType("image/*");
                            } else {
                                msg.setType("text/plain");
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) msg.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri fileUri = FileProvider.getUriForFile(context, "com.brinotra.forshared.fileProvider", new File(fileShare));
                                msg.putExtra(Intent.EXTRA_STREAM, fileUri);
                            } else {
                                msg.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileShare)));
                            }
                            startActivity(msg);
                        } catch (Exception e) {
                            Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        globalUtils.dialogInstall("com.facebook.orca", "Messenger");
                    }
                }
            }
        });

        // Same checks as the row above: video or image only, a verified file, an explicit handler
        // class and the FileProvider Uri from Android N on.
        contentInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalIsVideo || finalIsImage) {
                    final String fileShare = checkBeforeShare();
                    if (fileShare != null) {
                        menuDialog.dismiss();
                        if (globalUtils.isPackageInstalled("com.instagram.android")) {
                            try {
                                final Intent ig = new Intent();
                                ig.setClassName("com.instagram.android","com.instagram.android.activity.ShareHandlerActivity");
                                ig.setAction(Intent.ACTION_SEND);
                                if (finalIsVideo) ig.setType("video/*");
                                if (finalIsImage) ig.setType("image/*");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ig.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri fileUri = FileProvider.getUriForFile(context, "com.brinotra.forshared.fileProvider", new File(fileShare));
                                    ig.putExtra(Intent.EXTRA_STREAM, fileUri);
                                } else {
                                    ig.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileShare)));
                                }
                                startActivity(ig);
                            } catch (Exception e) {
                                Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            globalUtils.dialogInstall("com.instagram.android", "Instagram");
                        }
                    }
                } else {
                    Toast.makeText(context, res.getString(R.string.share_just_video_image), Toast.LENGTH_LONG).show();
                }
            }
        });

        contentYt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalIsVideo) {
                    final String fileShare = checkBeforeShare();
                    if (fileShare != null) {
                        menuDialog.dismiss();
                        if (globalUtils.isPackageInstalled("com.google.android.youtube")) {
                            try {
                                final Intent yt = new Intent();
                                yt.setClassName("com.google.android.youtube", "com.google.android.youtube.UploadIntentHandlingActivity");
                                yt.setAction(Intent.ACTION_SEND);
                                yt.setType("video/*");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) yt.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri fileUri = FileProvider.getUriForFile(context, "com.brinotra.forshared.fileProvider", new File(fileShare));
                                    yt.putExtra(Intent.EXTRA_STREAM, fileUri);
                                } else {
                                    yt.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileShare)));
                                }
                                startActivity(yt);
                            } catch (Exception e) {
                                Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            globalUtils.dialogInstall("com.google.android.youtube", "Youtube");
                        }
                    }
                } else {
                    Toast.makeText(context, res.getString(R.string.share_just_video), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Built with ShareCompat from the activity and the wildcard type, then setPackage limits
        // resolution to the named package instead of naming a handler class.
        contentDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String fileShare = checkBeforeShare();
                if (fileShare != null) {
                    menuDialog.dismiss();
                    if (globalUtils.isPackageInstalled("com.google.android.apps.docs")) {
                        try {
                            ShareCompat.IntentBuilder driveBuilder = ShareCompat.IntentBuilder.from(activity);
                            driveBuilder.setType("*/*");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri fileUri = FileProvider.getUriForFile(context, "com.brinotra.forshared.fileProvider", new File(fileShare));
                                driveBuilder.setStream(fileUri);
                            } else {
                                driveBuilder.setStream(Uri.fromFile(new File(fileShare)));
                            }
                            final Intent drive = driveBuilder.getIntent();
                            drive.setPackage("com.google.android.apps.docs");
                            startActivity(drive);
                        } catch (Exception e) {
                            Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        globalUtils.dialogInstall("com.google.android.apps.docs", "Google Drive");
                    }
                }
            }
        });

        contentDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String fileShare = checkBeforeShare();
                if (fileShare != null) {
                    menuDialog.dismiss();
                    if (globalUtils.isPackageInstalled("com.dropbox.android")) {
                        try {
                            final Intent dropbox = new Intent();
                            dropbox.setClassName("com.dropbox.android","com.dropbox.android.activity.DropboxSendTo");
                            dropbox.setAction(Intent.ACTION_SEND);
                            if (finalIsVideo) {
                                dropbox.setType("video/*");
                            } else if (finalIsMusic) {
                                dropbox.setType("audio/*");
                            } else if (finalIsImage) {
                                dropbox.setType("image/*");
                            } else {
                                dropbox.setType("*/*");
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) dropbox.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri fileUri = FileProvider.getUriForFile(context, "com.brinotra.forshared.fileProvider", new File(fileShare));
                                dropbox.putExtra(Intent.EXTRA_STREAM, fileUri);
                            } else {
                                dropbox.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileShare)));
                            }
                            startActivity(dropbox);
                        } catch (Exception e) {
                            Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        globalUtils.dialogInstall("com.dropbox.android", "Dropbox");
                    }
                }
            }
        });

        // General share through the system chooser: it passes a file Uri on every API level and
        // falls back to dataMimeType when no flag is set; any exception gives the no-app toast.
        contentShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String fileShare = checkBeforeShare();
                try {
                    if (fileShare != null) {
                        menuDialog.dismiss();
                        final Uri fileUri = Uri.fromFile(new File(fileShare));
                        final Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        if (finalIsVideo) {
                            shareIntent.setType("video/*");
                        } else if (finalIsMusic) {
                            shareIntent.setType("audio/*");
                        } else if (finalIsImage) {
                            shareIntent.setType("image/*");
                        } else {
                            shareIntent.setType(dataMimeType);
                        }
                        context.startActivity(Intent.createChooser(shareIntent, res.getString(R.string.share_file_to)));
                    }
                } catch (Exception e) {
                    Toast.makeText(context, res.getString(R.string.noapphandle, dataName), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Returns the full local path only when a DownloadDB record exists, its state is FINISHED, the
     * file exists and its MD5 matches dataMd5. Each failed step shows its own toast (need
     * download, in progress, not found, invalid MD5) and null is returned. The path is filepath +
     * "/" + filename, so filepath "/x/Download" and filename "a.mp3" give "/x/Download/a.mp3".
     */
    @Nullable
    private String checkBeforeShare() {
        if (downloadDB.check(fileid)) {
            final HashMap<String, String> dataFile = downloadDB.getDataDownload(fileid);
            final String dataFilename = dataFile.get("filename");
            final String dataFilepath = dataFile.get("filepath");
            if (StringUtils.equals(dataFile.get("state"), "FINISHED")) {
                final File file = new File(dataFilepath + "/" + dataFilename);
                if (file.exists()) {
                    if (MD5File.checkMD5(dataMd5, file)) {
                        return dataFilepath + "/" + dataFilename;
                    } else {
                        Toast.makeText(this, res.getString(R.string.share_invalid_md5, dataFilename), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, res.getString(R.string.share_file_notfound, dataFilename), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, res.getString(R.string.share_download_progress), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, res.getString(R.string.share_need_download), Toast.LENGTH_LONG).show();
        }
        return null;
    }

    /**
     * Same lookup as checkBeforeShare but silent and without the FINISHED test: any record whose
     * file exists with a matching MD5 yields its path, else null. Play uses it to choose local
     * over streaming, and the download handler uses it to decide whether to drop a record.
     */
    @Nullable
    private String filePath() {
        if (downloadDB.check(fileid)) {
            final HashMap<String, String> dataFile = downloadDB.getDataDownload(fileid);
            final String dataFilename = dataFile.get("filename");
            final String dataFilepath = dataFile.get("filepath");
            final File file = new File(dataFilepath + "/" + dataFilename);
            if (file.exists()) {
                if (MD5File.checkMD5(dataMd5, file)) {
                    return dataFilepath + "/" + dataFilename;
                }
            }
        }
        return null;
    }

    /**
     * Looks only at savePath/legalName, outside DownloadDB, and compares a freshly computed MD5
     * with dataMd5 through the null-safe StringUtils.equals; used when no record exists to
     * register a copy that is already on disk.
     */
    private boolean fileExist() {
        final File file = new File(savePath + "/" + legalName);
        if (file.exists()) {
            String md5File = MD5File.calculateMD5(file);
            if (StringUtils.equals(dataMd5, md5File)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the bitmap only on success; on failure errorMsg is ignored and bitmapQRCode stays
     * null.
     */
    private void getQRCode(String url_qrcode) {
        final SmartBitmap smartBitmap = new SmartBitmap(this, url_qrcode, new SmartBitmap.onBitmapResponse() {
            @Override
            public void onBitmapComplete(Bitmap bitmap, String errorMsg) {
                if (bitmap != null) {
                    bitmapQRCode = bitmap;
                }
            }
        });
        smartBitmap.execute();
    }

    /**
     * 50-dp banner in the small slot, used when a thumbnail or metadata panel already fills the
     * page.
     */
    private void fbSmall() {
        fbsmall.setVisibility(View.VISIBLE);
        facebook.setBanner(fbsmall, AdSize.BANNER_HEIGHT_50);
    }

    /**
     * 250-dp rectangle in the large slot, used when the file has no thumbnail, EXIF or ID3 data.
     */
    private void fbLarge() {
        fblarge.setVisibility(View.VISIBLE);
        facebook.setBanner(fblarge, AdSize.RECTANGLE_HEIGHT_250);
    }

    /**
     * Asks the HD thumbnail endpoint for a redirect. getThumb loads the redirectUrl, and a reply
     * without one, or an empty one, falls back to dataThumbnailUrl.
     */
    private void setThumb(final String url_thumb, final String oauth_thumb, final String xclient) {
        final Smart4shared smart4shared = new Smart4shared(this, url_thumb, oauth_thumb, xclient, new Smart4shared.ApiResponse() {
            public void onApiStart() {
                if (progressInfo != null) {
                    progressInfo.setMsg(res.getString(R.string.getdatafromimagehd));
                    progressInfo.show();
                }
            }

            public void onApiFinish(JSONObject jsonData) {
                if (jsonData != null && jsonData.has("redirectUrl") && !jsonData.isNull("redirectUrl")) {
                    try {
                        final String redirectUrl = jsonData.getString("redirectUrl");
                        if (redirectUrl != null && !redirectUrl.isEmpty()) {
                            getThumb(redirectUrl);
                        } else {
                            getThumb(dataThumbnailUrl);
                        }
                    } catch (JSONException e) {
                        getThumb(dataThumbnailUrl);
                    }
                } else {
                    getThumb(dataThumbnailUrl);
                }
            }
        });

        smart4shared.execute();
    }

    /**
     * Shows progress with the HD or plain message, then loads the bitmap. The callback dismisses
     * progress, shows the image, enables the collapsing title and expands the app bar with
     * animation; before KitKat the bitmap is first resized by ImageResize.matchWidth. rateDialog
     * runs whether or not a bitmap arrived.
     */
    private void getThumb(final String thumbUrl) {
        if (progressInfo != null) {
            if (smartPreferences.getHDThumb()) {
                progressInfo.setMsg(res.getString(R.string.getdatafromimagehd));
            } else {
                progressInfo.setMsg(res.getString(R.string.getdatafromimage));
            }
            progressInfo.show();
        }

        final SmartBitmap smartBitmap = new SmartBitmap(this, thumbUrl, new SmartBitmap.onBitmapResponse() {
            @Override
            public void onBitmapComplete(Bitmap bitmap, String errorMsg) {
                if (progressInfo != null) progressInfo.dismiss();

                if (bitmap != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        thumbPicture.setImageBitmap(bitmap);

                        collapsingToolbarLayout.setTitleEnabled(true);
                        collapsingToolbarLayout.setTitle(dataName);

                        final int width = bitmap.getWidth();
                        final int height = bitmap.getHeight();

                        // Portrait or square images get an app bar offset; for example 600x800 is
                        // adjusted and 800x600 is not. The call is posted so it runs after the
                        // layout pass.
                        if (width <= height) {
                            appbarLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    globalUtils.setAppBarOffset(coordinatorLayout, appbarLayout);
                                }
                            });
                        }

                        appbarLayout.setExpanded(true, true);
                    } else {
                        final Bitmap newbitmap = new ImageResize(context).matchWidth(bitmap);
                        thumbPicture.setImageBitmap(newbitmap);

                        collapsingToolbarLayout.setTitleEnabled(true);
                        collapsingToolbarLayout.setTitle(dataName);

                        final int width = newbitmap.getWidth();
                        final int height = newbitmap.getHeight();

                        if (width <= height) {
                            appbarLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    globalUtils.setAppBarOffset(coordinatorLayout, appbarLayout);
                                }
                            });
                        }

                        appbarLayout.setExpanded(true, true);
                    }
                }
                rateDialog();
            }
        });

        smartBitmap.execute();
    }

    /**
     * Public, and reachable through the static MainActivity.viewFiles reference. With copyFile set
     * it deletes the file from the Downloads directory, otherwise from the record's path. The
     * record is removed whether or not the delete worked, and every result is appended to info and
     * shown in a single toast.
     */
    public void downloadStop(String fileid, String info) {
        if (downloadDB.check(fileid)) {
            final HashMap<String, String> dataFile = downloadDB.getFilePathSize(fileid);
            final String dataFilename = dataFile.get("filename");
            final String dataFilepath = dataFile.get("filepath");
            File file;

            if (copyFile) {
                file = new File(tmpPath + "/" + dataFilename);
            } else {
                file = new File(dataFilepath + "/" + dataFilename);
            }
            if (file.exists()) {
                if (file.delete()) {
                    info = info + "Delete " + dataFilename + " Success\n";
                } else {
                    info = info + "Delete " + dataFilename + " Failed\n";
                }
            } else {
                info = info + "File " + dataFilename + " not exists\n";
            }
            downloadDB.removeDownload(fileid);
        } else {
            info = info + "Data " + fileid + " not founnd\n";
        }

        Toast.makeText(context, info, Toast.LENGTH_LONG).show();
    }


    /**
     * Hides the scroll content, collapses the app bar and shows the info panel with the message in
     * the general error format; it also dismisses progress so a failed stage doesn't leave the
     * dialog spinning.
     */
    private void setError(String msg) {
        if (progressInfo != null) progressInfo.dismiss();
        info.setVisibility(View.VISIBLE);
        appbarLayout.setExpanded(false, false);
        nestedScroll.setVisibility(View.GONE);
        textinfo.setText(res.getString(R.string.general_error, msg));
    }

    /**
     * Shows the error panel and a dialog with Reload, Close and, when checkfile is true, a button
     * that opens the file's web page in a browser. The dialog is skipped if the activity is
     * already finishing, because showing it then would fail.
     */
    private void reload(String msg, boolean checkfile) {
        if (progressInfo != null) progressInfo.dismiss();
        setError(msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.general_error, msg));
        builder.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Reload finishes this screen and starts the same intent again with fileid
                // restored, so the whole chain from onCreate runs anew.
                finish();
                Intent intent = getIntent();
                intent.putExtra("fileid", fileid);
                startActivity(intent);
            }
        });
        if (checkfile) {
            builder.setNegativeButton(res.getString(R.string.checkfile), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    try {
                        final Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://www.4shared.com/file/" + fileid + "/file.html"));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, res.getString(R.string.noapphandle, "http://www.4shared.com/file/" + fileid + "/file.html"), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();
        if (!isFinishing()) alert.show();
    }

    /**
     * Only while the rate prompt is enabled, and only when more than an hour (3600000 ms = 60 x 60
     * x 1000) has passed since the stored time: with stored time T, the prompt appears once the
     * current time exceeds T + 3600000. Showing it stores a new time, so the next prompt comes at
     * least an hour later.
     */
    private void rateDialog() {
        if (smartPreferences.getRateShow()) {
            Long timeNow = System.currentTimeMillis();
            Long timeLimit = smartPreferences.getRateTime();

            if (timeNow > timeLimit + 3600000) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
                builder.setMessage(res.getString(R.string.ratemsg));
                builder.setPositiveButton(res.getString(R.string.rate), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Accepting turns the prompt off for good, then opens the store app,
                        // falling back to the store web page when no app handles the market
                        // scheme.
                        smartPreferences.updateRateShow(false);
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                        }
                    }
                });
                builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                final AlertDialog alert = builder.create();
                if (!isFinishing()) alert.show();
                smartPreferences.updateRateTime();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen instead of navigating to a parent
            // activity.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back only finishes this activity, without calling the superclass handler.
        finish();
    }

    @Override
    protected void onDestroy() {
        // The static reference is cleared only if it still points here, so a newer instance that
        // already replaced it keeps its entry; the progress dialog and banner helper are released
        // before the superclass call.
        if (MainActivity.viewFiles == this) MainActivity.viewFiles = null;
        if (progressInfo != null) progressInfo.dismiss();
        if (facebook != null) facebook.destroy();
        super.onDestroy();
    }
}
