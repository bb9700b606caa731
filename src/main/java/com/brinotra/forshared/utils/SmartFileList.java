/*
 * Fetches a plain, unencrypted JSON document with a GET request to a URL supplied by the caller,
 * and passes it to a ListResponse listener on the UI thread. Unlike SmartConnection,
 * doInBackground turns every failure into an object with "error" true and a message naming the
 * failure kind, so onPostExecute only forwards the result. The listener gets onConnectionStart
 * before the request and onConnectionFinish after it.
 */
package com.brinotra.forshared.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartFileList extends AsyncTask<String, String, JSONObject> {

    private final String userAgent;
    private final String apiUrl;
    private final Context context;
    private final ListResponse listResponse;

    /**
     * apiUrl is used as the full request URL; a malformed value fails only later, in
     * doInBackground, as a "MalformedURLException ..." error object.
     */
    public SmartFileList(Context context, String apiUrl, ListResponse listResponse) {
        this.context = context;
        this.apiUrl = apiUrl;
        this.listResponse = listResponse;

        // get user agent
        GlobalUtils globalUtils = new GlobalUtils(context);
        this.userAgent = globalUtils.getUA();
    }

    @Override
    protected void onPreExecute() {
        listResponse.onConnectionStart();
    }

    @Override
    protected JSONObject doInBackground(String... strings) {
        JSONObject jsonObject;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(apiUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Nothing is written to the connection, so connect only opens it; getResponseCode
            // below waits for the reply.
            conn.connect();

            int httpCode = conn.getResponseCode();

            // As in SmartConnection, the status is tested as text: 200 and 204 pass, while 301 or
            // 500 produce "Invalid HTTP CODE 301" or "Invalid HTTP CODE 500".
            if (StringUtils.startsWith(String.valueOf(httpCode), "20")) {
                InputStream is = conn.getInputStream();
                Charset charset = Charset.forName("UTF-8");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    charset = StandardCharsets.UTF_8;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset), 8192);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Each line gets "\n" appended, which JSON parsing treats as whitespace.
                    sb.append(line + "\n");
                }
                is.close();

                String content = sb.toString();

                // Throws JSONException if the body is not a single JSON object, for example a
                // top-level array.
                jsonObject = new JSONObject(content);
            } else {
                jsonObject = jsonError("Invalid HTTP CODE " + httpCode);
            }
        } catch (MalformedURLException e) {
            jsonObject = jsonError("MalformedURLException " + e.getMessage());
        } catch (ProtocolException e) {
            // ProtocolException and MalformedURLException are subclasses of IOException, so they
            // have to be caught before it to keep their own labels.
            jsonObject = jsonError("ProtocolException " + e.getMessage());
        } catch (IOException e) {
            jsonObject = jsonError("IOException " + e.getMessage());
        } catch (JSONException e) {
            jsonObject = jsonError("JSONException " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Every path assigns jsonObject; it is null only if jsonError itself failed.
        return jsonObject;
    }

    @Override
    protected void onPostExecute(JSONObject content) {
        listResponse.onConnectionFinish(content);
    }

    @Nullable
    private JSONObject jsonError(String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("error", true);
            // Every caller in this class passes a labelled message, so an exception without a
            // message gives text such as "IOException null" rather than reaching this fallback.
            if (msg == null || msg.isEmpty()) {
                json.put("msg", "Unknow Error");
            } else {
                json.put("msg", msg);
            }
        } catch (JSONException e) {
            json = null;
        }

        return json;
    }

    public interface ListResponse {
        void onConnectionStart();

        void onConnectionFinish(JSONObject content);
    }
}
