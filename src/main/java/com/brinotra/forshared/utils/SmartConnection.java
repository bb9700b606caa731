/*
 * Sends one encrypted POST request to the API and hands the decrypted JSON reply to a
 * SmartResponse listener on the UI thread. The constructor captures the user agent and API URL,
 * and encrypts the request body with the native library before execute is called. doInBackground
 * writes that body, reads the reply and decrypts it. Any failure is recorded as a numbered message
 * in errorMsg, and onPostExecute turns it into an object with "error" true. The listener first
 * gets onConnectionStart and then onConnectionFinish with either the reply or that error object.
 */
package com.brinotra.forshared.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;

import com.brinotra.forshared.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartConnection extends AsyncTask<String, String, JSONObject> {
    private String TAG = getClass().getSimpleName();

    private SmartResponse smartResponse;
    private String ua;
    private String apiUrl;
    private String dataEncrypt;
    private Context context;
    /**
     * Written by the constructor or the background thread and read in onPostExecute; the "#n"
     * prefix tells which stage failed.
     */
    private String errorMsg;

    static {
        // Runs once when the class is loaded, so the two native methods below are bound before any
        // constructor can call nganjukEncrypt.
        System.loadLibrary("nganjuk");
    }

    public SmartConnection(Context context, String data, SmartResponse smartResponse) {
        // set param
        this.smartResponse = smartResponse;
        this.context = context;

        // set user agent
        GlobalUtils globalUtils = new GlobalUtils(context);
        ua = globalUtils.getUA();

        // check param null or not
        if (context == null || data == null) {
            // apiUrl and dataEncrypt stay null on this path, which makes doInBackground skip the
            // request and record "#9" instead.
            errorMsg = "Content or Data null";
        } else {
            // set api url
            SmartConfigure smartConfigure = new SmartConfigure();
            apiUrl = smartConfigure.getApiUrl();

            // Encryption happens here on the constructing thread, so the background thread only
            // sends the finished body.
            dataEncrypt = nganjukEncrypt(context, data);
        }
    }

    // event before doInBackground
    @Override
    protected void onPreExecute() {
        smartResponse.onConnectionStart();
    }

    // thread background
    @Override
    protected JSONObject doInBackground(String... strings) {
        // The request runs only when the constructor reached its else branch and the native call
        // returned a non-null body.
        if (context != null && dataEncrypt != null) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(apiUrl);
                conn = (HttpURLConnection) url.openConnection();

                // set request headers
                conn.setRequestProperty("User-Agent", ua);
                conn.setRequestProperty("X-Client-Name", context.getApplicationContext().getPackageName());
                // The read timeout is 10 s and the connect timeout is 15 s; hitting either throws
                // an IOException that ends up as "#4".
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // set content post to server
                OutputStream os = conn.getOutputStream();
                Charset charset = Charset.forName("UTF-8");
                // Both branches yield the same UTF-8 charset, which is reused below to decode the
                // reply.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    charset = StandardCharsets.UTF_8;
                }
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, charset));
                writer.write(dataEncrypt);
                writer.flush();
                // The body is flushed and the stream closed before getResponseCode, which is what
                // actually waits for the server's answer.
                writer.close();
                os.close();

                // connect to server
                conn.connect();

                // check response
                int httpCode = conn.getResponseCode();
                String contentType = conn.getContentType();
                // The status is compared as text, so any code whose decimal form starts with "20"
                // counts as success, e.g. 200 or 204, while 302 or 404 go to "#7".
                if (StringUtils.startsWith(String.valueOf(httpCode), "20")) {

                    // read buffer response
                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset), 8192);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // Every line, including the last one, gets a "\n" appended, so the
                        // decryptor receives the reply with a trailing newline.
                        sb.append(line + "\n");
                    }
                    is.close();

                    String content = sb.toString();
                    String contentDecrypt = nganjukDecrypt(content);

                    // Throws JSONException if the decrypted text is not a JSON object, which is
                    // recorded as "#5".
                    return new JSONObject(contentDecrypt);
                } else {
                    // For example, a 404 with an HTML body is recorded as "#7 404 text/html".
                    errorMsg = "#7 " + httpCode + " " + contentType;
                }
            } catch (MalformedURLException e) {
                // The first three exception types are all IOExceptions, so they have to be caught
                // before the IOException clause to get their own numbers.
                errorMsg = "#1 " + e.getMessage();
            } catch (UnsupportedEncodingException e) {
                errorMsg = "#2 " + e.getMessage();
            } catch (ProtocolException e) {
                errorMsg = "#3 " + e.getMessage();
            } catch (IOException e) {
                errorMsg = "#4 " + e.getMessage();
            } catch (JSONException e) {
                errorMsg = "#5 " + e.getMessage();
            } catch (Exception e) {
                // Catches any other exception, including runtime ones, so that the task still
                // reaches onPostExecute with a message.
                errorMsg = "#6 " + e.getMessage();
            } finally {
                if (conn != null) {
                    // The return inside try still passes through finally, so the connection is
                    // released on success as well as on failure.
                    conn.disconnect();
                }
            }
        } else {
            errorMsg = "#9 context or Crypto null";
        }

        // Every path that does not return a parsed reply reaches this line, with errorMsg set by
        // one of the numbered cases.
        return null;
    }

    // after doInBackground return content http/error
    @Override
    protected void onPostExecute(JSONObject content) {
        // A null result becomes an error object; "#8" is used only when no stage recorded a
        // message.
        if (content == null) {
            if (errorMsg != null && !errorMsg.isEmpty()) {
                content = jsonError(errorMsg);
            } else {
                content = jsonError("#8 unknow error");
            }
        }

        // content can still be null here, but only if jsonError could not build its object.
        smartResponse.onConnectionFinish(content);
    }

    @Nullable
    private JSONObject jsonError(String msg) {
        // errors naming the api host are shown as slow internet
        if (StringUtils.contains(msg, "apps.example")) {
            // The whole message, including its "#n" prefix, is replaced by the localized text.
            msg = context.getResources().getString(R.string.inet_slow);
        }

        JSONObject json = new JSONObject();
        try {
            json.put("error", true);
            json.put("msg", msg);
        } catch (JSONException e) {
            // If a put fails, the method returns null, which is why it is marked @Nullable.
            json = null;
        }

        return json;
    }

    private native String nganjukEncrypt(Context context, String data);

    private native String nganjukDecrypt(String content);

    /**
     * Both callbacks are invoked from onPreExecute and onPostExecute, so they run on the thread
     * that called execute and on the UI thread respectively.
     */
    public interface SmartResponse {
        void onConnectionStart();

        void onConnectionFinish(JSONObject content);
    }

}
