/*
 * Requests a fresh OAuth token pair from the API as soon as it is constructed, stores the pair in
 * SmartPreferences on success, and reports the outcome through an optional toast and an optional
 * LoginResponse. The request is an encrypted SmartConnection call with action "getToken", and its
 * reply arrives later on the UI thread. Because of that, a listener set with setLoginResponse
 * right after construction is in place when the reply arrives. A failure while building the
 * request is reported at once inside the constructor, while loginResponse is still null.
 */
package com.brinotra.forshared.utils;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartLogin {
    private final Context context;
    /**
     * When true, every outcome is also shown as a long toast; the outcome is reported to
     * loginResponse either way.
     */
    private final Boolean info;
    public LoginResponse loginResponse;
    private SmartPreferences smartPreferences;
    private String errorInfo;

    public SmartLogin(Context context, Boolean info) {
        this.context = context;
        this.info = info;

        // load preferences
        smartPreferences = new SmartPreferences(context);

        // The request starts inside the constructor, so callers cannot delay it; they can only
        // attach a listener afterwards.
        getToken();
    }

    // api call getToken
    private void getToken() {
        JSONObject json = new JSONObject();
        try {
            json.put("action", "getToken");

            SmartConnection smartConnection = new SmartConnection(context, json.toString(), new SmartConnection.SmartResponse() {
                @Override
                public void onConnectionStart() {
                    // do nothing
                }

                @Override
                public void onConnectionFinish(JSONObject content) {
                    try {
                        if (content != null) {
                            // getBoolean throws JSONException when "error" is missing, which is
                            // reported below as a failure; error objects from SmartConnection
                            // carry both "error" and "msg", e.g. "Failed, #4 timeout".
                            Boolean error = content.getBoolean("error");
                            if (error) {
                                String msg = content.getString("msg");
                                showInfo("Failed, " + msg);
                                if (loginResponse != null) {
                                    loginResponse.onConnectionFinish(true, "Failed, " + msg);
                                }
                            } else {
                                // Both keys have to be present; if only one comes back, nothing is
                                // saved and the failure is "oauth not found".
                                if (content.has("oauth_token") && content.has("oauth_token_secret")) {
                                    String oauth_token = content.getString("oauth_token");
                                    String oauth_token_secret = content.getString("oauth_token_secret");
                                    // save to preferences
                                    smartPreferences.update_oauth(oauth_token, oauth_token_secret);
                                    showInfo("Success");
                                    if (loginResponse != null) {
                                        loginResponse.onConnectionFinish(false, "Update token success");
                                    }
                                } else {
                                    showInfo("Failed, oauth not found");
                                    if (loginResponse != null) {
                                        loginResponse.onConnectionFinish(true, "Failed, oauth not found");
                                    }
                                }
                            }
                        } else {
                            showInfo("Failed, content null");
                            if (loginResponse != null) {
                                loginResponse.onConnectionFinish(true, "Failed, content null");
                            }
                        }
                    } catch (JSONException e) {
                        showInfo("Failed, " + e.getMessage());
                        if (loginResponse != null) {
                            loginResponse.onConnectionFinish(true, "Failed, " + e.getMessage());
                        }
                    }
                }
            });
            smartConnection.execute();
        } catch (JSONException e) {
            // This path runs synchronously during construction, before setLoginResponse can have
            // been called, so only the toast can report it.
            showInfo("Failed, " + e.getMessage());
            if (loginResponse != null) {
                loginResponse.onConnectionFinish(true, "Failed, " + e.getMessage());
            }
        }
    }

    /**
     * The listener has to be set before the reply arrives on the UI thread, otherwise the result
     * is shown only as a toast, if at all.
     */
    public void setLoginResponse(LoginResponse loginResponse) {
        this.loginResponse = loginResponse;
    }

    private void showInfo(String msg) {
        // info is a Boolean object and is unboxed here, so a null value passed to the constructor
        // would throw at this point.
        if (info) {
            // Every message gets the "Update Token " prefix, e.g. "Update Token Success" or
            // "Update Token Failed, content null".
            Toast.makeText(context, "Update Token " + msg, Toast.LENGTH_LONG).show();
        }
    }

    public interface LoginResponse {
        void onConnectionFinish(boolean error, String msg);
    }

}
