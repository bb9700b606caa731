/*
 * Checks a link against a fixed list of host prefixes and opens the screen that matches it. addUrl
 * has to be called before isValid. isValid shows a toast for null, empty, unknown-host or
 * non-direct links. Otherwise it splits the path after the host and routes on its first segment:
 * folder-like segments open ViewFolder, "u" opens ViewUsers, and anything else opens ViewFiles.
 * Each screen gets the second segment as its id and the slid_in/slid_out transition.
 */
package com.brinotra.forshared.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.brinotra.forshared.R;
import com.brinotra.forshared.activity.ViewFiles;
import com.brinotra.forshared.activity.ViewFolder;
import com.brinotra.forshared.activity.ViewUsers;

import org.apache.commons.lang3.StringUtils;

public class ValidationUrl {
    private final Context context;
    private final Activity activity;
    private String url;

    // constructor
    public ValidationUrl(Context context) {
        this.context = context;

        // The context has to be an Activity; any other Context makes this cast throw
        // ClassCastException in the constructor.
        this.activity = (Activity) context;
    }

    // add Url
    public void addUrl(String url) {
        this.url = url;
    }

    // start validation
    public void isValid() {
        if (url == null) {
            Toast.makeText(context, context.getResources().getString(R.string.validurl_urlnull), Toast.LENGTH_LONG).show();
        } else if (url.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.validurl_urlempty), Toast.LENGTH_LONG).show();
        } else {
            String pathUrl = null;
            if (StringUtils.startsWithIgnoreCase(url, "http://www.4shared.com/")) {
                pathUrl = StringUtils.removeStartIgnoreCase(url, "http://www.4shared.com/");
            } else if (StringUtils.startsWithIgnoreCase(url, "https://www.4shared.com/")) {
                pathUrl = StringUtils.removeStartIgnoreCase(url, "https://www.4shared.com/");
            } else if (StringUtils.startsWithIgnoreCase(url, "http://4shared.com/")) {
                pathUrl = StringUtils.removeStartIgnoreCase(url, "http://4shared.com/");
            } else if (StringUtils.startsWithIgnoreCase(url, "https://4shared.com/")) {
                pathUrl = StringUtils.removeStartIgnoreCase(url, "https://4shared.com/");
            } else if (StringUtils.startsWithIgnoreCase(url, "4shared.com/")) {
                pathUrl = StringUtils.removeStartIgnoreCase(url, "4shared.com/");
            } else if (StringUtils.startsWithIgnoreCase(url, "http://www.4shared.tech/")) {
                pathUrl = StringUtils.removeStartIgnoreCase(url, "http://www.4shared.tech/");
            } else if (StringUtils.startsWithIgnoreCase(url, "https://www.4shared.tech/")) {
                pathUrl = StringUtils.removeStartIgnoreCase(url, "https://www.4shared.tech/");
            } else if (StringUtils.startsWithIgnoreCase(url, "http://4shared.tech/")) {
                pathUrl = StringUtils.removeStartIgnoreCase(url, "http://4shared.tech/");
            } else if (StringUtils.startsWithIgnoreCase(url, "https://4shared.tech/")) {
                pathUrl = StringUtils.removeStartIgnoreCase(url, "https://4shared.tech/");
            } else if (StringUtils.startsWithIgnoreCase(url, "4shared.tech/")) {
                pathUrl = StringUtils.removeStartIgnoreCase(url, "4shared.tech/");
            } else {
                // No prefix matched, so pathUrl stays null and the routing below is skipped.
                Toast.makeText(context, context.getResources().getString(R.string.validurl_urlnotshared, url), Toast.LENGTH_LONG).show();
            }

            if (pathUrl != null) {
                // split drops trailing empty strings, so "folder/abc/" gives ["folder", "abc"],
                // while "folder/" and "" each give a single element.
                String[] strings = pathUrl.split("/");
                // Tested before the length check, so a "q/..." path is rejected even when it has
                // two or more segments.
                if (StringUtils.equalsIgnoreCase(strings[0], "q")) {
                    Toast.makeText(context, context.getResources().getString(R.string.validurl_urlnotdirect, url), Toast.LENGTH_LONG).show();
                } else if (strings.length < 2) {
                    Toast.makeText(context, context.getResources().getString(R.string.validurl_urlnotdirect, url), Toast.LENGTH_LONG).show();
                } else if (StringUtils.equalsIgnoreCase(strings[0], "folder") || StringUtils.equalsIgnoreCase(strings[0], "all-images") || StringUtils.equalsIgnoreCase(strings[0], "playlist") || StringUtils.equalsIgnoreCase(strings[0], "dir")) {
                    Intent intent = new Intent(context, ViewFolder.class);
                    intent.putExtra("parentId", strings[1]);
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                } else if (StringUtils.equalsIgnoreCase(strings[0], "u")) {
                    Intent intent = new Intent(context, ViewUsers.class);
                    // For example, "u/xyz" opens ViewUsers with ownerId "xyz".
                    intent.putExtra("ownerId", strings[1]);
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                } else {
                    Intent intent = new Intent(context, ViewFiles.class);
                    // Any other first segment, e.g. "s/abc/name.pdf", is treated as a file link
                    // and passes "abc" as fileid.
                    intent.putExtra("fileid", strings[1]);
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            }
        }
    }
}
