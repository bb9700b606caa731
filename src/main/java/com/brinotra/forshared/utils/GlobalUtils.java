/*
 * Holds helpers that each work only from the stored Context and their own arguments, keeping no
 * state between calls, so they can be called in any order. Most of them read system services,
 * resources or build properties. dialogInstall and FileType hand their work on to an AlertDialog
 * and to SmartIcon.
 */
package com.brinotra.forshared.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.brinotra.forshared.R;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Helpers shared by the screens, the adapters and the download service. The constructor takes
 * any Context and needs no Looper; only dialogInstall needs an Activity.
 */
public class GlobalUtils {
    private final Context context;

    public GlobalUtils(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // If the connectivity service is missing, the device is treated as offline.
        if (cm == null) {
            return false;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public String getUA() {
        // Uses the system's http.agent property, or builds a string from the Android release and
        // the device model when that property is unset or empty.
        String ua = System.getProperty("http.agent");
        if (ua == null || ua.isEmpty()) {
            ua = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        }
        return ua;
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public String readableFileSize(long size) {
        // Zero and negative sizes both give "0 B"; log10 can't handle them.
        if (size <= 0) {
            return "0 B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // The power of 1024 to scale by. Example: 1536 gives about 1.06, truncated to 1, so
        // 1536/1024=1.5 and the result is "1.5 KB". 1023 gives 0, so the result is "1,023 B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public boolean isPackageInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Offers the store page of an app that is not installed.
     */
    public void dialogInstall(final String packageName, String appName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        builder.setMessage(context.getResources().getString(R.string.dialoginstall, appName));
        builder.setPositiveButton(context.getResources().getString(R.string.install), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                try {
                    // A market: link opens the store app. If nothing can handle it, the web store
                    // page opens instead.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void HideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The icon name for a result link: its file name, less a trailing page suffix, goes through
     * SmartIcon.
     */
    public String FileType(String url) {
        // A null or empty link gets the unknown-file icon without calling SmartIcon.
        if (url == null || url.isEmpty()) {
            return "file_unknown";
        }
        // Example: ".../song.mp3.html?x=1" loses its query, leaving "song.mp3.html", and then
        // ".html" is removed to give "song.mp3".
        String name = FilenameUtils.getName(StringUtils.substringBefore(url, "?"));
        name = StringUtils.removeEndIgnoreCase(StringUtils.removeEndIgnoreCase(name, ".html"), ".htm");
        return new SmartIcon(context, name, null, false).getIcon();
    }

    public String ConvertSecondToHHMMString(int seconds) {
        // Example: 3725 seconds gives 1, 2 and 5, so "01:02:05". Hours don't wrap at 24, so 90000
        // gives "25:00:00". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * Scrolls the header half way up, so a tall picture shows its middle.
     */
    public void setAppBarOffset(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout) {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
        // Nothing moves unless the layout params carry a behaviour. A total scroll range of 300
        // gives an offset of -150, which is half way up.
        if (behavior != null) {
            behavior.setTopAndBottomOffset(-appBarLayout.getTotalScrollRange() / 2);
        }
    }
}
