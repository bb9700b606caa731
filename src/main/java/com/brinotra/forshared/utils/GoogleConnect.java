/*
 * Runs one Google custom search request off the main thread and hands the parsed JSON back through
 * a callback. The constructor fixes the query, sort suffix, result offset and user agent.
 * onPreExecute signals the start through onConnect, doInBackground builds the URL, sends a GET and
 * parses the body, and onPostExecute delivers the JSONObject. That object is null when any step
 * throws or the body is empty. The OnConnectResponse must be non-null, since both callbacks call
 * it without a check.
 */
package com.brinotra.forshared.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;

import com.brinotra.forshared.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleConnect extends AsyncTask<String, String, JSONObject> {

    private final Context context;
    /**
     * Seconds since the epoch, sent as the nocache parameter so that requests made in different
     * seconds get different URLs.
     */
    private final long timestamp;
    private final int page;
    private final int start;
    private final String query;
    private final GlobalUtils globalUtils;
    private final String targetDomain;
    private final OnConnectResponse onConnectResponse;
    private String ua;
    /**
     * Appended as is right after the encoded query, with no separator or encoding, so any extra
     * parameter it carries must already begin with "&" and be URL-encoded.
     */
    private String sort = "";

    public GoogleConnect(Context activity, String text, int pg, String srt, GlobalUtils global,
                         OnConnectResponse onResponse) {

        context = activity;
        query = text;
        page = pg;
        onConnectResponse = onResponse;
        globalUtils = global;
        sort = srt;

        timestamp = System.currentTimeMillis() / 1000L;
        // Result offset that matches num=20 in the URL; for example page 0 starts at 0 and page 2
        // starts at 40.
        start = page * 20;
        // The resource user agent is the fallback and is replaced only when globalUtils exists and
        // returns a non-null agent.
        ua = activity.getResources().getString(R.string.defaultUa);
        if (globalUtils != null) {

            String uagent = globalUtils.getUA();
            if (uagent != null) ua = uagent;

        }

        targetDomain = "www.googleapis.com";

    }

    /**
     * onConnect runs on the UI thread before the request; onResult runs on the UI thread
     * afterwards and may receive null.
     */
    public interface OnConnectResponse {

        void onConnect();

        void onResult(JSONObject jsonObject);

    }

    @Override
    protected void onPreExecute() {
        //Here you can start loader
        onConnectResponse.onConnect();
    }

    @Override
    protected JSONObject doInBackground(String... arg0) {

        // Stays null unless a non-empty body is read and parses as a JSON object.
        JSONObject contentJSON = null;
        BufferedReader reader;
        HttpsURLConnection conn = null;

        try {

            // Url field
            String q = URLEncoder.encode(query, "utf-8");
            // Applies a permit-all StrictMode policy to this background thread only.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // Verifies the certificate against the fixed target domain
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    HostnameVerifier hv =
                            HttpsURLConnection.getDefaultHostnameVerifier();
                    return hv.verify(targetDomain, session);
                }
            };

            // Building url
            URL url = new URL("https://www.googleapis.com/customsearch/v1element?key=YOUR_API_KEY&rsz=filtered_cse&num=20&hl=en&prettyPrint=false&source=gcsc&gss=.com&sig=YOUR_SIGNATURE&cx=YOUR_SEARCH_ENGINE_ID&q="+q+sort+"&googlehost=www.google.com&nocache=" + timestamp + "&start=" + start);

            // Creating request
            conn = (HttpsURLConnection) url.openConnection();
            conn.setHostnameVerifier(hostnameVerifier);
            // A redirect response is not followed to another location.
            conn.setInstanceFollowRedirects(false);
            // Timeouts are in milliseconds, 10 s for reads and 15 s for connecting; either one
            // surfaces as an IOException and the result stays null.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);

            // Headers
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Host", "www.googleapis.com");
            conn.setRequestProperty("User-Agent", ua);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("X-Client-Data", "CKO2yQEIxLbJAQj9lcoB");
            conn.setRequestProperty("Referer", "https://cse.google.com/cse/lookandfeel/layout?cx=YOUR_SEARCH_ENGINE_ID");
            conn.setRequestProperty("Accept-Language", "en-US,en;q=0.8,id;q=0.6,ms;q=0.4");

            // Sending request
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();

            // Fetching response
            Charset chr = Charset.forName("UTF-8");
            // StandardCharsets exists only from KitKat (API 19), so older devices keep the
            // Charset.forName lookup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) chr = StandardCharsets.UTF_8;
            reader = new BufferedReader(new InputStreamReader(is, chr), 8192);

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line + "\n");
            is.close();
            String jsp = sb.toString();

            // Convert String to JSON
            if (jsp != null && !jsp.isEmpty()) contentJSON = new JSONObject(jsp);

        } catch (UnsupportedEncodingException | MalformedURLException | ProtocolException ignored) {
        } catch (IOException | JSONException ignored) {
        } finally {
            // Runs on success and on failure alike, so the connection is released on every path.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return contentJSON;

    }

    /**
     * Runs on the UI thread, so onResult can update views directly.
     */
    @Override
    protected void onPostExecute(JSONObject result) {
        //Here you can stop loader and return result
        onConnectResponse.onResult(result);
    }

}
