/*
 * Shows a bitmap in a plain ImageView that fills a dialog with no title bar. The bitmap must be
 * set through setBitmap before the dialog is shown. Because the view's bounds follow the image,
 * the image keeps its aspect ratio.
 */
package com.brinotra.forshared.fragment;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

/**
 * Shows a file's QR code image.
 */
public class QrCode extends DialogFragment {
    private Bitmap bitmap;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            // Window features must be requested before the dialog's content is set, which happens
            // after onCreateView returns.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        ImageView imageView = new ImageView(getActivity());
        imageView.setAdjustViewBounds(true);
        imageView.setImageBitmap(bitmap);
        return imageView;
    }
}
