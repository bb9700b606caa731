/*
 * Locates storage roots by taking the app-specific directories from getExternalFilesDirs,
 * available from API 19, and removing the "/Android/data/<package>/files" suffix. Entry 0 is
 * treated as the primary card and entry 1 as the secondary one, and each must be an existing
 * readable directory. getExtSdCard checks the SECONDARY_STORAGE variable first, and
 * extSdCardWritable tests the secondary root by writing a small text file to it.
 */
package com.brinotra.forshared.utils;

import android.annotation.TargetApi;
import android.content.Context;

import com.brinotra.forshared.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {

    private final Context context;

    public FileUtils(Context context) {
        this.context = context;
    }

    @TargetApi(19)
    public String getSdCard() {
        String sdcard = null;
        File[] filedir = context.getExternalFilesDirs(null);
        if (filedir != null && filedir.length > 0) {
            for (int i = 0; i < filedir.length; i++) {
                File filesDir = filedir[i];
                if (filesDir != null) {
                    // For example "/storage/emulated/0/Android/data/<package>/files" becomes
                    // "/storage/emulated/0".
                    String path = filesDir.toString().replace("/Android/data/" + context.getApplicationContext().getPackageName() + "/files", "");
                    File file = new File(path);
                    if (file != null && file.exists() && file.isDirectory() && file.canRead()) {
                        // Only entry 0 is kept; the result is null when that entry is missing,
                        // null or unreadable.
                        if (i == 0) {sdcard = path;}
                    }
                }
            }
        }
        return sdcard;
    }

    @TargetApi(19)
    public String getExtSdCard() {
        String extSdcard = null;
        // When the variable names an existing readable directory it is returned as is, and the
        // directory list is not consulted.
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        if (secondaryStorage != null) {
            File file = new File(secondaryStorage);
            if (file != null && file.exists() && file.isDirectory() && file.canRead()) {
                return secondaryStorage;
            }
        }
        File[] filedir = context.getExternalFilesDirs(null);
        if (filedir != null && filedir.length > 0) {
            for (int i = 0; i < filedir.length; i++) {
                File filesDir = filedir[i];
                if (filesDir != null) {
                    String path = filesDir.toString().replace("/Android/data/" + context.getApplicationContext().getPackageName() + "/files", "");
                    File file = new File(path);
                    if (file != null && file.exists() && file.isDirectory() && file.canRead()) {
                        // Only entry 1 is kept, so the result is null on devices that report a
                        // single external directory.
                        if (i == 1) {extSdcard = path;}
                    }
                }
            }
        }
        return extSdcard;
    }

    /**
     * Returns true only when the file was written, flushed and closed without an IOException;
     * false when there is no secondary root or writing fails.
     */
    public boolean extSdCardWritable() {
        boolean result = false;
        String extSdcard = getExtSdCard();
        if (extSdcard != null) {
            FileWriter writer = null;
            try {
                // A fixed name, and FileWriter without append truncates, so repeated checks
                // overwrite the same file.
                String sFileName = "2131296326.txt";
                String body = context.getResources().getString(R.string.generate_file, context.getResources().getString(R.string.app_name));
                File root = new File(extSdcard);
                File gpxfile = new File(root, sFileName);
                writer = new FileWriter(gpxfile);
                writer.append(body);
                writer.flush();
                writer.close();
                result = true;
            } catch (IOException ignore) {
            } finally {
                if (writer != null) {
                    // Closes the writer when an exception skipped the close above; closing an
                    // already closed writer has no effect.
                    try { writer.close(); } catch (IOException ignore) {}
                }
            }
        }
        return result;
    }
}
