/* Stand-in for the Audience Network SDK (not available here): called members only; ads never fill. */
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50, RECTANGLE_HEIGHT_250
}
