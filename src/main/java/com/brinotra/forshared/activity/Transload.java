/*
 * Entry screen where the user enters a link, by typing, from the launching intent, from the
 * clipboard or by QR scan, and passes it to ValidationUrl. It also opens the category list and the
 * search screen. The transload button is enabled only while the field contains one of two accepted
 * domain strings. Every use of ValidationUrl follows the same order: create it, addUrl, then
 * isValid. When offline, the menu is disabled and transloadPage, which wires up every control, is
 * never called.
 */
package com.brinotra.forshared.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdSize;
import com.brinotra.forshared.R;
import com.brinotra.forshared.qrcode.IntentIntegrator;
import com.brinotra.forshared.qrcode.IntentResult;
import com.brinotra.forshared.utils.Facebook;
import com.brinotra.forshared.utils.GlobalUtils;
import com.brinotra.forshared.utils.GoogleLibs;
import com.brinotra.forshared.utils.ProgressInfo;
import com.brinotra.forshared.utils.ValidationUrl;

import org.apache.commons.lang3.StringUtils;

public class Transload extends Menu {
    private ProgressInfo progressInfo;
    private GlobalUtils globalUtils;
    private GoogleLibs googleLibs;
    private Facebook facebook;

    private Context context;
    private Resources res;
    private Activity activity;

