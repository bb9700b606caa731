/* Stand-in for the Fabric/Crashlytics crash kit (not available here): called members only; it does nothing. */
package io.fabric.sdk.android;

public abstract class Kit {
}
