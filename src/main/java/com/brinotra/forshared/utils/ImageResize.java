/*
 * Scales a bitmap to the screen width while keeping its aspect ratio; it returns null when no
 * Context was given.
 */
package com.brinotra.forshared.utils;

import android.content.Context;
import android.graphics.Bitmap;

public class ImageResize {

    private final Context context;

    public ImageResize(Context current) {

        context = current;

    }

    public Bitmap matchWidth(Bitmap bitmap) {

        Bitmap newbitmap = null;
        if (context != null) {

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            GlobalUtils globalUtils = new GlobalUtils(context);
            int screenWidth = globalUtils.getScreenWidth();

            // For example, a 540×300 bitmap on a 1080-pixel screen gives a ratio of 2.0 and a new
            // height of 600; the int cast truncates any fraction.
            float ratio = (float) screenWidth / width;
            int resize = (int) (height * ratio);
            newbitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, resize, true);

        }

        return newbitmap;

    }

}
