/*
 * Maps a file name's extension to an icon name using two parallel string-array resources, where
 * the icon at index i belongs to the extension at index i. A missing or unlisted extension yields
 * "file_unknown". When sendServer is true, an unlisted extension is also reported with its MIME
 * type through a SmartConnection request with action "addicon", whose result is ignored.
 */
package com.brinotra.forshared.utils;

import android.content.Context;

import com.brinotra.forshared.R;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartIcon {
    private Context context;
    private String icon = "file_unknown";
    private String ext;
    private String mime;

    public SmartIcon(Context context, String filename, String mime, boolean sendServer) {
        this.context = context;
        this.mime = mime;
        if (filename != null && !filename.isEmpty()) {
            // getExtension returns the text after the last dot, or an empty string when there is
            // no dot; for example, "Song.MP3" gives "MP3", which is lowercased below to "mp3".
            ext = FilenameUtils.getExtension(filename);
        }

        String[] exts = context.getResources().getStringArray(R.array.ext);
        String[] icons = context.getResources().getStringArray(R.array.icon);
        List<String> iconArray = Arrays.asList(icons);
        List<String> extArray = Arrays.asList(exts);
        if (ext != null) {
            ext = ext.toLowerCase();
            // check in ext or not
            if (extArray.contains(ext)) {
                // indexOf picks the first matching entry, and the icon array has to be at least as
                // long as the extension array or get throws.
                int indexof = extArray.indexOf(ext);
                icon = iconArray.get(indexof);
            } else {
                // fallback icon
                icon = "file_unknown";

                // report unknown extension to server
                if (sendServer) {
                    sendServer();
                }
            }
        } else {
            icon = "file_unknown";
        }
    }

    public String getIcon() {
        // icon is only ever set to resource entries or "file_unknown", so the fallback here covers
        // only a null resource entry.
        return icon != null ? icon : "file_unknown";
    }

    private void sendServer() {
        // Both the extension and the MIME type have to be non-empty, otherwise nothing is sent.
        if (ext != null && !ext.isEmpty() && mime != null && !mime.isEmpty()) {
            JSONObject json = new JSONObject();
            try {
                json.put("action", "addicon");
                json.put("ext", ext);
                json.put("mime", mime);

                SmartConnection smartConnection = new SmartConnection(context, json.toString(), new SmartConnection.SmartResponse() {
                    @Override
                    public void onConnectionStart() {

                    }

                    @Override
                    public void onConnectionFinish(JSONObject content) {
                        // do nothing
                    }
                });
                // The request is sent in the background and the reply goes to the empty listener
                // above, so the icon chosen in the constructor never depends on it.
                smartConnection.execute();
            } catch (JSONException e) {
                // do nothing
            }
        }
    }
}
