/*
 * Shows the account profile for the "ownerId" passed in the launching intent. onCreate checks
 * connectivity, the extra and the stored OAuth token pair, then getDataServer posts a "viewUsers"
 * request. Its reply supplies xclient plus URL and signature pairs for the profile and the avatar.
 * getProfile fetches the profile and fills the text, root-folder card and favorite button, then
 * loads the picture, through setThumb when the HD preference is set or straight through getThumb,
 * which expands the app bar. The callbacks set the fields in sequence, and each failure calls
 * setError, and on most paths reload too.
 */
package com.brinotra.forshared.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdSize;
import com.brinotra.forshared.R;
import com.brinotra.forshared.utils.Facebook;
import com.brinotra.forshared.utils.FavoriteUtils;
import com.brinotra.forshared.utils.GlobalUtils;
import com.brinotra.forshared.utils.GoogleLibs;
import com.brinotra.forshared.utils.ImageResize;
import com.brinotra.forshared.utils.ProgressInfo;
import com.brinotra.forshared.utils.RippleView;
import com.brinotra.forshared.utils.Smart4shared;
import com.brinotra.forshared.utils.SmartBitmap;
import com.brinotra.forshared.utils.SmartConnection;
import com.brinotra.forshared.utils.SmartLogin;
import com.brinotra.forshared.utils.SmartPreferences;

import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Items other than home fall back to Menu's handling in onOptionsItemSelected; the fields below
 * are filled in onCreate and then by the network callbacks in order.
 */
public class ViewUsers extends Menu {
    private Context context;
    private Resources res;
    private SmartPreferences smartPreferences;
    private GlobalUtils globalUtils;
    private ProgressInfo progressInfo;
    /**
     * xclient comes from the getDataServer reply and is passed to both Smart4shared calls;
     * profileImage and username are set in getProfile and read later by setThumb's fallbacks and
     * getThumb's collapsing title; ownerId is reused by reload.
     */
    private String xclient, profileImage, username, oauth_token, oauth_token_secret, ownerId;
    /**
     * Created in onCreate even when offline, so onDestroy always has an instance to release.
     */
    private Facebook facebook;

