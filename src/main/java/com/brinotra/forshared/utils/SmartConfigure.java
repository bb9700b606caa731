/*
 * Supplies one hard-coded HTTPS endpoint URL for backend requests.
 */
package com.brinotra.forshared.utils;

public class SmartConfigure {

    public SmartConfigure() {}

    public String getApiUrl() {
        return  "https://apps.example/4shared/4shared_v1.3.php";
    }
}
