/* Stand-in for the Fabric/Crashlytics crash kit (not available here): called members only; it does nothing. */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