    private Toolbar toolbar;
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appbarLayout;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private ImageView thumbPicture;
    private NestedScrollView nestedScroll;
    private LinearLayout info, fbads;
    private TextView textinfo, userName, userInfo, folderName;
    private Button addfavorite;
    private CardView cardview, cardviewAds, cardviewRootFolder;
    private RippleView rippleview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_users);

        context = this;
        res = getResources();
        globalUtils = new GlobalUtils(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Placeholder title; getProfile replaces it with the account name once the profile
        // arrives.
        toolbar.setTitle(res.getString(R.string.viewusers_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        progressInfo = new ProgressInfo(this);
        smartPreferences = new SmartPreferences(this);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        appbarLayout = (AppBarLayout) findViewById(R.id.appbarLayout);
        // Starts collapsed with no animation, so the header image area stays hidden until getThumb
        // has a bitmap and expands it.
        appbarLayout.setExpanded(false,false);

        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        // The collapsing title stays off so the toolbar title shows; getThumb turns it on only
        // after a picture is set.
        collapsingToolbarLayout.setTitleEnabled(false);
        thumbPicture = (ImageView) findViewById(R.id.thumbPicture);
        LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        info = (LinearLayout) findViewById(R.id.info);
        textinfo = (TextView) findViewById(R.id.textinfo);
        nestedScroll = (NestedScrollView) findViewById(R.id.nestedScroll);
        nestedScroll.setNestedScrollingEnabled(true);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);

        userName = (TextView) findViewById(R.id.userName);
        userInfo = (TextView) findViewById(R.id.userInfo);
        addfavorite = (Button) findViewById(R.id.addfavorite);
        cardview = (CardView) findViewById(R.id.cardview);
        cardviewAds = (CardView) findViewById(R.id.cardviewAds);
        cardviewRootFolder = (CardView) findViewById(R.id.cardviewRootFolder);
        folderName = (TextView) findViewById(R.id.folderName);
        rippleview = (RippleView) findViewById(R.id.rippleview);

        fbads = (LinearLayout) findViewById(R.id.fbads);

        facebook = new Facebook(this);

        // Offline, the content is hidden and no request or reload dialog is made, so the screen
        // stays on the no-connection view.
        if (!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.GONE);
        } else {
            // Ads and analytics run only when MainActivity's static googleLibs is set.
            GoogleLibs googleLibs = MainActivity.googleLibs;
            if (googleLibs != null) {
                googleLibs.admob(adView);
                googleLibs.LoadAds();
                googleLibs.analytics();
                googleLibs.displayInterstitial();
            }

            Intent intent = getIntent();
            if (intent != null) {
                ownerId = intent.getStringExtra("ownerId");
                // A null or empty extra stops here with only the error text, since there is no
                // account to request.
                if (ownerId != null && !ownerId.isEmpty()) {
                    oauth_token = smartPreferences.get_oauth_token();
                    oauth_token_secret = smartPreferences.get_oauth_token_secret();

                    // Both tokens must be non-empty before any server call is made.
                    if (oauth_token != null && !oauth_token.isEmpty() && oauth_token_secret != null && !oauth_token_secret.isEmpty()) {
                        getDataServer();
                    } else {
                        // The SmartLogin object is not kept; setError and reload run at once in
                        // this same call.
                        new SmartLogin(this, true);
                        setError("Token null or empty");
                        reload("Token null or empty");
                    }
                } else {
                    setError("ownerId Null or empty");
                }
            } else {
                setError("Intent Null");
            }
        }
    }

    /**
     * Builds a body such as
     * {"action":"viewUsers","ownerId":"42","oauth_token":...,"oauth_token_secret":...} and sends
     * it as a string through SmartConnection; onConnectionFinish either hands the five reply
     * values to getProfile or ends in setError and reload.
     */
    private void getDataServer() {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "viewUsers");
            json.put("ownerId", ownerId);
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
                            // Defaults to true, so a reply without an "error" key counts as a
                            // failure and uses the "msg" path.
                            boolean error = true;
                            if (smartContent.has("error")) {
                                error = smartContent.getBoolean("error");
                            }

                            if (!error) {
                                // All five keys are required; a reply missing any one of them is
                                // treated as incomplete rather than partly used.
                                if (smartContent.has("xclient") && smartContent.has("urlprofile") && smartContent.has("oauthprofile") && smartContent.has("urlavatar") && smartContent.has("oauthavatar")) {
                                    xclient = smartContent.getString("xclient");
                                    String urlprofile = smartContent.getString("urlprofile");
                                    String oauthprofile = smartContent.getString("oauthprofile");
                                    String urlavatar = smartContent.getString("urlavatar");
                                    String oauthavatar = smartContent.getString("oauthavatar");

                                    // xclient is stored first because getProfile, setThumb and
                                    // their Smart4shared calls read the field.
                                    getProfile(urlprofile, oauthprofile, urlavatar, oauthavatar);
                                } else {
                                    setError("getDataServer smartContent data not complete");
                                    reload("getDataServer smartContent data not complete");
                                }
                            } else {
                                String msg = "getDataServer Unknow error";
                                if (smartContent.has("msg")) {
                                    msg = smartContent.getString("msg");
                                }

                                setError(msg);
                                reload(msg);
                            }
                        } else {
                            setError("getDataServer smartContent null");
                            reload("getDataServer smartContent null");
                        }
                    } catch (JSONException e) {
                        setError("getDataServer " + e.getMessage());
                        reload("getDataServer " + e.getMessage());
                    }
                }
            });
            smartConnection.execute();
        } catch (JSONException e) {
            setError("getDataServer " + e.getMessage());
            reload("getDataServer " + e.getMessage());
        }
    }

    /**
     * Fetches the profile with the URL and signature pair from getDataServer; the avatar pair is
     * only carried along for setThumb.
     */
    private void getProfile(String urlprofile, String oauthprofile, String urlavatar, String oauthavatar) {
        Smart4shared smart4shared = new Smart4shared(this, urlprofile, oauthprofile, xclient, new Smart4shared.ApiResponse() {
            @Override
            public void onApiStart() {
                if (progressInfo != null) {
                    progressInfo.setMsg(res.getString(R.string.viewusers_featchuserinfo));
                    progressInfo.show();
                }
            }

            @Override
            public void onApiFinish(JSONObject jsonData) {
                try {
                    if (jsonData != null) {
                        boolean error = true;
                        if (jsonData.has("error")) {
                            error = jsonData.getBoolean("error");
                        }
                        // Success is decided by the presence of "id", not by "error"; "error" only
                        // picks the message when "id" is missing.
                        if (jsonData.has("id")) {
                            // Every field read with getString or getLong below is required, so a
                            // missing one throws and lands in the catch, which shows the error and
                            // the reload dialog; only "email" may be absent or null.
                            String firstName = jsonData.getString("firstName");
                            String lastName = jsonData.getString("lastName");
                            String description = jsonData.getString("description");
                            String email = null;
                            if (jsonData.has("email") && !jsonData.isNull("email")) email = jsonData.getString("email");
                            String plan = jsonData.getString("plan");
                            final Long freeSpace, totalSpace;
                            freeSpace = jsonData.getLong("freeSpace");
                            totalSpace = jsonData.getLong("totalSpace");
                            final String rootFolderId = jsonData.getString("rootFolderId");
                            profileImage = jsonData.getString("profileImage");
                            String status = jsonData.getString("status");
                            String created = jsonData.getString("created");
                            String lastLogin = jsonData.getString("lastLogin");

                            // With ownerId "42" and an empty firstName the name is "Account 42";
                            // with firstName "A" and lastName "B" it becomes "A B".
                            username = "Account ".concat(ownerId);
                            if (!firstName.isEmpty()) username = firstName.concat(" ").concat(lastName);

                            toolbar.setTitle(username);
                            userName.setText(username);
                            // Text is built in a fixed order: account id, optional description
                            // followed by a blank line, optional email, then plan, both sizes,
                            // status and the two converted dates.
                            String infoUser = res.getString(R.string.viewusers_accountid, ownerId);
                            if (!description.isEmpty()) {
                                infoUser += description.concat("\n\n");
                            }
                            if (email != null) infoUser += res.getString(R.string.viewusers_email, email);
                            infoUser += res.getString(R.string.viewusers_plan, plan);
                            // Byte counts go through readableFileSize, so the text shows a
                            // formatted size rather than the raw long.
                            infoUser += res.getString(R.string.viewusers_freespace, globalUtils.readableFileSize(freeSpace));
                            infoUser += res.getString(R.string.viewusers_totalspace, globalUtils.readableFileSize(totalSpace));
                            infoUser += res.getString(R.string.viewusers_status, status);
                            infoUser += res.getString(R.string.viewusers_create, convertDate(created));
                            infoUser += res.getString(R.string.viewusers_lastlogin, convertDate(lastLogin));
                            userInfo.setText(infoUser);

                            //root folder
                            cardviewRootFolder.setVisibility(View.VISIBLE);
                            // rootFolderId is final so the ripple listener can capture it; the tap
                            // opens ViewFolder with it as "parentId" and a slide transition.
                            folderName.setText("Folder ".concat(rootFolderId));
                            rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                                @Override
                                public void onComplete(RippleView rippleView) {
                                    Intent intent = new Intent(context, ViewFolder.class);
                                    intent.putExtra("parentId", rootFolderId);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                                }
                            });

                            // No picture when the URL is empty or contains "noavatar": progress is
                            // dismissed here because getThumb, which dismisses it otherwise, is
                            // never called, and the header stays collapsed.
                            if (profileImage.isEmpty() || StringUtils.contains(profileImage, "noavatar")) {
                                if (progressInfo != null) progressInfo.dismiss();
                            } else {
                                // With HD on, the avatar endpoint is asked first for a redirect
                                // URL; otherwise profileImage is loaded directly.
                                if (smartPreferences.getHDThumb()) {
                                    setThumb(urlavatar, oauthavatar);
                                } else {
                                    getThumb(profileImage);
                                }
                            }

                            final FavoriteUtils favoriteUtils = new FavoriteUtils(context);
                            // addData runs before isExists and showAdd; the button is made visible
                            // only when isExists returns false, otherwise it keeps its layout
                            // state.
                            favoriteUtils.addData(ownerId, "user", username, profileImage, "Account id : " + ownerId, "");
                            if (!favoriteUtils.isExists()) {
                                addfavorite.setVisibility(View.VISIBLE);
                                addfavorite.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        favoriteUtils.showAdd();
                                    }
                                });
                            }

                            // The profile and ad cards are revealed only after a successful
                            // profile, with a banner of AdSize.RECTANGLE_HEIGHT_250 placed in
                            // fbads.
                            cardview.setVisibility(View.VISIBLE);
                            cardviewAds.setVisibility(View.VISIBLE);
                            facebook.setBanner(fbads, AdSize.RECTANGLE_HEIGHT_250);
                        } else {
                            // An "error" value that is true or absent uses the server "msg" if
                            // given; an explicit false with no "id" is reported as the account not
                            // being found.
                            if (error) {
                                String msg = "getProfile Unknow error";
                                if (jsonData.has("msg")) {
                                    msg = jsonData.getString("msg");
                                }

                                setError(msg);
                                reload(msg);
                            } else {
                                setError("id " + ownerId + " not found");
                                reload("id " + ownerId + " not found");
                            }
                        }
                    } else {
                        setError("getProfile jsonData null");
                        reload("getProfile jsonData null");
                    }
                } catch (JSONException e) {
                    setError("getProfile " + e.getMessage());
                    reload("getProfile " + e.getMessage());
                }
            }
        });
        smart4shared.execute();
    }

    /**
     * Asks the avatar endpoint for a "redirectUrl". getThumb loads it, and a reply without one, or
     * an empty value, falls back to profileImage.
     */
    private void setThumb(String url_thumb, String oauth_thumb) {
        Smart4shared smart4shared = new Smart4shared(this, url_thumb, oauth_thumb, xclient, new Smart4shared.ApiResponse() {
            @Override
            public void onApiStart() {
                if (progressInfo != null) {
                    // In the shown code setThumb is only called after getHDThumb returned true in
                    // getProfile; the preference is read again here.
                    if (smartPreferences.getHDThumb()) {
                        progressInfo.setMsg(res.getString(R.string.getdatafromimagehd));
                    } else {
                        progressInfo.setMsg(res.getString(R.string.getdatafromimage));
                    }
                    progressInfo.show();
                }
            }

            @Override
            public void onApiFinish(JSONObject jsonData) {
                try {
                    if (jsonData != null && jsonData.has("redirectUrl") && !jsonData.isNull("redirectUrl")) {
                        String redirectUrl = jsonData.getString("redirectUrl");

                        if (redirectUrl == null || redirectUrl.isEmpty()) {
                            getThumb(profileImage);
                        } else {
                            getThumb(redirectUrl);
                        }
                    } else {
                        getThumb(profileImage);
                    }
                } catch (JSONException e) {
                    getThumb(profileImage);
                }
            }
        });
        smart4shared.execute();
    }

    /**
     * Sets and shows progress itself because getProfile can call it directly without setThumb
     * having shown anything.
     */
    private void getThumb(String thumbUrl) {
        if (progressInfo != null) {
            if (smartPreferences.getHDThumb()) {
                progressInfo.setMsg(res.getString(R.string.getdatafromimagehd));
            } else {
                progressInfo.setMsg(res.getString(R.string.getdatafromimage));
            }
            progressInfo.show();
        }

        SmartBitmap smartBitmap = new SmartBitmap(this, thumbUrl, new SmartBitmap.onBitmapResponse() {
            @Override
            public void onBitmapComplete(Bitmap bitmap, String errorMsg) {
                // Progress is dismissed whatever the result; a null bitmap leaves the header
                // collapsed with no picture.
                if (progressInfo != null) progressInfo.dismiss();

                if (bitmap != null) {
                    // From KitKat on the bitmap is used as delivered; older versions first pass it
                    // through ImageResize.matchWidth.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        thumbPicture.setImageBitmap(bitmap);
                        collapsingToolbarLayout.setTitleEnabled(true);
                        collapsingToolbarLayout.setTitle(username);

                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        // Portrait or square images (for example 300x400) get setAppBarOffset
                        // posted, so it runs later on the UI thread, after this callback and the
                        // setExpanded call below; a landscape 400x300 image skips it.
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
                        // The resized bitmap, not the original, drives both the displayed image
                        // and the width and height check below.
                        Bitmap newbitmap = new ImageResize(context).matchWidth(bitmap);

                        thumbPicture.setImageBitmap(newbitmap);
                        collapsingToolbarLayout.setTitleEnabled(true);
                        collapsingToolbarLayout.setTitle(username);

                        int width = newbitmap.getWidth();
                        int height = newbitmap.getHeight();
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
            }
        });
        smartBitmap.execute();
    }

    /**
     * Parses an ISO 8601 string and prints it in the device's default zone. Joda throws
     * IllegalArgumentException for other formats. "HH" is the 24-hour field, so 14:05:09 prints as
     * 14:05:09.
     */
    private String convertDate(String date) {
        // The zone is read on each call, so output follows the device's current default zone.
        DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
        // A string carrying its own offset is converted into the device zone, so 12:00 at UTC
        // prints as 14:00 on a device at UTC+2.
        DateTime datetime = new DateTime(date, timeZone);

        return formatter.print(datetime);
    }

    /**
     * Hides the content and shows the formatted message in the info panel; it does not dismiss
     * progress, which reload does on the paths that show any.
     */
    private void setError(String msg) {
        info.setVisibility(View.VISIBLE);
        nestedScroll.setVisibility(View.GONE);

        textinfo.setText(res.getString(R.string.general_error, msg));
    }

    private void reload(String msg) {
        if (progressInfo != null) {
            progressInfo.dismiss();
        }

        // The dialog repeats the same general_error text that setError puts in the info panel.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.general_error, msg));
        builder.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // finish runs before startActivity so the old instance leaves the back stack; the
                // relaunched intent carries ownerId and repeats the whole flow from onCreate.
                dialog.dismiss();
                finish();

                Intent intent = getIntent();
                intent.putExtra("ownerId", ownerId);
                startActivity(intent);
            }
        });
        // Close only dismisses the dialog; the error panel from setError stays on screen.
        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        // A callback can arrive after the activity started finishing, so the dialog is shown only
        // while it is still active.
        if (!isFinishing()) {
            alert.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The toolbar up arrow finishes this screen just like back.
            case android.R.id.home:
                handled = true;
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of relying on the superclass back handling.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Releases the Facebook banner helper before the activity is torn down.
        if (facebook != null) {
            facebook.destroy();
        }
        super.onDestroy();
    }
}
