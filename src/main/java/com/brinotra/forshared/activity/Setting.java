/*
 * Settings screen that shows and changes the save path, toggles two thumbnail preferences and
 * shows the app's package name and version. All controls are wired up only when the device is
 * online; offline, a notice replaces the scroll content and nothing else is set up. A new folder
 * arrives one of two ways: the DirectoryChooser dialog calls back through onDirSelected and
 * onDirCancel, and the system folder-tree picker (request code 42) returns through
 * onActivityResult. Both ways write the folder to SmartPreferences and to the pathsave label. The
 * tree-picker way also stores the tree URI and a copy-file flag.
 */
package com.brinotra.forshared.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.forshared.R;
import com.brinotra.forshared.fragment.DirectoryChooser;
import com.brinotra.forshared.fragment.StorageFramework;
import com.brinotra.forshared.utils.FileUtils;
import com.brinotra.forshared.utils.GlobalUtils;
import com.brinotra.forshared.utils.GoogleLibs;
import com.brinotra.forshared.utils.SmartPreferences;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements DirectoryChooser.DirectoryResult so the chooser dialog created in onCreate can hand
 * the picked folder back to this activity.
 */
public class Setting extends Menu implements DirectoryChooser.DirectoryResult {
    private Context context;
    private Resources res;

    /**
     * Current save folder, kept in step with the pathsave label and SmartPreferences; every
     * assignment below writes all three.
     */
    private String savePath;

    private TextView pathsave;

