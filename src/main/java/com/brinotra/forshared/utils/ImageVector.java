/*
 * Loads a drawable resource with the context's theme. Below Lollipop it uses VectorDrawableCompat,
 * and from Lollipop on it uses Resources.getDrawable with a theme. It returns null when the
 * context or its theme is missing.
 */
package com.brinotra.forshared.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;

public class ImageVector {

    public Drawable getDrawable(Context context, Resources resources, int resource) {

        Drawable drawable = null;
        if (context != null) {

            Resources.Theme theme = context.getTheme();
            if (theme != null) {

                // The Resources.getDrawable overload that takes a Theme exists only from API 21,
                // so older versions take the compat path.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    drawable = VectorDrawableCompat.create(resources, resource, context.getTheme());

                else
                    drawable = resources.getDrawable(resource, context.getTheme());

            }

        }
        return drawable;

    }

}
