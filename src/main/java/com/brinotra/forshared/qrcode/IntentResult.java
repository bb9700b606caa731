package com.brinotra.forshared.qrcode;

/**
 * A scan result: the scanned text, null when the scan was cancelled.
 */
public class IntentResult {
    private final String contents;

    IntentResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
