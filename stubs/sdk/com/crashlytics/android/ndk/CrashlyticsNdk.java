/* Stand-in for the Fabric/Crashlytics crash kit (not available here): called members only; it does nothing. */
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
