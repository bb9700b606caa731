/*
 * Wraps a spinner ProgressDialog bound to an Activity so that show and dismiss quietly do nothing
 * when they could fail. show runs only while the dialog is hidden and the activity is alive, and
 * dismiss runs only while it is showing and the activity is not destroyed.
 */
package com.brinotra.forshared.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

public class ProgressInfo {

    private ProgressDialog dialog;
    private final Activity activity;

    public ProgressInfo(Context context) {
        activity = (Activity) context;
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
    }

    public void setMsg(String msg) {
        dialog.setMessage(msg);
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing() && !activity.isDestroyed()) {
            dialog.dismiss();
        }
    }

    public void show() {
        if (dialog != null && !dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
        }
    }
}
