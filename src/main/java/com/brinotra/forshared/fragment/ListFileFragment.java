/*
 * Shows one paged list of files from the 4shared files API in a RecyclerView. The fragment
 * arguments give a sort order plus either a category id or a file type. onCreateView builds the
 * query URL once. loadData starts the first page, and the scroll listener asks for the next page
 * when the list comes to rest near its end. Every page goes through getData, whose SmartFileList
 * callbacks track loading, show progress, add rows, advance offset and decide from the page size
 * whether more may follow. Errors and an empty result appear in the info panel.
 */
package com.brinotra.forshared.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.forshared.R;
import com.brinotra.forshared.adapter.ListFileAdapter;
import com.brinotra.forshared.utils.Facebook;
import com.brinotra.forshared.utils.GlobalUtils;
import com.brinotra.forshared.utils.ProgressInfo;
import com.brinotra.forshared.utils.SmartFileList;
import com.brinotra.forshared.utils.SmartPreferences;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One sort-order tab of ListFiles: the files of a category or of a file type, fetched through
 * SmartFileList 20 at a time while scrolling.
 */
public class ListFileFragment extends Fragment {
    private static final String LIST_URL = "https://api.4shared.com/v1_2/files";
    /**
     * Page size. A full page of 20 is taken to mean more files may follow.
     */
    private static final int LIMIT = 20;

    private FragmentActivity activity;
    private ProgressInfo progressInfo;
    private Resources res;
    private LinearLayout info;
    private TextView textinfo;
    private LinearLayoutManager linear;
    private ListFileAdapter adapter;
    private String listUrl;
    /**
     * Number of files received so far; each request asks for the files starting at this offset.
     */
    private int offset = 0;
    /**
     * Makes sure loadData starts the first fetch only once for each fragment instance.
     */
    private boolean hasLoaded = false;
    /**
     * True from connection start to finish, so the scroll listener can't start a second request
     * during that time.
     */
    private boolean onLoading = false;
    /**
     * Set only after a page arrives, so scrolling never fetches anything before loadData has run.
     */
    private boolean loadmore = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_fragment, container, false);
        res = getResources();
        activity = getActivity();
        progressInfo = new ProgressInfo(activity);
        info = (LinearLayout) view.findViewById(R.id.info);
        textinfo = (TextView) view.findViewById(R.id.textinfo);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        linear = new LinearLayoutManager(activity, OrientationHelper.VERTICAL, false);
        recyclerView.setLayoutManager(linear);

        adapter = new ListFileAdapter(activity, new ArrayList<HashMap<String, String>>(), res, new GlobalUtils(activity), new Facebook(activity), new SmartPreferences(activity));
        recyclerView.setAdapter(adapter);

        Bundle bundle = getArguments();
        // Without arguments listUrl stays null, so any later call to loadData does nothing.
        if (bundle == null) {
            setError(res.getString(R.string.general_error, "bundle null"));
            return view;
        }
        // Example: sortOrder "downloads" and catId 3 give ...?sort=downloads&limit=20&category=3.
        // getData then appends &offset=n.
        listUrl = LIST_URL + "?sort=" + bundle.getString("sortOrder") + "&limit=" + LIMIT;
        // Any contentType other than "category" is treated as a file type. A missing filetype is
        // concatenated as the text "null".
        if (StringUtils.equals(bundle.getString("contentType"), "category")) {
            listUrl += "&category=" + bundle.getInt("catId");
        } else {
            listUrl += "&filetype=" + bundle.getString("filetype");
        }
        // Like the search tabs, only the first tab loads by itself; the others wait for loadData.
        if (bundle.getInt("position") == 0) {
            loadData();
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Example: with first visible position 10, 8 children shown and 19 items,
                    // 10+8+1=19 ≥ 19, so a fetch starts. The +1 starts it one row before the end.
                    if (linear.findFirstVisibleItemPosition() + linear.getChildCount() + 1 >= linear.getItemCount()) {
                        if (loadmore && !onLoading) {
                            getData();
                        }
                    }
                }
            }
        });
        return view;
    }

    /**
     * Starts the first fetch of a tab; later calls do nothing.
     */
    public void loadData() {
        // A call made before onCreateView, or made without arguments, leaves hasLoaded false, so a
        // later call can still start the fetch.
        if (!hasLoaded && listUrl != null) {
            hasLoaded = true;
            getData();
        }
    }

    private void getData() {
        // Every request is a new SmartFileList built with the current offset; offset changes only
        // after a reply has been parsed.
        SmartFileList smartFileList = new SmartFileList(activity, listUrl + "&offset=" + offset, new SmartFileList.ListResponse() {
            @Override
            public void onConnectionStart() {
                onLoading = true;
                progressInfo.setMsg(res.getString(R.string.getdatafrom4shared));
                progressInfo.show();
            }

            @Override
            public void onConnectionFinish(JSONObject content) {
                onLoading = false;
                progressInfo.dismiss();
                try {
                    // optBoolean gives false for a missing key, so only an explicit error flag
                    // counts as an error.
                    if (content == null || content.optBoolean("error")) {
                        setError(res.getString(R.string.general_error, content == null ? "content null" : content.getString("msg")));
                        return;
                    }
                    JSONArray files = content.getJSONArray("files");
                    for (int i = 0; i < files.length(); i++) {
                        JSONObject data = files.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("content", "files");
                        // A missing required field throws JSONException and stops the loop; rows
                        // already added stay in the list.
                        map.put("id", data.getString("id"));
                        map.put("name", data.getString("name"));
                        map.put("size", data.getString("size"));
                        map.put("modified", data.getString("modified"));
                        map.put("mimeType", data.optString("mimeType"));
                        // A JSON null becomes an empty string, so it never reaches the adapter as
                        // text.
                        map.put("thumbnailUrl", data.isNull("thumbnailUrl") ? "" : data.optString("thumbnailUrl"));
                        map.put("hits", data.getString("downloads"));
                        adapter.insertItem(map, data.getString("id"), data.optString("md5"));
                    }
                    // A short page, such as 7 of 20, ends paging. A full page allows one more
                    // request, which may come back empty.
                    loadmore = files.length() == LIMIT;
                    offset += files.length();
                    // Zero only when the first page was empty, because offset never goes down.
                    if (offset == 0) {
                        setError(res.getString(R.string.listfiles_empty));
                    }
                } catch (JSONException e) {
                    // Also reached when a reply has no files array, or when an error reply has no
                    // msg.
                    setError(res.getString(R.string.general_error, e.getMessage()));
                }
            }
        });
        smartFileList.execute();
    }

    private void setError(String msg) {
        info.setVisibility(View.VISIBLE);
        textinfo.setText(msg);
    }
}
