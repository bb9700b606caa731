/*
 * Shows a vertical list of recent files fetched from the server by one JSON request whose action
 * is recentlist. onCreate sets up the toolbar, RecyclerView and pull-to-refresh, then either shows
 * the offline panel or starts the ads and calls getDataServer. The connection callback turns each
 * element of the response's data array into a string map for RecentListAdapter. An empty array, a
 * missing key, a null response or a JSON error switches the screen to the info panel through
 * setError, and every case except the empty array also offers a reload dialog. onDestroy destroys
 * the Facebook objects the adapter has collected.
 */
package com.brinotra.forshared.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.brinotra.forshared.adapter.RecentListAdapter;
import com.brinotra.forshared.utils.Facebook;
import com.brinotra.forshared.utils.GlobalUtils;
import com.brinotra.forshared.utils.ProgressInfo;
import com.brinotra.forshared.utils.SmartConnection;
import com.brinotra.forshared.utils.SmartPreferences;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentList extends Menu {

	private ProgressInfo progressInfo;
	private RecyclerView recyclerView;
	private LinearLayoutManager linear;
	private RecentListAdapter adapter;
	private LinearLayout info;
	private TextView textinfo;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Once a pull-to-refresh sets this, each later load that returns data clears the adapter
	 * first. The first load therefore fills an empty list, and refreshed loads replace its rows
	 * instead of appending to them.
	 */
	private boolean swipeRefresh = false;
	/**
	 * Cached in onCreate so the connection callbacks and dialogs can build their strings without
	 * fetching resources again.
	 */
	private Resources res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_list);
		res=getResources();
		Toolbar toolbar=(Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(res.getString(R.string.recentlist_title));
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}		

		GlobalUtils globalUtils=new GlobalUtils(this);		
		progressInfo=new ProgressInfo(this);
		SmartPreferences  smartPreferences=new SmartPreferences(this);

		LinearLayout noinet=(LinearLayout) findViewById(R.id.noinet);
		info=(LinearLayout) findViewById(R.id.info);	
		textinfo=(TextView) findViewById(R.id.textinfo);
		LinearLayout adView=(LinearLayout) findViewById(R.id.adView);
		recyclerView=(RecyclerView) findViewById(R.id.recyclerView);
		swipeRefreshLayout=(SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		// The layout is vertical and not reversed, so rows keep the order in which insertItem
		// receives them.
		linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(linear);
		adapter = new RecentListAdapter(this,smartPreferences);
		recyclerView.setAdapter(adapter);

		// The flag is set before the request so the response clears the old rows. The spinner
		// stops at once because progressInfo shows progress during the request.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {				
				swipeRefresh=true;
				swipeRefreshLayout.setRefreshing(false);
				getDataServer();				 
			}
		});

		// With no network, no request is made and the ad calls are skipped.
		if (!globalUtils.isOnline()){
			noinet.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		}else{
			// The ad and analytics calls run only when the static field on MainActivity is set.
			if(MainActivity.googleLibs!=null){
				MainActivity.googleLibs.admob(adView);
				MainActivity.googleLibs.LoadAds();
				MainActivity.googleLibs.analytics();
				MainActivity.googleLibs.displayInterstitial();
			}
			getDataServer();
		}
	}

	/**
	 * Resets the list to visible in case an earlier setError hid it, then sends
	 * {"action":"recentlist"} through SmartConnection. The outcome arrives in onConnectionStart
	 * and onConnectionFinish.
	 */
	private void getDataServer(){
		recyclerView.setVisibility(View.VISIBLE);
		info.setVisibility(View.GONE);
		try {
			JSONObject json=new JSONObject();
			json.put("action", "recentlist");

			SmartConnection smartConnection=new SmartConnection(this, json.toString(), new SmartConnection.SmartResponse() {				
				@Override
				public void onConnectionStart() {
					if(progressInfo!=null){
						progressInfo.setMsg(res.getString(R.string.recentlist_getdata));
						progressInfo.show();
					}
				}

				@Override
				public void onConnectionFinish(JSONObject smartContent) {
					if(progressInfo!=null){
						progressInfo.dismiss();
					}
					try{
						if(smartContent!=null){
							if(smartContent.has("data")){
								JSONArray data=smartContent.getJSONArray("data");
								// An empty array is not treated as a failed request, so only the
								// info panel appears and no reload dialog is offered.
								if(data.length()!=0){
									if(swipeRefresh){
										adapter.clearList();
									}
									// Every element must carry all five string keys. getString
									// throws on a missing key, which ends the loop, and rows
									// inserted before it stay in the adapter while the error panel
									// and dialog appear.
									for(int i=0;i<data.length();i++){
										JSONObject object=data.getJSONObject(i);
										HashMap<String, String> map=new HashMap<>();										
										String fileid=object.getString("fileid");
										String name=object.getString("name");
										String info=object.getString("info");
										String thumb=object.getString("thumb");
										String icon=object.getString("icon");										
										// Each map holds content=file plus the five server fields.
										// The fileid is also passed separately as the second
										// argument to insertItem.
										map.put("content", "file");
										map.put("fileid", fileid);										
										map.put("name", name);
										map.put("info", info);
										map.put("thumb", thumb);
										map.put("icon", icon);										
										adapter.insertItem(map, fileid);										
									}									
								}else{
									setError(res.getString(R.string.recentlist_empty));
								}

							}else{
								setError("smartContent data not found");
								reload("smartContent data not found");								
							}
						}else{							
							setError("smartContent null");
							reload("smartContent null");
						}
					}catch (JSONException e) {
						setError("smartContent "+e.getMessage());
						reload("smartContent null"+e.getMessage());						
					}
				}
			});
			smartConnection.execute();		
		} catch (JSONException e) {
			setError("smartContent "+e.getMessage());
			reload("smartContent null"+e.getMessage());			
		}
	}

	/**
	 * Offers two choices. Reload finishes this activity and starts it again with the same intent,
	 * so onCreate runs from scratch. Close only dismisses the dialog and leaves the info panel
	 * showing. The isFinishing check stops the dialog from being shown on a window that is going
	 * away, which can throw.
	 */
	private void reload(String msg){		
		if(progressInfo!=null){
			progressInfo.dismiss();
		}
		AlertDialog.Builder builder=new AlertDialog.Builder(this, R.style.AlertDialogStyle);
		builder.setMessage(res.getString(R.string.general_error,msg));
		builder.setPositiveButton(res.getString(R.string.reload),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				finish();
				Intent intent=getIntent();
				startActivity(intent);
			}
		});
		builder.setNeutralButton(res.getString(R.string.close),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();				
			}
		});
		AlertDialog alert=builder.create();
		if(!this.isFinishing()){
			alert.show();
		}
	}

	/**
	 * Hides the list, shows the info panel, and formats msg into the general error string.
	 */
	private void setError(String msg){
		if(progressInfo!=null){
			progressInfo.dismiss();
		}
		recyclerView.setVisibility(View.GONE);
		info.setVisibility(View.VISIBLE);
		textinfo.setText(res.getString(R.string.general_error,msg));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow simply finishes this screen and returns to whatever started it.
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

	@Override
	protected void onDestroy() {
		// The adapter's Facebook objects are destroyed before the superclass tears the activity
		// down.
		closeFb();
		if(progressInfo!=null){
			progressInfo.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Skips null entries. The adapter is null only if onCreate stopped before creating it.
	 */
	private void closeFb() {
		if(adapter!=null){
			ArrayList<Facebook> fbList=adapter.getFbList();
			if(fbList.size()!=0){
				for(int i=0;i<fbList.size();i++){
					Facebook facebook=fbList.get(i);
					if(facebook!=null){
						facebook.destroy();
					}
				}
			}
		}
	}
}
