package com.brinotra.forshared.qrcode;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.brinotra.forshared.utils.GlobalUtils;

import java.util.Collection;
import java.util.Collections;

/**
 * Starts the barcode scanner app for a result and reads that result back.
 */
public class IntentIntegrator {
    public static final int REQUEST_CODE = 0x0000c0de;
    public static final Collection<String> QR_CODE_TYPES = Collections.singletonList("QR_CODE");
    private static final String SCANNER_PACKAGE = "com.google.zxing.client.android";
    private final Activity activity;

    public IntentIntegrator(Activity activity) {
        this.activity = activity;
    }

    /**
     * Without a scanner app this offers to install one.
     */
    public AlertDialog initiateScan(Collection<String> desiredBarcodeFormats) {
        Intent intent = new Intent(SCANNER_PACKAGE + ".SCAN");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("SCAN_FORMATS", android.text.TextUtils.join(",", desiredBarcodeFormats));
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            new GlobalUtils(activity).dialogInstall(SCANNER_PACKAGE, "Barcode Scanner");
        }
        return null;
    }

    /**
     * Returns null for a result of another request; a cancelled scan gives empty contents.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode == Activity.RESULT_OK && intent != null) {
            return new IntentResult(intent.getStringExtra("SCAN_RESULT"));
        }
        return new IntentResult(null);
    }
}
