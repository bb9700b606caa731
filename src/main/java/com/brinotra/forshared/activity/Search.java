/*
 * Builds a tabbed search screen for the text in the starting intent's "query" extra. When the
 * device is online and both saved OAuth token values are present, setTabPage creates two
 * SearchGoogle tabs followed by one Search4shared tab for each entry of the
 * categoryname/categoryid resource arrays. The tab listener maps a selected tab index back to its
 * fragment and calls loadData on it. A missing network, token, query or intent shows the info
 * panel instead, and a missing token also starts SmartLogin.
 */
package com.brinotra.forshared.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.forshared.R;
import com.brinotra.forshared.adapter.SearchPagerAdapter;
import com.brinotra.forshared.fragment.Search4shared;
import com.brinotra.forshared.fragment.SearchGoogle;
import com.brinotra.forshared.utils.GlobalUtils;
import com.brinotra.forshared.utils.SmartLogin;
import com.brinotra.forshared.utils.SmartPreferences;

import java.util.ArrayList;

public class Search extends Menu{	

	private ViewPager viewPager;
	private TabLayout tabLayout;
	/**
	 * All pages in tab order. fragmentGoogle holds tabs 0 and 1, and fragmentSearch4shared index i
	 * holds tab i+2.
	 */
	private ArrayList<Fragment> listFragment;
	private ArrayList<SearchGoogle> fragmentGoogle;
	private ArrayList<Search4shared> fragmentSearch4shared;
	private LinearLayout info;
	private TextView textinfo;
	private String query;
	private Resources res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		res=getResources();
		GlobalUtils globalUtils=new GlobalUtils(this);
		SmartPreferences smartPreferences=new SmartPreferences(this);
		Toolbar toolbar=(Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(res.getString(R.string.search_title));
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		LinearLayout noinet=(LinearLayout) findViewById(R.id.noinet);
		info=(LinearLayout) findViewById(R.id.info);	
		textinfo=(TextView) findViewById(R.id.textinfo);
		LinearLayout adView=(LinearLayout) findViewById(R.id.adView);
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		tabLayout = (TabLayout)findViewById(R.id.tabLayout);
		listFragment=new ArrayList<>();
		fragmentGoogle=new ArrayList<>();
		fragmentSearch4shared=new ArrayList<>();

		if (!globalUtils.isOnline()){
			noinet.setVisibility(View.VISIBLE);
		}else{
			if(MainActivity.googleLibs!=null){
				MainActivity.googleLibs.admob(adView);
				MainActivity.googleLibs.LoadAds();
				MainActivity.googleLibs.analytics();
				MainActivity.googleLibs.displayInterstitial();
			}

			Intent intent=getIntent();
			if(intent!=null){
				query=intent.getStringExtra("query");
				// Each failure branch formats its message here, because setError shows the text as
				// given.
				if(query!=null && !query.isEmpty()){	
					String oauth_token=smartPreferences.get_oauth_token();
					String oauth_token_secret=smartPreferences.get_oauth_token_secret();
					// Both the token and its secret must be non-empty. If either is missing, the
					// tabs are never built.
					if(oauth_token!=null && !oauth_token.isEmpty() && oauth_token_secret!=null && !oauth_token_secret.isEmpty()){
						toolbar.setTitle(res.getString(R.string.search_title_update,query));
						setTabPage();
					}else{
						new SmartLogin(this, true);
						setError(res.getString(R.string.general_error,"token null or empty"));
					}
				}else{
					setError(res.getString(R.string.general_error,"query null or empty"));
				}
			}else{
				setError(res.getString(R.string.general_error,"Intent null"));
			}
		}
	}

	/**
	 * addFragment appends to listFragment and to tabLayout together, so the tab index always
	 * equals the pager page index.
	 */
	private void setTabPage(){
		Bundle bundleRelevance = new Bundle();
		bundleRelevance.putString("query", query);
		// The fragment receives sortType unchanged. It is empty for the first tab and "&sort=date"
		// for the second.
		bundleRelevance.putString("sortType","");
		bundleRelevance.putInt("position", 0);
		SearchGoogle searchRelevance = new SearchGoogle();		
		searchRelevance.setArguments(bundleRelevance);
		addFragment(searchRelevance,"Relevance");
		fragmentGoogle.add(searchRelevance);

		Bundle bundleLatest = new Bundle();
		bundleLatest.putString("query", query);
		bundleLatest.putString("sortType","&sort=date");
		bundleLatest.putInt("position", 1);
		SearchGoogle searchDate = new SearchGoogle();		
		searchDate.setArguments(bundleLatest);
		addFragment(searchDate,"Latest");
		fragmentGoogle.add(searchDate);
		
		String[] categoryname=res.getStringArray(R.array.categoryname);
		// These are parallel arrays, and categoryid must be at least as long as categoryname. For
		// example, three names produce tabs 2, 3 and 4, stored at fragmentSearch4shared indexes 0,
		// 1 and 2.
		int[] categoryid=res.getIntArray(R.array.categoryid);
		for(int i=0;i < categoryname.length;i++){
			Bundle bundle = new Bundle();
			bundle.putString("query", query);
			bundle.putInt("categoryid",categoryid[i]);
			bundle.putInt("position", i+2);
			Search4shared fragment = new Search4shared();		
			fragment.setArguments(bundle);
			addFragment(fragment,categoryname[i]);
			fragmentSearch4shared.add(fragment);
		}
		
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		// The adapter is created only after every fragment is in listFragment, so the pager and
		// the tab strip agree on the page count.
		SearchPagerAdapter adapter=new SearchPagerAdapter(getSupportFragmentManager(),listFragment);
		viewPager.setAdapter(adapter);
		// Pager swipes update the selected tab, and the tab listener below moves the pager and
		// loads data in the other direction.
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
				// the first two tabs are Google searches, the rest are category searches
				if(tab.getPosition()==0 || tab.getPosition()==1){
					SearchGoogle googleFr=fragmentGoogle.get(tab.getPosition());
					googleFr.loadData();
				}else{
					// For example, tab 4 maps to fragmentSearch4shared index 2, which is the third
					// category.
					Search4shared sharedFr=fragmentSearch4shared.get(tab.getPosition()-2);
					sharedFr.loadData();
				}
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {			
			}
			// Tapping the tab that is already selected does nothing, so it does not load again.
			@Override
			public void onTabReselected(TabLayout.Tab tab) {			
			}
		});
	}
	
	private void addFragment(Fragment fragment,String title){
		listFragment.add(fragment);
		tabLayout.addTab(tabLayout.newTab().setText(title));
	}

	/**
	 * Also hides the pager and the tabs, so only the message remains.
	 */
	private void setError(String msg){
		info.setVisibility(View.VISIBLE);
		textinfo.setText(msg);
		hideLayoutError();
	}

	private void hideLayoutError(){
		viewPager.setVisibility(View.GONE);
		tabLayout.setVisibility(View.GONE);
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
		// Back closes the search screen directly instead of passing through the superclass's back
		// handling.
		finish();
	}
}