    private EditText editTextTransload;
    private Button buttonTransload;
    private NestedScrollView nestedScroll;
    private LinearLayout info;
    private TextView textinfo;
    private ImageView clearText;
    /**
     * Link passed in the launching intent's "intentData" extra; read only when online.
     */
    private String intentData;
    /**
     * Text of the first clipboard item, taken only when the clip is described as plain text.
     */
    private CharSequence pasteLink;
    private Button buttonQr;
    /**
     * Last link sent for validation, from the QR result or the button.
     */
    private String transloadUrl;
    private Button buttonCategory;
    private EditText searchTextTransload;
    private Button buttonSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transload);
        context = this;
        activity = this;
        res = getResources();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.mainactivity_title));
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(ContextCompat.getDrawable(this, R.drawable.download_icon_24_white));
        }

        progressInfo = new ProgressInfo(this);
        globalUtils = new GlobalUtils(this);

        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        nestedScroll = (NestedScrollView) findViewById(R.id.nestedScroll);
        LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        info = (LinearLayout) findViewById(R.id.info);
        textinfo = (TextView) findViewById(R.id.textinfo);

        editTextTransload = (EditText) findViewById(R.id.editTextTransload);
        clearText = (ImageView) findViewById(R.id.clearText);
        buttonTransload = (Button) findViewById(R.id.buttonTransload);
        buttonQr = (Button) findViewById(R.id.buttonQr);
        LinearLayout fbads = (LinearLayout) findViewById(R.id.fbads);

        buttonCategory = (Button) findViewById(R.id.buttonCategory);
        searchTextTransload = (EditText) findViewById(R.id.searchTextTransload);
        buttonSearch = (Button) findViewById(R.id.buttonSearch);

        facebook = new Facebook(this);

        if (!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.GONE);
            // Offline also disables the inherited menu, since none of the controls below are
            // wired.
            setDisableMenu(true);
        } else {

            googleLibs = MainActivity.googleLibs;
            // Unlike the settings screen, the static GoogleLibs field is used here without a null
            // check.
            googleLibs.admob(adView);
            googleLibs.LoadAds();
            googleLibs.analytics();
            googleLibs.displayInterstitial();

            facebook.setBanner(fbads, AdSize.BANNER_HEIGHT_50);

            // The extra is read before transloadPage, which uses it to prefill the field.
            Intent intent = getIntent();
            if (intent != null) {
                intentData = intent.getStringExtra("intentData");
            }

            transloadPage();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The QR library parses the result. Only non-null contents are used: they fill the field
        // and are validated at once, without waiting for the button.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            String urlQr = result.getContents();
            if (urlQr != null) {
                transloadUrl = urlQr;
                editTextTransload.setText(transloadUrl);
                ValidationUrl validationUrl = new ValidationUrl(context);
                validationUrl.addUrl(transloadUrl);
                validationUrl.isValid();
            }
        }
    }

    private void transloadPage() {
        // An intent link containing either accepted domain fills the field and is validated
        // immediately. The button is enabled by hand because the text watcher is only added
        // further down.
        if (intentData != null) {
            if (StringUtils.contains(intentData, "4shared.com") || StringUtils.contains(intentData, "4shared.tech")) {
                editTextTransload.setText(intentData);
                buttonTransload.setEnabled(true);
                globalUtils.HideKeyboard(editTextTransload);

                ValidationUrl validationUrl = new ValidationUrl(context);
                validationUrl.addUrl(intentData);
                validationUrl.isValid();
            }
        }

        clearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editTextTransload.setText("");
            }
        });

        // The clipboard is read after the intent link, so a matching clipboard link replaces it in
        // the field. That text is only placed there, not validated.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            if (item != null) {
                pasteLink = item.getText();
            }
        }

        if (pasteLink != null) {
            if (StringUtils.contains(pasteLink, "4shared.com") || StringUtils.contains(pasteLink, "4shared.tech")) {
                editTextTransload.setText(pasteLink);
                buttonTransload.setEnabled(true);
            }
        }

        // Re-checks the whole text on each edit, e.g. deleting "4shared.com" from a link disables
        // the button again.
        editTextTransload.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String urls = String.valueOf(s);
               if (StringUtils.contains(urls, "4shared.com") || StringUtils.contains(urls, "4shared.tech")) {
                    buttonTransload.setEnabled(true);
                } else {
                    buttonTransload.setEnabled(false);
                }
            }

            public void afterTextChanged(Editable s) { }
        });

        buttonTransload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                globalUtils.HideKeyboard(view);
                // Validates whatever the field holds now, which may differ from any link prefilled
                // earlier.
                transloadUrl = editTextTransload.getText().toString();

                ValidationUrl validationUrl = new ValidationUrl(context);
                validationUrl.addUrl(transloadUrl);
                validationUrl.isValid();
            }
        });

        buttonQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentIntegrator integrator = new IntentIntegrator(activity);
                if (integrator != null) {
                    // Starts the scan from the Activity reference; its answer comes back through
                    // onActivityResult above.
                    integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
                } else {
                    Toast.makeText(context, res.getString(R.string.mainactivity_qrnotwork), Toast.LENGTH_LONG).show();
                }
            }
        });

        buttonCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentCategory = new Intent(context, CategoryList.class);
                // The "content" extra is set to "category" for CategoryList.
                intentCategory.putExtra("content", "category");
                startActivity(intentCategory);
                overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
            }
        });

        searchTextTransload.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the keyboard's search action runs the search; other editor actions return
                // false so the default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    getSearch(textView);
                    handled = true;
                }
                return handled;
            }
        });

        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSearch(view);
            }
        });
    }

    private void getSearch(View view) {
        String query = searchTextTransload.getText().toString();
        // Spaces are removed only for the length check; the query is sent with its spaces. For
        // example, "a b" becomes "ab" (length 2) and passes, while " a " becomes "a" and shows the
        // invalid-query toast.
        String checkQuery = query.replace(" ", "");
        if (checkQuery.length() >= 2) {
            globalUtils.HideKeyboard(view);
            Intent intentSearch = new Intent(context, Search.class);
            intentSearch.putExtra("query", query);
            startActivity(intentSearch);
            overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
        } else {
            Toast.makeText(this, res.getString(R.string.search_invalid_query), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dismisses any progress dialog, then hides the scroll content and shows msg in the info
     * panel.
     */
    private void setError(String msg) {
        if (progressInfo != null) {
            progressInfo.dismiss();
        }
        nestedScroll.setVisibility(View.GONE);
        info.setVisibility(View.VISIBLE);
        textinfo.setText(msg);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the progress dialog and calls destroy on the Facebook helper before the
        // activity is torn down by super.onDestroy().
        if (progressInfo != null) {
            progressInfo.dismiss();
        }
        if (facebook != null) {
            facebook.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The progress dialog is closed before leaving through exitApp().
        if (progressInfo != null) {
            progressInfo.dismiss();
        }
        exitApp();
    }
}
