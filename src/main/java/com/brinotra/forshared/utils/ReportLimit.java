/*
 * Sends one fire-and-forget reportLimit request with the stored OAuth token and secret as soon as
 * the object is constructed. Both response callbacks are empty, so the reply is ignored. A
 * JSONException while building the payload skips the request without any notice.
 */
package com.brinotra.forshared.utils;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportLimit {

    public ReportLimit(Context context) {

        SmartPreferences smartPreferences = new SmartPreferences(context);
        String oauth_token = smartPreferences.get_oauth_token();
        String oauth_token_secret = smartPreferences.get_oauth_token_secret();

        JSONObject json = new JSONObject();

        try {
            json.put("action", "reportLimit");
            json.put("oauth_token", oauth_token);
            json.put("oauth_token_secret", oauth_token_secret);

            SmartConnection smartConnection = new SmartConnection(context, json.toString(), new SmartConnection.SmartResponse() {
                    @Override
                    public void onConnectionStart() {}
                    @Override
                    public void onConnectionFinish(JSONObject content) {}
            });

            smartConnection.execute();

        } catch (JSONException e) {
            // fail silent JSONException
        }
    }
}
