/*
 * Runs the app's launch checks one after another and then opens the Transload screen, passing
 * along any link the app was opened with. The chain goes: online check, then native signature
 * check, then version check, then a ping of the remote service, then a token fetch, then the
 * storage permission. Each failed step shows a dialog that cannot be dismissed by touching outside
 * it, and its buttons retry, skip ahead or exit. A broadcast receiver lives as long as the
 * activity and forwards download-service events to whichever shared static screens are currently
 * set.
 */
package com.brinotra.forshared.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.brinotra.forshared.R;
import com.brinotra.forshared.adapter.DownloadListAdapter;
import com.brinotra.forshared.db.DownloadDB;
import com.brinotra.forshared.db.FavoriteDB;
import com.brinotra.forshared.db.HistoryDB;
import com.brinotra.forshared.dm.DownloadService;
import com.brinotra.forshared.utils.GlobalUtils;
import com.brinotra.forshared.utils.GoogleLibs;
import com.brinotra.forshared.utils.SmartConnection;
import com.brinotra.forshared.utils.SmartLogin;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Menu
{
    /**
     * Created only on the online path of onCreate, so it stays null when the device starts
     * offline.
     */
    public static GoogleLibs googleLibs;
    /**
     * These static references are read by the broadcast receiver, which skips each one while it is
     * null, so screens can receive progress only while they are assigned.
     */
    public static ViewFiles viewFiles= null;
    public static DownloadProgress downloadProgress= null;
    public static DownloadListAdapter downloadListAdapter= null;
    /**
     * Kept so that code inside anonymous listeners, where this is the listener, can still reach
     * the activity, as the Toast in dialogRetryBlocked does.
     */
    private Context context;
    private Resources res;
    private ProgressBar progressBar;
    private GlobalUtils globalUtils;
    /**
     * Request code matched in onRequestPermissionsResult; results with any other code skip the
     * denial loop.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    private boolean permissionGranted = false;
    /**
     * Used both as the ping target in checkBlocked and as the page opened by the Check button of
     * the blocked dialog.
     */
    private String urlShared= "http://api.4shared.com/dev/ping.jsp";
    /**
     * Data URI of the launching intent, stored on the online path and forwarded as a string extra
     * by goToTransload.
     */
    private Uri intentData;

    static {
        // Loads the native library behind validSign when the class is initialised, before any
        // instance can call it.
        System.loadLibrary("nganjuk");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        setContentView(R.layout.activity_main);
        context= this;

        // Registered before the online check, so it is registered on every path and the unregister
        // call in onDestroy always has a matching register.
        initBroadcastReceiver();
        // The three database objects are constructed here and not stored in any field of this
        // activity.
        new FavoriteDB(this);
        new DownloadDB(this);
        new HistoryDB(this);

        res= getResources();

        globalUtils= new GlobalUtils(this);
        progressBar= (ProgressBar) findViewById(R.id.progressBar);

        TextView appVer= (TextView) findViewById(R.id.appVer);
        // The version shown on screen is this literal; the update comparison uses versionCode from
        // PackageManager instead.
        String versionName = "4.2.15.17";
        appVer.setText(res.getString(R.string.app_name)+" v"+versionName);

        // When offline, only the exit dialog is shown and none of the later checks start.
        if(!globalUtils.isOnline()) {
            dialogNotOnline();
        }
        else {
            googleLibs= new GoogleLibs(this);
            googleLibs.analytics();

            Intent intent= getIntent();
            if(intent != null) {
                intentData= intent.getData();
            }

            // A failed native signature check stops the chain with an exit-only dialog;
            // checkUpdate runs only when it passes.
            if(!validSign(this)) {
                dialogUnauthorized();
            }
            else {
                checkUpdate();
            }
        }

    }

    /**
     * Sends a checkUpdate action through SmartConnection and, from the reply, either offers an
     * update or moves on to checkBlocked. Every failure, including a null reply, a missing key or
     * a build error, ends in dialogUpdate with error set to true.
     */
    private void checkUpdate() {
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int verCode = pInfo.versionCode;

            JSONObject jsonObject= new JSONObject();
            jsonObject.put("action", "checkUpdate");

            SmartConnection smartConnection= new SmartConnection(this, jsonObject.toString(),
                new SmartConnection.SmartResponse() {
                    @Override
                    public void onConnectionStart() {}

                    @Override
                    public void onConnectionFinish(JSONObject smartContent) {
                        String msg;

                        try
                        {
                            if(smartContent != null) {
                                // A reply with no versionCode, or with a JSON null there, counts
                                // as a failed check rather than as being up to date.
                                if(smartContent.has("versionCode") && !smartContent.isNull("versionCode")) {

                                    int versionCode = smartContent.getInt("versionCode");
                                    // If versionName, info or forceupdate is missing, these
                                    // getters throw JSONException, which the catch below turns
                                    // into the retry dialog.
                                    String versionName = smartContent.getString("versionName");
                                    String updateinfo= smartContent.getString("info");
                                    boolean forceupdate= smartContent.getBoolean("forceupdate");

                                    // Example: an installed versionCode of 41 against a server
                                    // value of 42 shows the update dialog; a server value of 41 or
                                    // 40 goes straight on to the blocked check.
                                    if(verCode < versionCode) {
                                        msg = "NEW VERSION IS AVAILABLE..!!\n"+"App Version "+versionName+"\n"+updateinfo+"\nPlease Click Update to update apps";
                                        dialogUpdate(false, msg, forceupdate);
                                    }
                                    else {
                                        new checkBlocked().execute();
                                    }
                                }
                                else {
                                    msg= "Check for update failed, please try again";
                                    dialogUpdate(true, msg, false);
                                }
                            }
                            else {
                                msg= "Check for update failed, please try again";
                                dialogUpdate(true, msg, false);
                            }

                        }
                        catch (JSONException e)
                        {
                            msg= "Check for update failed, please try again";
                            dialogUpdate(true, msg, false);
                        }
                    }
                });

            smartConnection.execute();
        }
        catch (JSONException e)
        {
            String msg= "Check for update failed, please try again";
            dialogUpdate(true, msg, false);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            String msg= "Check for update failed, please try again";
            dialogUpdate(true, msg, false);
        }
    }

    /**
     * Builds the update dialog. With error true it shows Retry, which reruns checkUpdate, and
     * Skip, which runs checkBlocked. With error false it shows Update, plus Skip only when
     * forceupdate is false. A forced update therefore leaves Update as the only button, and since
     * that button does not continue the chain, the launch stops there.
     */
    private void dialogUpdate(boolean error, String msg, boolean forceupdate) {
        // The spinner is stopped while the dialog waits; each continuing button turns it back on
        // before the next step begins.
        progressBar.setIndeterminate(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(msg);

        if(error) {
            builder.setPositiveButton(res.getString(R.string.retry), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    progressBar.setIndeterminate(true);
                    checkUpdate();
                }
            });

            builder.setNegativeButton(res.getString(R.string.skip), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    progressBar.setIndeterminate(true);
                    new checkBlocked().execute();
                }
            });
        }
        else {
            builder.setPositiveButton(res.getString(R.string.update), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    progressBar.setIndeterminate(true);

                    try
                    {
                        // Opens the store listing through the market scheme, and falls back to the
                        // web listing when no app handles that scheme.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    }
                    catch (ActivityNotFoundException e)
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                }
            });

            if(!forceupdate) {
                builder.setNegativeButton(res.getString(R.string.skip), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        progressBar.setIndeterminate(true);
                        new checkBlocked().execute();
                    }
                });
            }
        }

        AlertDialog alert = builder.create();
        // With both flags false, the dialog can only be closed through its buttons, so the user
        // must choose a path.
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);

        // The network reply can arrive after the activity has started finishing, and showing a
        // dialog on a window that is going away would fail.
        if(!isDestroyed() && !isFinishing()) {
            alert.show();
        }
    }

    /**
     * Shown when the signature check fails, and leaves only the exit button.
     */
    private void dialogUnauthorized() {
        progressBar.setIndeterminate(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.unauthorized));
        builder.setPositiveButton(res.getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                exitApp();
            }
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);

        if(!isDestroyed() && !isFinishing()) {
            alert.show();
        }
    }

    /**
     * Shown when the device is offline at start, and offers only exit.
     */
    private void dialogNotOnline() {
        progressBar.setIndeterminate(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.noinet));
        builder.setPositiveButton(res.getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                exitApp();
            }
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);

        if(!isDestroyed() && !isFinishing()) {
            alert.show();
        }
    }

    /**
     * Shown when the ping did not confirm the service. Retry runs checkBlocked again, Check opens
     * the ping URL in an external viewer, and Exit leaves the app.
     */
    private void dialogRetryBlocked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.shared_blocked));

        builder.setPositiveButton(res.getString(R.string.retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                new checkBlocked().execute();
            }
        });

        builder.setNegativeButton(res.getString(R.string.check), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(urlShared));
                    startActivity(intent);
                } catch (Exception e) {
                    // Any failure to start the viewer, not only a missing handler, ends in this
                    // toast naming the URL.
                    Toast.makeText(context, res.getString(R.string.noapphandle, urlShared), Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setNeutralButton(res.getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                exitApp();
            }
        });

        AlertDialog alert= builder.create();

        if(!isDestroyed() && !isFinishing()) {
            alert.show();
        }
    }

    /**
     * Shown when the token fetch reports an error; Reload calls getTokenServer again, so the user
     * can retry without limit.
     */
    private void reloadServer() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.errorserver));
        builder.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                getTokenServer();
            }
        });
        builder.setNeutralButton(res.getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                exitApp();
            }
        });

        AlertDialog alert = builder.create();

        if(!isDestroyed() && !isFinishing()) {
            alert.show();
        }
    }

    /**
     * Creates a SmartLogin and registers the callback that picks the next step: reloadServer on
     * error, or checkPermission on success.
     */
    private void getTokenServer() {
        final SmartLogin smartLogin= new SmartLogin(this, false);
        smartLogin.setLoginResponse(new SmartLogin.LoginResponse() {
            @Override
            public void onConnectionFinish(boolean error, String errorInfo) {
                if(error) {
                    reloadServer();
                }
                else {
                    checkPermission();
                }
            }
        });
    }

    /**
     * Moves on to Transload at once when storage writing is already allowed, and otherwise asks
     * for permission and waits for onRequestPermissionsResult.
     */
    private void checkPermission()
    {
        // Below API 23, permissions are granted at install. permissionGranted then stays false,
        // but the next condition still skips the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            permissionGranted= (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionGranted)
        {
            requestPermission();
        }
        else
        {
            goToTransload();
        }
    }

    private void goToTransload()
    {
        Intent intent= new Intent(this, Transload.class);
        if(intentData != null) {
            // The URI is passed as a string under the key intentData, so the receiving screen must
            // parse it back itself.
            intent.putExtra("intentData", intentData.toString());
        }
        startActivity(intent);
        // Must come right after startActivity to replace the default transition for this launch.
        overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
    }

    /**
     * Listens for the seven download-service actions; the matching unregister happens in
     * onDestroy.
     */
    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadService.DOWNLOAD_UPDATE);
        intentFilter.addAction(DownloadService.DOWNLOAD_PAUSE);
        intentFilter.addAction(DownloadService.DOWNLOAD_RESUME);
        intentFilter.addAction(DownloadService.DOWNLOAD_STOP);
        intentFilter.addAction(DownloadService.DOWNLOAD_START);
        intentFilter.addAction(DownloadService.DOWNLOAD_FINISH);
        intentFilter.addAction(DownloadService.DOWNLOAD_STOP_RESULT);

        registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * A field initializer runs when the activity object is constructed, so this receiver is
     * non-null by the time onCreate registers it.
     */
    private BroadcastReceiver broadcastReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Guards against null intents and actions, because every branch below compares the
            // action.
            if(intent == null || intent.getAction() == null) {
                return;
            }

            String action= intent.getAction();
            String fileid= intent.getStringExtra("fileid");

            // Broadcasts without a fileid extra are ignored. Of the registered actions, only
            // UPDATE, STOP_RESULT and FINISH have a branch here; the rest do nothing in this
            // receiver.
            if(fileid != null) {
                if(StringUtils.equals(action, DownloadService.DOWNLOAD_UPDATE)) {
                    if(downloadProgress != null) {
                        downloadProgress.setProgressUpdate(fileid);
                    }

                    if(downloadListAdapter != null) {
                        downloadListAdapter.updateProgress(fileid);
                    }
                }

                if(StringUtils.equals(action, DownloadService.DOWNLOAD_STOP_RESULT)) {
                    String info= intent.getStringExtra("info");
                    if(downloadListAdapter != null) {
                        downloadListAdapter.reportRemove(fileid, info);
                    }

                    if(viewFiles != null) {
                        viewFiles.downloadStop(fileid, info);
                    }
                }

                if(StringUtils.equals(action, DownloadService.DOWNLOAD_FINISH)) {
                    // A finish broadcast is sent back to DownloadService as a start command that
                    // carries the same action and fileid.
                    Intent intents = new Intent(context, DownloadService.class);
                    intents.setAction(DownloadService.DOWNLOAD_FINISH);
                    intents.putExtra("fileid", fileid);
                    startService(intents);
                }
            }

        }
    };

    private void requestPermission()
    {
        // Asks for write and read storage together under one request code, so the result handler
        // checks both grants.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
            REQUEST_WRITE_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Stays false unless a denial is found, and that includes results for unknown request
        // codes.
        boolean permissionError= false;
        switch(requestCode)
        {
            case REQUEST_WRITE_STORAGE:
            {
                // An empty result array, as when the request is interrupted, finds no denial and
                // so still proceeds to Transload.
                if (grantResults.length > 0)
                {
                    for(int i: grantResults) {
                        // Example: results of granted then denied show the permission dialog once;
                        // the break keeps a second denial from opening another dialog.
                        if(i == PackageManager.PERMISSION_DENIED) {
                            dialogPermission();
                            permissionError= true;
                            break;
                        }
                    }
                }
                break;
            }
        }

        // Proceeds only when nothing was denied, because a denial has already shown
        // dialogPermission, whose Retry asks again.
        if(!permissionError) {
            goToTransload();
        }
    }

    /**
     * Retry asks for both permissions again; the granted case then reaches Transload through
     * onRequestPermissionsResult.
     */
    private void dialogPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.permittionerror));
        builder.setPositiveButton(res.getString(R.string.retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                requestPermission();
            }
        });
        builder.setNeutralButton(res.getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                exitApp();
            }
        });

        AlertDialog alert = builder.create();

        if(!isDestroyed() && !isFinishing()) {
            alert.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back does not return to an earlier screen; it calls exitApp, the same call used by the
        // dialogs' exit buttons.
        exitApp();
    }

    // Pings the server; the result is true when the expected "PONG" reply was not received
    private class checkBlocked extends AsyncTask<String, String, Boolean> {

        /**
         * Runs off the main thread. It returns false only when a 20x response body contains PONG;
         * timeouts, other status codes, read failures and a missing PONG all return true.
         */
        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                URL url = new URL(urlShared);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // A read limit of 10 seconds and a connect limit of 15 seconds keep the ping from
                // hanging the launch chain.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.connect();

                // Both branches give UTF-8; the StandardCharsets constant is only used from KitKat
                // on.
                Charset utf8= Charset.forName("UTF-8");
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                    utf8 = StandardCharsets.UTF_8;
                }

                try {
                    int httpCode = conn.getResponseCode();
                    // The status code is matched by its text, so 200 and 204 pass, while 210 or
                    // 302 fall through to the result of true.
                    if (StringUtils.startsWith(String.valueOf(httpCode), "20")) {
                        InputStream is = conn.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is, utf8), 8192);

                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        is.close();

                        // A plain substring test: any body that contains PONG anywhere counts as
                        // reachable.
                        if (StringUtils.contains(sb.toString(), "PONG")) {
                            return false;
                        }
                    }
                }
                 catch (NullPointerException e) {}
                 finally {
                    conn.disconnect();
                 }

                // Reached when the status did not match, when the body lacked PONG, or when the
                // swallowed NullPointerException was raised.
                return true;

            } catch (MalformedURLException e) {
                // A malformed URL is treated the same as a blocked service.
                return true;
            } catch (IOException e) {
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean blocked) {
            if(blocked) {
                dialogRetryBlocked();
            }
            else {
                getTokenServer();
            }
        }
    }

    // Native check of the app signature
    private native boolean validSign(Context context);
}
