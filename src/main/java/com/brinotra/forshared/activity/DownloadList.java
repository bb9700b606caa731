/*
 * Screen listing the files recorded in DownloadDB, with a floating button that opens a small
 * dialog for playing them as a video or audio playlist. Offline, it only shows the noinet layout.
 * Online, it starts ads and analytics through MainActivity.googleLibs, fills the RecyclerView from
 * getDownloadList, and asks the database for one playlist per media type. A non-null playlist
 * makes the button visible and wires its row in the dialog to start MoviePlayer or MusicPlayer. A
 * null playlist hides that row. An empty database shows an info text instead of the list.
 */
package com.brinotra.forshared.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotra.forshared.R;
import com.brinotra.forshared.adapter.DownloadListAdapter;
import com.brinotra.forshared.db.DownloadDB;
import com.brinotra.forshared.utils.GlobalUtils;
import com.brinotra.forshared.utils.GoogleLibs;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class DownloadList extends Menu {
    /**
     * Kept so the anonymous click listeners can build Intents without naming the outer activity.
     */
    private Context context;
    /**
     * A single dialog is reused for every button press; its rows are wired once, in onCreate.
     */
    private Dialog menuDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_list);

        context = this;
        Resources        res          = getResources();
        GlobalUtils      globalUtils  = new GlobalUtils(this);
        DownloadDB       downloadDB   = new DownloadDB(this);
        Toolbar          toolbar      = (Toolbar) findViewById(R.id.toolbar);
        LinearLayout     noinet       = (LinearLayout) findViewById(R.id.noinet);
        LinearLayout     info         = (LinearLayout) findViewById(R.id.info);
        RecyclerView     recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        FloatingActionButton menuPlay = (FloatingActionButton) findViewById(R.id.menuPlay);

        toolbar.setTitle(res.getString(R.string.downloadlist_title));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        TextView textinfo = (TextView) findViewById(R.id.textinfo);
        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);

        final LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        // The dialog is built before the online check, so it exists in every case, even when no
        // listener ever shows it.
        menuDialog = new Dialog(this, R.style.AlertDialogStyle);
        menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menuDialog.setContentView(R.layout.menu_search);

        // Offline, the list, the button and the info text all stay in their layout defaults; only
        // noinet is made visible.
        if (!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
        } else {
            GoogleLibs googleLibs = MainActivity.googleLibs;
            if (googleLibs != null) {
                googleLibs.admob(adView);
                googleLibs.LoadAds();
                googleLibs.analytics();
                googleLibs.displayInterstitial();
            }

            // A zero count skips the adapter and playlist queries entirely and goes straight to
            // the empty-list message.
            if (downloadDB.getCount() != 0) {
                ArrayList<HashMap<String,String>> downloadList = downloadDB.getDownloadList();
                DownloadListAdapter adapter = new DownloadListAdapter(this, downloadList, res, globalUtils, downloadDB);
                recyclerView.setAdapter(adapter);

                // Both playlists are read once here and captured as finals by the listeners. Later
                // database changes are not seen until the activity is recreated.
                final JSONObject playlist_audio = downloadDB.playlist_audio();
                final JSONObject playlist_video = downloadDB.playlist_video();
                RelativeLayout contentVideo  = (RelativeLayout) menuDialog.findViewById(R.id.contentVideo);
                RelativeLayout contentAudio  = (RelativeLayout) menuDialog.findViewById(R.id.contentAudio);

                // The play button appears only if at least one playlist is non-null. With both
                // null, it keeps its layout visibility and gets no listener.
                if (playlist_video != null || playlist_audio != null) {
                    menuPlay.setVisibility(View.VISIBLE);
                    menuPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Pressing the button again while the dialog is open closes it, so the
                            // button toggles the dialog.
                            if (menuDialog.isShowing()) {
                                menuDialog.dismiss();
                            } else {
                                menuDialog.show();
                            }
                        }
                    });

                    if (playlist_video == null) {
                        contentVideo.setVisibility(View.GONE);
                    } else {
                        contentVideo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The dialog is dismissed before leaving, so it is not left open
                                // over this activity.
                                if (menuDialog.isShowing()) menuDialog.dismiss();
                                Intent i = new Intent(context, MoviePlayer.class);
                                // The playlist travels as its JSON text, and position 0 starts
                                // playback at the first entry.
                                i.putExtra("playlist", playlist_video.toString());
                                i.putExtra("position", 0);
                                startActivity(i);
                                overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                            }
                        });
                    }

                    if (playlist_audio == null) {
                        contentAudio.setVisibility(View.GONE);
                    } else {
                        contentAudio.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Same sequence as the video row, but it targets MusicPlayer with
                                // the audio playlist.
                                if (menuDialog.isShowing()) menuDialog.dismiss();
                                Intent i = new Intent(context, MusicPlayer.class);
                                i.putExtra("playlist", playlist_audio.toString());
                                i.putExtra("position", 0);
                                startActivity(i);
                                overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                            }
                        });
                    }
                }
            } else {
                // Shown only when online with an empty database; the RecyclerView has no adapter
                // in this case.
                info.setVisibility(View.VISIBLE);
                textinfo.setText(res.getString(R.string.downloadlist_empty));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            // The Up arrow finishes this activity rather than navigating to a parent.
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
        // Back only finishes, without calling super.
        finish();
    }
}
