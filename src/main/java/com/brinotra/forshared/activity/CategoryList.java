/*
 * Screen that lists categories in a vertical RecyclerView, built from four string and int resource
 * arrays handed to CategoryListAdapter. When GlobalUtils reports no connection, it shows the
 * noinet layout, hides the list and builds no adapter. Otherwise it starts ads and analytics
 * through the shared MainActivity.googleLibs, if that is set, and reads the "content" extra. That
 * value picks the toolbar title and is also passed to the adapter. Both the Up arrow and Back
 * close the screen.
 */
package com.brinotra.forshared.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.brinotra.forshared.R;
import com.brinotra.forshared.adapter.CategoryListAdapter;
import com.brinotra.forshared.utils.GlobalUtils;
import com.brinotra.forshared.utils.GoogleLibs;

import org.apache.commons.lang3.StringUtils;

public class CategoryList extends Menu {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.category_list);

        Resources res    = getResources();
        Toolbar toolbar  = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.categorylist_title));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        GlobalUtils              globalUtils  = new GlobalUtils(this);
        LinearLayout             noinet       = (LinearLayout) findViewById(R.id.noinet);
        LinearLayout             adView       = (LinearLayout) findViewById(R.id.adView);
        RecyclerView             recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager      linear       = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        CategoryListAdapter      adapter;

        recyclerView.setLayoutManager(linear);

        // All four arrays go to the adapter unchanged; this screen neither checks nor aligns their
        // lengths.
        String[] categoryname   = res.getStringArray(R.array.categoryname);
        int[]    categoryid     = res.getIntArray(R.array.categoryid);
        String[] filetype       = res.getStringArray(R.array.filetype);
        String[] filetypeicon   = res.getStringArray(R.array.filetypeicon);

        // When offline, the adapter is never created, so the list stays empty as well as hidden.
        if (!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            // googleLibs is a static field owned by MainActivity and may be null, for example when
            // that activity has not set it, so every ad and analytics call sits behind the null
            // check.
            GoogleLibs googleLibs = MainActivity.googleLibs;
            if (googleLibs != null) {
                googleLibs.admob(adView);
                googleLibs.LoadAds();
                googleLibs.analytics();
                googleLibs.displayInterstitial();
            }

            Intent intent = getIntent();
            // "category" is the starting value, but getStringExtra returns null when the extra is
            // absent. In that case contentType becomes null rather than keeping this value.
            String contentType = "category";

            if (intent != null) {
                contentType = intent.getStringExtra("content");
            }

            // Any value other than exactly "category", including null, switches the toolbar to the
            // file-type title.
            if (!StringUtils.equals(contentType, "category")) {
                toolbar.setTitle(res.getString(R.string.categorylist_filetitle));
            }

            adapter = new CategoryListAdapter(this, categoryname, categoryid, contentType, filetype, filetypeicon);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            // The Up arrow finishes this activity instead of navigating to a parent.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back only finishes, without calling super, so no other back handling runs.
        finish();
    }
}
