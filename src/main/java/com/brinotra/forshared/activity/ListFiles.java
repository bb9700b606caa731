/*
 * Shows a file listing split into three sort tabs, for either a category or a file type named by
 * the launching intent. When online, onCreate starts the shared ad helper, reads contentType and
 * either catId or filetype to build the title, then calls setTabPage. setTabPage makes one
 * ListFileFragment per sort order, all with the same filter, keeps them in listFragment in tab
 * order, and links the tabs and the ViewPager both ways. Selecting a tab calls loadData on the
 * matching fragment.
 */
package com.brinotra.forshared.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.brinotra.forshared.R;
import com.brinotra.forshared.adapter.ListFilePageAdapter;
import com.brinotra.forshared.fragment.ListFileFragment;
import com.brinotra.forshared.utils.GlobalUtils;
import com.brinotra.forshared.utils.GoogleLibs;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class ListFiles extends Menu {
    private Resources res;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private String contentType;
    private String filetype;
    /**
     * Read only on the category path, and 0 when the extra is missing.
     */
    private int catId;
    /**
     * Holds the fragments in tab order, so a tab position indexes straight into this list.
     */
    private ArrayList<ListFileFragment> listFragment;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_files);

        res = getResources();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.listfiles_title));

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        GlobalUtils globalUtils = new GlobalUtils(this);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        LinearLayout noinet;
        LinearLayout adView;


        noinet = (LinearLayout) findViewById(R.id.noinet);
        adView = (LinearLayout) findViewById(R.id.adView);
        String[] categoryname = res.getStringArray(R.array.categoryname);

        listFragment = new ArrayList<>();

        // Offline, no tabs or fragments are created and the pager stays empty.
        if(!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
        } else {
            GoogleLibs googleLibs = MainActivity.googleLibs;
            if(googleLibs != null) {
                googleLibs.admob(adView);
                googleLibs.LoadAds();
                googleLibs.analytics();
                googleLibs.displayInterstitial();
            }

            Intent intent = getIntent();
            contentType = intent.getStringExtra("contentType");
            // StringUtils.equals is null-safe, so a missing contentType falls through to the
            // file-type branch.
            if(StringUtils.equals(contentType, "category")) {
                catId = intent.getIntExtra("catId", 0);
                String catname;
                // Ids are array indexes except 8, which reuses index 7: catId 3 shows
                // categoryname[3] and catId 8 shows categoryname[7]; any other id past the end of
                // the array throws.
                if(catId == 8) {
                    catname = categoryname[7];
                } else {
                    catname = categoryname[catId];
                }
                String catTitle = "Category " + catname;
                // Id 0, which is also the default, replaces the category name with a fixed
                // all-category title.
                if(catId == 0) catTitle = "All Category";
                toolbar.setTitle(catTitle);
            } else {
                filetype = intent.getStringExtra("filetype");
                // Capitalises only the first letter, so video becomes Files Video; filetype must
                // be present and non-empty, or this line throws.
                String fileTypeTitle = "Files " + filetype.substring(0, 1).toUpperCase() + filetype.substring(1);
                toolbar.setTitle(fileTypeTitle);
            }

            setTabPage();
        }
    }

    private void setTabPage() {
        // The two arrays are parallel and must keep the same length and order, since index i picks
        // both a fragment's sort and its tab label.
        String[] sortOrder = {"time,desc", "downloads,desc", "downloads_monthly,desc"};
        String[] sortTitle = {res.getString(R.string.listfiles_lastupload), res.getString(R.string.listfiles_topdownload), res.getString(R.string.listfiles_popular)};

        for(int i = 0; i < sortOrder.length; i++) {
            Bundle bundle = new Bundle();
            bundle.putString("contentType", contentType);
            // Each fragment gets the same filter, its own tab position and its own sort order.
            bundle.putInt("position", i);

            if(StringUtils.equals(contentType, "category")) {
                bundle.putInt("catId", catId);
            } else {
                bundle.putString("filetype", filetype);
            }

            bundle.putString("sortOrder", sortOrder[i]);

            ListFileFragment listFileFragmentFragment = new ListFileFragment();
            listFileFragmentFragment.setArguments(bundle);
            listFragment.add(listFileFragmentFragment);

            // Tabs are added in the same order as listFragment, which keeps positions aligned for
            // the adapter and the selection listener.
            tabLayout.addTab(tabLayout.newTab().setText(sortTitle[i]));
        }

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        ListFilePageAdapter adapter = new ListFilePageAdapter(getSupportFragmentManager(), listFragment);
        viewPager.setAdapter(adapter);
        // Swipes change the tab selection, and that selection in turn reaches onTabSelected below.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Registered after the tabs are added, so the automatic selection of the first tab during
        // addTab does not reach it; loadData runs whenever a tab becomes selected, and reselecting
        // a tab does nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                ListFileFragment listFileFragmentFragment = listFragment.get(tab.getPosition());
                listFileFragmentFragment.loadData();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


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
}
