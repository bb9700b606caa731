/*
 * Downloads an image from a URL on a background thread and decodes it into a Bitmap for a
 * callback. The constructor records an error text up front when the context or link is missing,
 * and doInBackground then returns null at once. onPostExecute always calls onBitmapComplete with
 * the bitmap, which may be null, and the tag-prefixed error text.
 */
package com.brinotra.forshared.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SmartBitmap extends AsyncTask<Bitmap, Void, Bitmap> {

    public interface onBitmapResponse {
        void onBitmapComplete(Bitmap bitmap, String error);
    }

    private onBitmapResponse bitmapResponse;
    private Context context;
    private String ua;
    private String link;
    /**
     * Written on the background thread and read in onPostExecute. Each failure sets a numbered
     * prefix, #1 to #4, that tells which step failed.
     */
    private String errorMsg;
    private String TAG = getClass().getSimpleName();

    public SmartBitmap(Context context, String link, onBitmapResponse bitmapResponse) {
        this.context = context;
        this.link = link;
        this.bitmapResponse = bitmapResponse;

        GlobalUtils globalUtils = new GlobalUtils(context);
        this.ua = globalUtils.getUA();

        if (context == null || link == null || link.isEmpty()) {
            errorMsg = "#1 context or link null";
        }
    }

    @Override
    protected Bitmap doInBackground(Bitmap... voids) {

        if (context == null || link == null || link.isEmpty()) {
            return null;
        }

        Bitmap bitmap = null;
        HttpURLConnection connection = null;

        try {

            URL url = new URL(link);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", ua);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.connect();

            int status = connection.getResponseCode();

            InputStream in = connection.getInputStream();

            // Only status 200 is decoded. decodeStream returns null for data it cannot decode, and
            // that case leaves errorMsg unset.
            if (status == HttpURLConnection.HTTP_OK && in != null) {
                bitmap = BitmapFactory.decodeStream(in);
            } else {
                errorMsg = "#2 stream null or status " + status;
            }

        } catch (MalformedURLException e) {
            errorMsg = "#3 " + e.getMessage();
        } catch (IOException e) {
            errorMsg = "#4 " + e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // The error text is never null because it is built by concatenation, so callers should
        // test the bitmap for null rather than the string.
        bitmapResponse.onBitmapComplete(bitmap, TAG + " " + errorMsg);
    }
}
