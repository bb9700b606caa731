/*
 * Wraps the private "configure" SharedPreferences file in typed getters and update methods for the
 * app's settings. The constructor seeds each missing key with a default, so later reads find
 * stored values. The put* methods only stage changes in one shared editor, and putApply commits
 * all staged changes asynchronously. Each update method pairs its put with putApply, while callers
 * using put* directly have to call putApply themselves or their edits wait for the next apply.
 */
package com.brinotra.forshared.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class SmartPreferences {
    private final SharedPreferences prefs;
    /**
     * One editor serves the whole instance, so edits staged by any put* call are committed by
     * whichever putApply runs next.
     */
    private final SharedPreferences.Editor editor;

    private final Context context;

    // constructor
    public SmartPreferences(Context context) {
        this.context = context;

        prefs = context.getSharedPreferences("configure", Context.MODE_PRIVATE);
        // Android returns the same cached preferences object for the same name, so this editor
        // writes to the file read through prefs.
        editor = context.getSharedPreferences("configure", Context.MODE_PRIVATE).edit();

        // admob start
        if (!prefs.contains("admobtime")) {
            // The first construction records the current time; later constructions keep it because
            // the key then exists.
            Long timenow = System.currentTimeMillis();
            putLong("admobtime", timenow);
            // apply data
            putApply();
        }

        // copy file
        if (!prefs.contains("copyFile")) {
            putBoolean("copyFile", false);
            // apply data
            putApply();
        }

        // default treeUri
        if (!prefs.contains("treeUri")) {
            putString("treeUri", "");
            // apply data
            putApply();
        }

        // default saveFile
        if (!prefs.contains("savePath")) {
            // The public Downloads directory is created if missing, without checking whether mkdir
            // succeeded, and its absolute path becomes the default save path.
            File savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!savePath.exists()) {
                savePath.mkdir();
            }

            putString("savePath", savePath.getAbsolutePath());
            // apply data
            putApply();
        }

        // SAF tutorial
        if (!prefs.contains("SAFtutorial")) {
            putBoolean("SAFtutorial", true);
            // apply data
            putApply();
        }


        // oauth start
        if (!prefs.contains("oauth_token")) {
            // Both OAuth keys are seeded as empty strings, so the token getters return "" rather
            // than null until SmartLogin stores a real pair.
            putString("oauth_token", "");
            putString("oauth_token_secret", "");
            // apply data
            putApply();
        }
        // oauth end


        // rate start
        if (!prefs.contains("ratetime")) {
            Long timenow = System.currentTimeMillis();
            putLong("ratetime", timenow);
            // rateshow is seeded only together with ratetime; if ratetime exists but rateshow does
            // not, getRateShow falls back to its own default of true.
            putBoolean("rateshow", true);
            // apply data
            putApply();
        }
        // rate end

        // hd thumbnail
        if (!prefs.contains("hdthumb")) {
            putBoolean("hdthumb", false);
            // apply data
            putApply();
        }
        // hd thumbnail

        // image icon
        if (!prefs.contains("imageicon")) {
            putBoolean("imageicon", true);
            // apply data
            putApply();
        }
        // image icon
    }

    public void putString(String name, String value) {
        editor.putString(name, value);
    }

    public void putBoolean(String name, Boolean value) {
        editor.putBoolean(name, value);
    }

    public void putLong(String name, Long value) {
        editor.putLong(name, value);
    }

    public void putApply() {
        editor.apply();
    }

    // get oauth
    public String get_oauth_token() {
        // The null default applies only when the key is missing, which the constructor prevents
        // for this file.
        return prefs.getString("oauth_token", null);
    }

    // get oauth token secret
    public String get_oauth_token_secret() {
        return prefs.getString("oauth_token_secret", null);
    }

    // update new token
    public void update_oauth(String oauth_token, String oauth_token_secret) {
        putString("oauth_token", oauth_token);
        putString("oauth_token_secret", oauth_token_secret);
        putApply();
    }


    // admob start
    // getAdmob
    public Long getAdmobTime() {
        Long timenow = System.currentTimeMillis();
        // If the key is missing, the current time is returned, so the elapsed time measured from
        // it is zero.
        return prefs.getLong("admobtime", timenow);
    }

    // update AdmobTime
    public void updateAdmobTime() {
        Long timenow = System.currentTimeMillis();
        putLong("admobtime", timenow);
        putApply();
    }
    // admob end

    // get copyFile
    public boolean getCopyFile() {
        return prefs.getBoolean("copyFile", false);
    }

    // update copyfile
    public void updateCopyFile(Boolean copyFile) {
        putBoolean("copyFile", copyFile);
        // apply data
        putApply();
    }

    // get getTreeUri
    public String getTreeUri() {
        // The constructor seeds this key with "", so null appears only if the key is later removed
        // through some other path.
        return prefs.getString("treeUri", null);
    }

    // update TreeUri
    public void updateTreeUri(String treeUri) {
        putString("treeUri", treeUri);
        putApply();
    }

    // get getSavePath
    public String getSavePath() {
        // The Downloads path is computed on every call but used only when "savePath" is missing.
        String savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        return prefs.getString("savePath", savePath);
    }

    // update SavePath
    public void updateSavePath(String savePath) {
        putString("savePath", savePath);
        putApply();
    }

    // get SAF tutorial
    public boolean getSAFtutorial() {
        return prefs.getBoolean("SAFtutorial", true);
    }

    // update
    public void updateSAFtutorial(Boolean saf) {
        putBoolean("SAFtutorial", saf);
        putApply();
    }

    // rate start
    // get
    public Long getRateTime() {
        // default adalah waktu skrg
        Long timenow = System.currentTimeMillis();

        // get from shared preferences
        if (prefs != null) {
            // When prefs is null the current time is returned, which gives the same elapsed time
            // of zero as a missing key.
            timenow = prefs.getLong("ratetime", timenow);
        }

        return timenow;
    }

    // update
    public void updateRateTime() {
        // The timestamp is staged and applied together, so a later getRateTime in the same process
        // already sees it.
        if (prefs != null) {
            Long timenow = System.currentTimeMillis();
            putLong("ratetime", timenow);
            putApply();
        }
    }

    // get rate show
    public Boolean getRateShow() {
        return prefs != null ? prefs.getBoolean("rateshow", true) : true;
    }

    // update rate show
    public void updateRateShow(Boolean rateShow) {
        if (prefs != null) {
            putBoolean("rateshow", rateShow);
            putApply();
        }
    }
    // rate end

    // hd thumbnail start
    // get
    public boolean getHDThumb() {
        // The default here is true, but the constructor seeds false, so on any device where the
        // constructor has run the stored false is returned until updateHDThumb changes it.
        return prefs.getBoolean("hdthumb", true);
    }

    // update
    public void updateHDThumb(Boolean hdthumb) {
        putBoolean("hdthumb", hdthumb);
        putApply();
    }
    // hd thumbnail end

    // image icon
    // get
    public boolean getImageIcon() {
        return prefs.getBoolean("imageicon", true);
    }

    // update
    public void updateImageIcon(Boolean imageicon) {
        // As with the other update methods, this also commits any other edits staged on the shared
        // editor.
        putBoolean("imageicon", imageicon);
        putApply();
    }
    // image icon
}
