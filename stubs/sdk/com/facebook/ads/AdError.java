/* Stand-in for the Audience Network SDK (not available here): called members only; ads never fill. */
package com.facebook.ads;

public class AdError {
}
