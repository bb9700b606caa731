/*
 * Shows paged search results for a query in a RecyclerView and offers a one-time spelling
 * correction. onCreateView reads query, sortType and position from the arguments and builds an
 * empty adapter. It fetches the first page right away only when position is 0; otherwise a later
 * loadData call starts it. getGoogleData sends a GoogleConnect request for the current page, and
 * its callback turns each result into a string map, inserts it into the adapter, then advances
 * page and loadmore. A scroll listener requests the next page when the list settles near its end,
 * and failures on the first page are written to the info panel.
 */
package com.brinotra.forshared.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.forshared.R;
import com.brinotra.forshared.activity.Search;
import com.brinotra.forshared.adapter.SearchGoogleAdapter;
import com.brinotra.forshared.utils.Facebook;
import com.brinotra.forshared.utils.GlobalUtils;
import com.brinotra.forshared.utils.GoogleConnect;
import com.brinotra.forshared.utils.ProgressInfo;
import com.brinotra.forshared.utils.SmartPreferences;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchGoogle extends Fragment {
    private LinearLayout info;
    private TextView textinfo;
    /**
     * query must be non-empty for any request to start; correctedQuery holds the suggestion from
     * the response; sortType is passed unchanged to every GoogleConnect request.
     */
    private String query, correctedQuery, sortType;
    private Resources res;
    private Activity activity;
    private SearchGoogleAdapter adapter;
    private LinearLayoutManager linear;
    /**
     * Index of the next page to request; it rises by one after each non-empty page, so at most
     * pages 0 to 4 are ever fetched.
     */
    private int page = 0;
    private ProgressInfo progressInfo;
    private GlobalUtils globalUtils;
    /**
     * True from onConnect until onResult, so the scroll listener never starts a second request
     * while one is running.
     */
    private boolean onLoading = false;
    /**
     * hasLoaded is set when a request starts and hasFinished when a page yields results; loadData
     * and the first-load check in onCreateView need both false.
     */
    private boolean hasLoaded = false;
    private boolean hasFinished = false;
    /**
     * Set after a non-empty page below the last, and cleared by an empty page or the final page;
     * the scroll listener only fetches while it is true.
     */
    private boolean loadmore = false;
    /**
     * checkSpelling turns on only for an empty sortType, and showSpelling flips once the dialog
     * has been shown, so it appears at most once per fragment instance.
     */
    private Boolean checkSpelling = false;
    private Boolean showSpelling = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.search_fragment, container, false);

        res = getResources();
        activity = getActivity();

        globalUtils = new GlobalUtils(getActivity());
        progressInfo = new ProgressInfo(getActivity());
        final SmartPreferences smartPreferences = new SmartPreferences(getActivity());

        info = (LinearLayout) view.findViewById(R.id.info);
        textinfo = (TextView) view.findViewById(R.id.textinfo);

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        linear = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        recyclerView.setNestedScrollingEnabled(false);

        Facebook facebook = new Facebook(getActivity());

        Bundle bundle = getArguments();

        // The list starts empty; rows arrive later through adapter.insertItem as pages are parsed.
        ArrayList<HashMap<String, String>> listitems = new ArrayList<HashMap<String, String>>();

        adapter = new SearchGoogleAdapter(getActivity(), listitems, facebook, smartPreferences);

        recyclerView.setAdapter(adapter);

        if (bundle != null) {
            query = bundle.getString("query");

            if (query != null && !query.isEmpty()) {

                sortType = bundle.getString("sortType");

                // A null sortType leaves the spelling check off; only the empty string enables it.
                if (sortType != null && sortType.isEmpty()) {checkSpelling = true;}

                int position = bundle.getInt("position");

                // Only the fragment at position 0 loads during view creation; the others wait for
                // loadData, which applies the same hasLoaded and hasFinished guard.
                if (!hasLoaded && !hasFinished && position == 0) {
                    getGoogleData();
                }

                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                    }

                    // Runs when scrolling changes state; the end-of-list test is made only once
                    // the list has come to rest.
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            int visibleItemCount = linear.getChildCount();
                            int totalItemCount = linear.getItemCount();
                            int pastVisibleItems = linear.findFirstVisibleItemPosition();

                            // The +1 fires the load one row before the true end: first visible 16,
                            // 3 visible and 20 total gives 16 + 3 + 1 = 20, which meets the total
                            // and fetches the next page.
                            if ((pastVisibleItems + visibleItemCount + 1) >= totalItemCount) {
                                if (loadmore && !onLoading) {
                                    getGoogleData();
                                }
                            }
                        }
                    }
                });

            } else {setError(res.getString(R.string.general_error, "query null or empty"));}
        } else {setError(res.getString(R.string.general_error, "bundle null"));}
        return view;
    }

    /**
     * Public trigger for the first request; once a request has started or a page has produced
     * results, further calls do nothing.
     */
    public void loadData() {
        if (!hasLoaded && !hasFinished) {
            getGoogleData();
        }
    }

    private void getGoogleData() {
        // getActivity is null once the fragment is detached, and globalUtils is null before
        // onCreateView, so calls in either state start no request.
        if (getActivity() != null && globalUtils != null) {
            // Set before the request runs, so a repeated loadData call cannot start a duplicate
            // first request.
            hasLoaded = true;
            // The request carries the current page; onConnect marks loading and shows progress,
            // and onResult receives the response object, which may be null.
            GoogleConnect googleConnect = new GoogleConnect(getActivity(), query, page, sortType, globalUtils, new GoogleConnect.OnConnectResponse() {
                @Override
                public void onConnect() {
                    onLoading = true;
                    if (progressInfo != null) {
                        progressInfo.setMsg(res.getString(R.string.getdatafromserver));
                        progressInfo.show();
                    }
                }

                @Override
                public void onResult(JSONObject jsonObject) {
                    onLoading = false;
                    if (progressInfo != null) {progressInfo.dismiss();}
                    try {
                        if (jsonObject != null) {

                            // The suggestion is used only when checking is on, no dialog has been
                            // shown yet, type is SPELL_CORRECTED_RESULTS and correctedQuery is
                            // present and non-null.
                            if (jsonObject.has("spelling") && !jsonObject.isNull("spelling")) {
                                if (checkSpelling && !showSpelling) {
                                    JSONObject spelling = jsonObject.getJSONObject("spelling");
                                    if (spelling.has("type") && !spelling.isNull("type")) {
                                        if (StringUtils.equals(spelling.getString("type"), "SPELL_CORRECTED_RESULTS")) {
                                            if (spelling.has("correctedQuery") && !spelling.isNull("correctedQuery")) {
                                                correctedQuery = spelling.getString("correctedQuery");
                                                showSpelling = true;
                                                spellingShow(correctedQuery);
                                            }
                                        }
                                    }
                                }
                            }

                            if (jsonObject.has("results")) {
                                JSONArray results = jsonObject.getJSONArray("results");
                                int resultscount = results.length();
                                // An empty page stops further loading; only on page 0 does it also
                                // show the not-found message.
                                if (resultscount == 0) {
                                    loadmore = false;
                                    if (page == 0) {
                                        setError(res.getString(R.string.search_notfound, query));
                                    }
                                } else {
                                    for (int i = 0; i < resultscount; i++) {
                                        HashMap<String, String> map = new HashMap<>();
                                        JSONObject item = results.getJSONObject(i);

                                        // An item missing its title or url is skipped, so the
                                        // rest of the page is still listed and the page advances.
                                        if (!item.has("titleNoFormatting") || !item.has("unescapedUrl")) {
                                            continue;
                                        }
                                        String titleNoFormatting = item.getString("titleNoFormatting");
                                        String unescapedUrl = item.getString("unescapedUrl");

                                        // The thumbnail stays empty unless the item has a
                                        // richSnippet whose cseImage is non-null, in which case
                                        // its src is used.
                                        String thumb = "";
                                        if (item.has("richSnippet")) {
                                            JSONObject richSnippet = item.getJSONObject("richSnippet");
                                            if (!richSnippet.isNull("cseImage")) {
                                                thumb = richSnippet.getJSONObject("cseImage").getString("src");
                                            }
                                        }

                                        // The file type comes from GlobalUtils.FileType applied to
                                        // the result URL.
                                        String filetype = globalUtils.FileType(unescapedUrl);

                                        // Underscores become spaces for display, so
                                        // "my_song_title" is stored as "my song title".
                                        titleNoFormatting = titleNoFormatting.replace("_", " ");

                                        map.put("dataType", "content");
                                        map.put("titleNoFormatting", titleNoFormatting);
                                        map.put("unescapedUrl", unescapedUrl);
                                        map.put("filetype", filetype);

                                        // A thumbnail URL containing any of the three listed
                                        // markers is stored as an empty string, the same value a
                                        // missing image gets.
                                        if (!thumb.isEmpty() &&
                                                !StringUtils.containsIgnoreCase(thumb, "static.4shared.com") &&
                                                !StringUtils.containsIgnoreCase(thumb, "general.png") &&
                                                !StringUtils.containsIgnoreCase(thumb, "no-cover-d1-music.png")) {

                                            map.put("thumb", thumb);
                                        } else {
                                            map.put("thumb", "");
                                        }
                                        adapter.insertItem(map, unescapedUrl);
                                    }

                                    // Trace: after page 0 through 3 succeed, page becomes 1
                                    // through 4 with loadmore on; after page 4 the test fails and
                                    // loadmore turns off.
                                    if (page < 4) {
                                        page++;
                                        loadmore = true;
                                    } else {loadmore = false;}
                                    hasFinished = true;
                                }
                            } else {
                                // A response with no results key shows an error only on the first
                                // page; later pages leave the list unchanged.
                                if (page == 0) {setError(res.getString(R.string.general_error, "jsonObject results not found"));}
                            }
                        } else {
                            if (page == 0) {setError(res.getString(R.string.general_error, "jsonObject null"));}
                        }
                    } catch (JSONException e) {if (page == 0) {setError(res.getString(R.string.general_error, e.getMessage()));}}
                }
            });
            googleConnect.execute();
        }
    }

    /**
     * Dismisses any progress dialog first so the message is not hidden behind it, then shows the
     * info panel with the text.
     */
    private void setError(String msg) {
        if (progressInfo != null) {progressInfo.dismiss();}
        info.setVisibility(View.VISIBLE);
        textinfo.setText(msg);
    }

    /**
     * Asks whether to search the corrected query; Yes opens a new Search activity with it as the
     * "query" extra, and No only closes the dialog.
     */
    private void spellingShow(final String correctedQuery) {
        if (activity != null && correctedQuery != null && !correctedQuery.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
            builder.setMessage(res.getString(R.string.search_spelling, correctedQuery));
            builder.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intentSearch = new Intent(activity, Search.class);
                    intentSearch.putExtra("query", correctedQuery);
                    startActivity(intentSearch);
                    // Applies the slide animations to the transition into the new Search activity.
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
            builder.setNeutralButton(res.getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            // The dialog is not shown while the activity is finishing, since it would be attached
            // to a window that is going away.
            if (!activity.isFinishing()) {alert.show();}
        }
    }
}
