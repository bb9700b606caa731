/*
 * Runs one authenticated GET against an API URL on a background thread and always hands the
 * callback a JSONObject. onPreExecute calls onApiStart on the UI thread, doInBackground performs
 * the request and turns every outcome into JSON, and onPostExecute passes the result to
 * onApiFinish. A success body is parsed as-is, and a redirect becomes a single redirectUrl field.
 * Errors and exceptions become the jsonError shape with error, msg and code, so callers tell
 * failures apart by the error key.
 */
package com.brinotra.forshared.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Smart4shared extends AsyncTask<String, String, JSONObject> {

    public interface ApiResponse {
        void onApiStart();
        void onApiFinish(JSONObject content);
    }

    private ApiResponse apiResponse;
    private Context context;
    private String apiUrl;
    private String xclient;
    private String oauth;
    private String targetDomain;

    public Smart4shared(Context context, String apiUrl, String oauth, String xclient, ApiResponse apiResponse) {
        this.context = context;
        this.apiResponse = apiResponse;
        this.apiUrl = apiUrl;
        this.oauth = oauth;
        this.xclient = xclient;

        targetDomain = "api.4shared.com";
    }

    @Override
    protected void onPreExecute() {
        apiResponse.onApiStart();
    }

    @Override
    protected JSONObject doInBackground(String... strings) {

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        HttpsURLConnection conn = null;
        InputStream is;
        int http_code;
        BufferedReader reader;
        StringBuilder sb;
        String line;
        String content;
        String msg;

        JSONObject object;

        try {

            conn = (HttpsURLConnection) new URL(apiUrl).openConnection();
            // Redirects are not followed, so a 3xx reply reaches the branch below and its Location
            // can be returned to the caller.
            conn.setInstanceFollowRedirects(false);
            conn.setReadTimeout(10000); // 10 seconds
            conn.setConnectTimeout(15000); // 15 seconds
            conn.setRequestMethod("GET");
            //-- header
            conn.setRequestProperty("Host", "api.4shared.com");
            conn.setRequestProperty("User-Agent", "Android");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-Client-Version", xclient);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Authorization", "OAuth " + oauth);
            conn.setDoInput(true);
            conn.connect();

            http_code = conn.getResponseCode();

            // The test is on the decimal text of the status, so only codes starting with 20, such
            // as 200 or 204, count as success; 226 falls to the error branch. Likewise, the "30"
            // test below matches 300 to 309.
            if(StringUtils.startsWith(String.valueOf(http_code), "20")) {

                //-- response ok

                is = conn.getInputStream();

                //-- JSONObject
                Charset utf8 = Charset.forName("UTF-8");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    utf8 = StandardCharsets.UTF_8;
                }
                reader = new BufferedReader(new InputStreamReader(is, utf8), 8192);
                sb = new StringBuilder();
                // Lines are rejoined with newlines, which are harmless whitespace for JSON. A body
                // that is not a JSON object makes the constructor throw, and the JSONException
                // catch turns that into an error with code 0.
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                is.close();

                content = sb.toString();

                if (content != null) {
                    return new JSONObject(content);
                } else {
                    return jsonError("content null", http_code);
                }
            } else if(StringUtils.startsWith(String.valueOf(http_code), "30")) {

                //-- redirect response
                String redirectUrl = conn.getHeaderField("Location");

                // A missing Location header still yields an object, with an empty redirectUrl, so
                // the caller never gets null here.
                if (redirectUrl == null) {
                    redirectUrl = "";
                }

                object = new JSONObject();
                object.put("redirectUrl", redirectUrl);

                return object;

            } else {

                //-- error response

                is = conn.getErrorStream();
                // An error reply with no body has no stream.
                if (is == null) {
                    return jsonError("http code " + http_code, http_code);
                }
                reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                is.close();

                content = sb.toString();

                if (content != null) {

                    // The body's own message and code take precedence over the HTTP status. A 404
                    // whose body lacks those keys becomes {"error":true,"msg":"http code
                    // 404","code":404}. A non-JSON body, such as an HTML page, ends in the
                    // JSONException catch instead.
                    JSONObject jobj = new JSONObject(content);

                    if(jobj.has("message") && jobj.has("code")) {
                        return jsonError(jobj.getString("message"), jobj.getInt("code"));
                    } else {
                        msg = "http code " + http_code;
                        return jsonError(msg, http_code);
                    }

                } else {
                    msg = "http code " + http_code;
                    return jsonError(msg, http_code);
                }
            }

        } catch (MalformedURLException e) {
            // MalformedURLException, ProtocolException and UnsupportedEncodingException are
            // subclasses of IOException, so their catches must stay before the IOException one.
            // Each catch prefixes the exception's class name and uses code 0, which no HTTP status
            // has.
            return jsonError("MalformedURLException " + e.getMessage(), 0);
        } catch (ProtocolException e) {
            return jsonError("ProtocolException " + e.getMessage(), 0);
        } catch (JSONException e) {
            return jsonError("JSONException " + e.getMessage(), 0);
        } catch (UnsupportedEncodingException e) {
            return jsonError("UnsupportedEncodingException " + e.getMessage(), 0);
        } catch (IOException e) {
            return jsonError("IOException " + e.getMessage(), 0);
        } finally {
            // This runs on every return path, including the returns inside try, so the connection
            // is released however the request ends.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject content) {
        apiResponse.onApiFinish(content);
    }

    /**
     * Builds the failure shape that every error path shares: error set to true, a readable msg,
     * and a code that is the HTTP or body code, or 0 for exceptions.
     */
    private JSONObject jsonError(String msg, int code) {
        JSONObject json = new JSONObject();
        try {
            json.put("error", true);
            json.put("msg", msg);
            json.put("code", code);
        } catch (JSONException e) {}
        return json;
    }

}
