/*
 * Adds an item to a favorites database after the user confirms in a dialog. Callers must call
 * addData first, because isExists and showAdd read the six stored fields. isExists doubles as an
 * update: when the record is already there it is rewritten with the current fields. showAdd asks
 * the user, and on Yes adds the record only when isExists returns false, showing a toast for each
 * outcome. The constructor casts the context to Activity, so it must be one.
 */
package com.brinotra.forshared.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.brinotra.forshared.R;
import com.brinotra.forshared.db.FavoriteDB;

public class FavoriteUtils {
    private final Context context;
    private final FavoriteDB favoriteDB;
    private final Resources res;
    /**
     * A single builder is reused, so each showAdd call resets its message and buttons before
     * creating the dialog.
     */
    private final AlertDialog.Builder builder;
    private final Activity activity;

    private String id;
    private String type;
    private String name;
    private String thumb;
    private String info;
    private String icon;

    public FavoriteUtils(Context context) {
        this.context = context;
        // The cast throws ClassCastException when the context is not an Activity.
        activity = (Activity) context;
        res = context.getResources();
        favoriteDB = new FavoriteDB(this.context);
        builder = new AlertDialog.Builder(this.context, R.style.AlertDialogStyle);
    }

    public void addData(String id, String type, String name, String thumb, String info, String icon) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.thumb = thumb;
        this.info = info;
        this.icon = icon;
    }

    /**
     * Has a side effect: a found record is updated with the fields from addData, and a failed
     * update shows a toast but still returns true.
     */
    public boolean isExists() {
        boolean exists = false;
        if (favoriteDB.check(id, type)) {
            if (!favoriteDB.update(id, type, name, thumb, info, icon)) {
                Toast.makeText(context, res.getString(R.string.favorite_updateerror, name, favoriteDB.getError()), Toast.LENGTH_LONG).show();
            }
            exists = true;
        }
        return exists;
    }

    public void showAdd() {
        builder.setMessage(res.getString(R.string.favorite_notifadd, name));
        builder.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int ids) {
                dialog.dismiss();
                // An existing record is refreshed by isExists and reported as already present; a
                // new one is added and its success or failure is shown.
                if (!isExists()) {
                    if (favoriteDB.add(id, type, name, thumb, info, icon)) {
                        Toast.makeText(context, res.getString(R.string.favorite_addsuccess, name), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, res.getString(R.string.favorite_adderror, name, favoriteDB.getError()), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, res.getString(R.string.favorite_ready, name), Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        // The dialog is not shown while the activity is finishing.
        if (!activity.isFinishing()) {alert.show();}
    }
}