    private GlobalUtils globalUtils;
    /**
     * Created only in the online branch of onCreate. Each show and dismiss is guarded by isAdded
     * so the dialog is never added twice.
     */
    private DirectoryChooser directoryChooser;
    private FileUtils fileUtils;
    private SmartPreferences smartPreferences;
    /**
     * Intro dialog shown before the tree picker while the SAF tutorial preference is true. Unlike
     * directoryChooser it is created whether or not the device is online.
     */
    private StorageFramework storageFramework;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        context = this;
        res = getResources();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.setting_title));
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        globalUtils = new GlobalUtils(this);
        fileUtils = new FileUtils(this);
        smartPreferences = new SmartPreferences(this);
        storageFramework = new StorageFramework();

        LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        NestedScrollView nestedScroll = (NestedScrollView) findViewById(R.id.nestedScroll);

        pathsave = (TextView) findViewById(R.id.pathsave);
        pathsave.setTypeface(null, Typeface.ITALIC);
        Button buttonChange = (Button) findViewById(R.id.buttonChange);

        TextView aboutTitle = (TextView) findViewById(R.id.aboutTitle);
        TextView packageName = (TextView) findViewById(R.id.packageName);
        TextView appVersion = (TextView) findViewById(R.id.appVersion);
        TextView appDesc = (TextView) findViewById(R.id.appDesc);

        final CheckBox checkboxThumb = (CheckBox) findViewById(R.id.checkboxThumb);
        final CheckBox checkboxThumbIcon = (CheckBox) findViewById(R.id.checkboxThumbIcon);

        // Offline, the early branch hides the settings and skips every listener, the chooser and
        // the about section.
        if (!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.GONE);
        } else {
            // Read from MainActivity's static field; the null check skips all four calls when that
            // field is not set.
            GoogleLibs googleLibs = MainActivity.googleLibs;
            if (googleLibs != null) {
                googleLibs.admob(adView);
                googleLibs.LoadAds();
                googleLibs.analytics();
                googleLibs.displayInterstitial();
            }
            // The stored value is applied before the listener is attached, so restoring it does
            // not write the same value back to preferences.
            if (smartPreferences.getHDThumb()) {
                checkboxThumb.setChecked(true);
            } else {
                checkboxThumb.setChecked(false);
            }
            checkboxThumb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Runs on every toggle and saves the new state at once; isChecked() matches
                    // the b argument here.
                    if (checkboxThumb.isChecked()) {
                        smartPreferences.updateHDThumb(true);
                    } else {
                        smartPreferences.updateHDThumb(false);
                    }

                }
            });
            if (smartPreferences.getImageIcon()) {
                checkboxThumbIcon.setChecked(true);
            } else {
                checkboxThumbIcon.setChecked(false);
            }

            checkboxThumbIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (checkboxThumbIcon.isChecked()) {
                        smartPreferences.updateImageIcon(true);
                    } else {
                        smartPreferences.updateImageIcon(false);
                    }
                }
            });
            savePath = smartPreferences.getSavePath();
            pathsave.setText(savePath);

            directoryChooser = new DirectoryChooser();
            directoryChooser.setDirectoryResult(this);

            // Fallbacks kept if the package lookup fails: version shows as "0" and the package
            // name is empty.
            String version = "0";
            String pkgName = "";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
                pkgName = pInfo.packageName;
            } catch (PackageManager.NameNotFoundException e) { }

            aboutTitle.setText(res.getString(R.string.setting_abouttitle, res.getString(R.string.app_name)));
            packageName.setText(res.getString(R.string.setting_packagename, pkgName));
            final String finalPkgName = pkgName;
            packageName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Tries the store app's market: scheme first. If no activity handles it,
                        // ActivityNotFoundException switches to the web page for the same package
                        // id.
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+finalPkgName));
                        startActivity(myIntent);
                    } catch (ActivityNotFoundException e) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+finalPkgName));
                        startActivity(myIntent);
                    }
                }
            });
            appVersion.setText(res.getString(R.string.setting_appversion, version));
            // Without LinkMovementMethod, links in the HTML description would render but not
            // respond to taps.
            appDesc.setMovementMethod(LinkMovementMethod.getInstance());

            // From API 24 the flags overload of fromHtml is used; older releases only have the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                appDesc.setText(Html.fromHtml(res.getString(R.string.setting_desc, res.getString(R.string.app_name)), Html.FROM_HTML_MODE_LEGACY));
            } else {
                appDesc.setText(Html.fromHtml(res.getString(R.string.setting_desc, res.getString(R.string.app_name))));
            }

            buttonChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picks how to choose a folder. Below KitKat, or with no external SD card, the
                    // in-app chooser opens. With a writable external card the chooser also opens.
                    // With a card that is not writable, the system tree picker is launched, after
                    // the intro dialog if the tutorial preference is set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (fileUtils.getExtSdCard() != null) {
                            if (fileUtils.extSdCardWritable()) {
                                if (!directoryChooser.isAdded()) {
                                    directoryChooser.show(getFragmentManager(), "Directory Chooser");
                                }
                            } else {
                                if (smartPreferences.getSAFtutorial()) {
                                    if (storageFramework != null && !storageFramework.isAdded()) {
                                        storageFramework.show(getFragmentManager(), "Storage Framework");

                                        // The listener is set right after show(); tapping continue
                                        // in the intro dialog launches the tree picker with
                                        // request code 42, the code onActivityResult handles.
                                        storageFramework.setContinueListener(new StorageFramework.ContinueListener() {
                                            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                                            @Override
                                            public void onContinue() {
                                                // Any exception from starting the tree picker falls
                                                // back to the in-app chooser, so the user always
                                                // gets some way to pick a folder.
                                                try {
                                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                    startActivityForResult(intent, 42);
                                                } catch (Exception e) {
                                                    if (!directoryChooser.isAdded()) {
                                                        directoryChooser.show(getFragmentManager(), "Directory Chooser");
                                                    }
                                                }
                                            }
                                        });

                                    }
                                } else {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                        startActivityForResult(intent, 42);
                                    } catch (Exception e) {
                                        if (!directoryChooser.isAdded()) {
                                            directoryChooser.show(getFragmentManager(), "Directory Chooser");
                                        }
                                    }
                                }
                            }
                        } else {
                            if (!directoryChooser.isAdded()) {
                                directoryChooser.show(getFragmentManager(), "Directory Chooser");
                            }
                        }
                    } else {
                        if (!directoryChooser.isAdded()) {
                            directoryChooser.show(getFragmentManager(), "Directory Chooser");
                        }
                    }
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled picker changes nothing. The request code is not checked, so any OK result is
        // treated as a folder-tree result.
        if (resultCode == RESULT_OK) {
            Uri treeUri = resultData.getData();
            // Decoding turns the encoded colon back into ':' before splitting. For example, a tree
            // URI ending "/tree/primary%3ADownload" decodes to ".../tree/primary:Download" and
            // splits into three parts: "content",
            // "//com.android.externalstorage.documents/tree/primary" and "Download".
            String url = Uri.decode(treeUri.toString());
            String[] split = url.split(":");
            int lenSplit = split.length;

            // The primary test must come first: every tree from this provider contains
            // "com.android.externalstorage.documents" in split[1], so reversing the order would
            // send internal-storage picks to the external-card branch.
            if (StringUtils.containsIgnoreCase(split[1], "primary")) {
                String sdCard = fileUtils.getSdCard();

                if (sdCard != null) {
                    smartPreferences.updateTreeUri(treeUri.toString());
                    smartPreferences.updateCopyFile(false);
                    // With no folder part, as in ".../tree/primary:", split drops the trailing
                    // empty string, leaving two parts, and the root path is used. Otherwise the
                    // relative folder is appended, e.g. sdCard + "/Download".
                    if (lenSplit == 2) {
                        savePath = sdCard;
                    } else {
                        savePath = sdCard + "/" + split[2];
                    }
                    smartPreferences.updateSavePath(savePath);
                    pathsave.setText(savePath);
                } else {
                    Toast.makeText(this, res.getString(R.string.general_error, "SdCard Null"), Toast.LENGTH_LONG).show();
                }
            } else if (StringUtils.containsIgnoreCase(split[1], "com.android.externalstorage.documents")) {
                String extSdCard = fileUtils.getExtSdCard();
                if (extSdCard != null) {
                    // Keeps only the read and write grant bits from the result flags, then
                    // persists the grant with takePersistableUriPermission so the tree URI stays
                    // usable after this result is handled.
                    int takeFlags = resultData.getFlags();
                    takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        context.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    }

                    smartPreferences.updateTreeUri(treeUri.toString());
                    // The external-card branch stores true here, while the primary branch above
                    // stores false.
                    smartPreferences.updateCopyFile(true);
                    if (lenSplit == 2) {
                        savePath = extSdCard;
                    } else {
                        savePath = extSdCard + "/" + split[2];
                    }
                    smartPreferences.updateSavePath(savePath);
                    pathsave.setText(savePath);
                } else {
                    Toast.makeText(this, res.getString(R.string.general_error, "extSdCard Null"), Toast.LENGTH_LONG).show();
                }
            } else {
                // For an unrecognized tree, the user sees the raw URI in a toast and the picker is
                // opened again with the same request code.
                Toast.makeText(this, res.getString(R.string.general_error, "Unknow result "+ treeUri.toString()), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, 42);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The home button is the up arrow enabled in onCreate; it closes this screen. Other
            // items go to the superclass.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onDirSelected(String dirSelected) {
        // Dismisses the dialog first, then stores only a non-empty path; null or "" leaves the
        // previous save path and label unchanged.
        if (directoryChooser.isAdded()) {
            directoryChooser.dismiss();
        }
        if ((dirSelected != null) && !dirSelected.isEmpty()) {
            savePath = dirSelected;
            smartPreferences.updateSavePath(savePath);
            pathsave.setText(savePath);
        }
    }

    @Override
    public void onDirCancel() {
        if (directoryChooser.isAdded()) {
            directoryChooser.dismiss();
        }
    }
}
