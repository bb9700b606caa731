/*
 * Builds the favorites screen: it sets up a toolbar with an up arrow, then either shows the
 * offline panel or, when online, starts the shared ad and analytics helper and fills a vertical
 * RecyclerView from FavoriteDB. An empty store leads to setError, which reveals the info panel
 * with a formatted message. The info views are kept in fields because setError reads them after
 * onCreate has looked them up. The up arrow and the back key both just finish the activity.
 */
package com.brinotra.forshared.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.forshared.R;
import com.brinotra.forshared.adapter.FavoriteAdapter;
import com.brinotra.forshared.db.FavoriteDB;
import com.brinotra.forshared.utils.GlobalUtils;
import com.brinotra.forshared.utils.GoogleLibs;

import java.util.ArrayList;
import java.util.HashMap;

public class Favorite extends Menu {
    private Resources res;
    private LinearLayout info;
    private TextView textinfo;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite);

        res = getResources();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.favorite_title));

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        GlobalUtils globalUtils = new GlobalUtils(this);
        FavoriteDB favoriteDB = new FavoriteDB(this);

        LinearLayout noinet;
        LinearLayout adView;

        noinet = (LinearLayout) findViewById(R.id.noinet);
        info = (LinearLayout) findViewById(R.id.info);
        textinfo = (TextView) findViewById(R.id.textinfo);
        adView = (LinearLayout) findViewById(R.id.adView);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);

        // Offline, nothing is read from the database and no adapter is set, so the list is hidden
        // rather than left blank.
        if(!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            // The helper is a static shared with other screens and may be null, in which case ads
            // and analytics are skipped but the list still loads.
            GoogleLibs googleLibs = MainActivity.googleLibs;
            if(googleLibs != null) {
                googleLibs.admob(adView);
                googleLibs.LoadAds();
                googleLibs.analytics();
                googleLibs.displayInterstitial();
            }

            if(favoriteDB.count() != 0) {
                ArrayList<HashMap<String, String>> favoriteList = favoriteDB.list();
                // The adapter gets the same FavoriteDB instance and the Resources along with the
                // rows, which are read only once here.
                FavoriteAdapter adapter = new FavoriteAdapter(this, favoriteList, favoriteDB, res);
                recyclerView.setAdapter(adapter);
            } else {
                setError(res.getString(R.string.favorite_empty));
            }
        }
    }

    /**
     * Formats msg through the general_error string and shows it in the info panel; unlike the
     * offline branch it leaves the RecyclerView visible, which has no adapter at this point.
     */
    private void setError(String msg) {
        info.setVisibility(View.VISIBLE);
        textinfo.setText(res.getString(R.string.general_error, msg));
    }


    /**
     * Treats the toolbar up arrow like back and closes this screen; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
