/*
 * Shows the stored history list with ad rows woven in, and lets the user wipe it. When online,
 * onCreate starts the shared ad helper. If HistoryDB has entries, it reveals a clear button and
 * hands a tagged list to HistoryAdapter; otherwise setError shows the empty message. Clearing goes
 * through a confirmation dialog that empties the store and relaunches this screen with its own
 * intent. On destroy, closeFb walks the adapter's Facebook list and destroys each item; the
 * adapter field is set only when a list was built, and closeFb skips it otherwise.
 */
package com.brinotra.forshared.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.forshared.R;
import com.brinotra.forshared.adapter.HistoryAdapter;
import com.brinotra.forshared.db.HistoryDB;
import com.brinotra.forshared.utils.Facebook;
import com.brinotra.forshared.utils.GlobalUtils;
import com.brinotra.forshared.utils.GoogleLibs;
import com.brinotra.forshared.utils.ProgressInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class History extends Menu {
    /**
     * Kept for the dialog builder, which runs later from a click listener.
     */
    private Context context;
    private Resources res;
    private HistoryDB historyDB;
    private ProgressInfo progressInfo;
    private LinearLayout info;
    private TextView textinfo;
    private RecyclerView recyclerView;
    /**
     * Set only on the online, non-empty path and null otherwise, which closeFb checks before
     * asking for its Facebook list.
     */
    private HistoryAdapter adapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        context = this;
        res = getResources();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.history_title));

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        GlobalUtils globalUtils = new GlobalUtils(this);

        progressInfo = new ProgressInfo(this);
        historyDB = new HistoryDB(this);

        LinearLayout noinet;
        LinearLayout adView;

        noinet = (LinearLayout) findViewById(R.id.noinet);
        info = (LinearLayout) findViewById(R.id.info);
        textinfo = (TextView) findViewById(R.id.textinfo);
        adView = (LinearLayout) findViewById(R.id.adView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);

        FloatingActionButton clearHistory = (FloatingActionButton) findViewById(R.id.clearHistory);

        // Offline, the clear button is never revealed or wired, and no adapter is created.
        if(!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            GoogleLibs googleLibs = MainActivity.googleLibs;
            if(googleLibs != null) {
                googleLibs.admob(adView);
                googleLibs.LoadAds();
                googleLibs.analytics();
                googleLibs.displayInterstitial();
            }

            if(historyDB.count() != 0) {

                // The clear button is revealed and wired only when there is something to clear.
                clearHistory.setVisibility(View.VISIBLE);
                clearHistory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearHistory();
                    }
                });

                ArrayList<HashMap<String, String>> historyList = historyDB.list();
                ArrayList<HashMap<String, String>> listHistory = new ArrayList<>();
                // Insert an ad entry whenever the list size reaches a multiple of ten
                for(int i = 0; i < historyList.size(); i++) {
                    HashMap<String, String> map = historyList.get(i);
                    // Entries are tagged in place, in the maps returned by list(), with content
                    // set to data; the inserted ad rows carry adcontent instead.
                    map.put("content", "data");
                    listHistory.add(map);
                    // Checked after each add, so the first ad follows ten entries and each later
                    // one follows nine more: 25 entries give ads at indexes 10 and 20, 27 rows in
                    // all.
                    if(listHistory.size() % 10 == 0) {
                        HashMap<String, String> admap= new HashMap<>();
                        admap.put("content", "adcontent");
                        listHistory.add(admap);
                    }
                }

                adapter = new HistoryAdapter(this, listHistory);
                recyclerView.setAdapter(adapter);
            } else {
                setError(res.getString(R.string.history_empty));
            }
        }
    }

    /**
     * Dismisses the progress dialog if there is one, hides the list, and shows msg through the
     * general_error format in the info panel.
     */
    private void setError(String msg) {
        if(progressInfo != null) {
            progressInfo.dismiss();
        }

        recyclerView.setVisibility(View.GONE);
        info.setVisibility(View.VISIBLE);
        textinfo.setText(res.getString(R.string.general_error, msg));
    }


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

    /**
     * Releases the Facebook objects held by the adapter before handing teardown to the superclass.
     */
    @Override
    protected void onDestroy() {
        closeFb();

        super.onDestroy();
    }

    /**
     * Asks for confirmation; Yes clears HistoryDB, finishes this activity and starts it again with
     * the same intent, so the new onCreate finds a count of zero and shows the empty message;
     * Close only dismisses the dialog.
     */
    private void clearHistory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.history_clearnotif));
        builder.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                historyDB.clear();
                finish();
                Intent intent = History.this.getIntent();
                startActivity(intent);
            }
        });

        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();

        // Skips showing the dialog when the activity is already finishing, because a dialog cannot
        // be attached to a window that is going away.
        if (!isFinishing()){
            alert.show();
        }
    }

    /**
     * The adapter's list is raw, so each element is cast to Facebook and null slots are skipped; a
     * null adapter, from the offline or empty-history path, means there is nothing to destroy.
     */
    private void closeFb() {
        if(adapter != null) {
            ArrayList fbList = adapter.getFbList();

            if(fbList.size() != 0) {
                for(int i = 0; i < fbList.size(); i++) {
                    Facebook facebook = (Facebook) fbList.get(i);
                    if(facebook != null) {
                        facebook.destroy();
                    }
                }
            }
        }
    }
}
