/*
 * Shows search results for a query as a scrolling list, fetched in two steps: a request to the
 * app's own server with action searchFiles returns an apiurl, oauth and xclient, and get4shared
 * then calls that API for one page of files. Each page's files become adapter rows, and video or
 * audio files with a preview URL also join playlists, using a verified local download in place of
 * the preview where one exists. After each non-empty page, offset rises by 20 up to maxOffset, and
 * an idle scroll near the list's end asks for the next page. Once a playlist has entries, the
 * floating button opens a menu dialog or plays a list in MoviePlayer or MusicPlayer. Errors appear
 * in the info panel, but only for the first page.
 */
package com.brinotra.forshared.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.forshared.R;
import com.brinotra.forshared.activity.MoviePlayer;
import com.brinotra.forshared.activity.MusicPlayer;
import com.brinotra.forshared.adapter.Search4sharedAdapter;
import com.brinotra.forshared.db.DownloadDB;
import com.brinotra.forshared.utils.Facebook;
import com.brinotra.forshared.utils.GlobalUtils;
import com.brinotra.forshared.utils.ImageVector;
import com.brinotra.forshared.utils.MD5File;
import com.brinotra.forshared.utils.ProgressInfo;
import com.brinotra.forshared.utils.Smart4shared;
import com.brinotra.forshared.utils.SmartConnection;
import com.brinotra.forshared.utils.SmartPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs the arguments query, categoryid and position; with no arguments or an empty query it shows
 * an error and never loads.
 */
public class Search4shared extends Fragment{

    private FragmentActivity activity;
    private ProgressInfo progressInfo;
    private Resources res;
    private LinearLayout info;
    private TextView textinfo;
    private LinearLayoutManager linear;
    private Search4sharedAdapter adapter;
    private FloatingActionButton menuOption;
    /**
     * Video entries with keys videoUrl, videoTitle and videoThumb; they accumulate across pages
     * and are reset only when the view is created again.
     */
    private JSONArray videoList;
    /**
     * Audio entries with keys audioUrl, audioTitle and audioThumb, kept the same way as videoList.
     */
    private JSONArray audioList;
    /**
     * Start index sent with each search; it rises by 20 after each non-empty page, so the pages
     * asked for are 0, 20, ... 200, at most 11 requests.
     */
    private int offset = 0;
    /**
     * At offset 200 the check offset < maxOffset fails, so the page fetched there is the last and
     * loadmore turns false.
     */
    private int maxOffset = 200;
    /**
     * 0 for all, 1 for music, 2 for videos, as the inline notes below mark; it picks which
     * playlists fill and what the floating button does.
     */
    private int categoryid = 0;
    private String query;
    private String oauth_token;
    private String oauth_token_secret;
    /**
     * Set as soon as the first request is sent, so loadData cannot start a second first load.
     */
    private boolean hasLoaded = false;
    /**
     * Set once a non-empty page arrives; it also blocks loadData.
     */
    private boolean hasFinished = false;
    /**
     * True from a step's start callback to its finish callback; a scroll to the end during that
     * time asks for nothing.
     */
    private boolean onLoading = false;
    /**
     * True only after a non-empty page below maxOffset; an empty later page or reaching maxOffset
     * turns it off, which ends paging.
     */
    private boolean loadmore = false;
    private Dialog menuDialog;
    private DownloadDB downloadDB;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the views, the menu dialog and an empty adapter, then reads the arguments; the first
     * request starts here only when position is 0.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_fragment, container, false);
        res = getResources();
        activity = getActivity();
        SmartPreferences smartPreferences = new SmartPreferences(activity);
        GlobalUtils globalUtils = new GlobalUtils(activity);
        progressInfo = new ProgressInfo(activity);
        downloadDB = new DownloadDB(activity);
        info = (LinearLayout)view.findViewById(R.id.info);
        textinfo = (TextView) view.findViewById(R.id.textinfo);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        linear = new LinearLayoutManager(getActivity(), OrientationHelper.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        menuOption = (FloatingActionButton)view.findViewById(R.id.menuOption);
        // Starts empty; rows are added one at a time through adapter.insertItem as pages arrive.
        ArrayList<HashMap<String, String>> listitems = new ArrayList<>();
        videoList = new JSONArray();
        audioList = new JSONArray();

        Bundle bundle = getArguments();
        Facebook facebook = new Facebook(getActivity());

        // Built once and reused; showOptionMenu updates its two sections after every page.
        menuDialog = new Dialog(getActivity(),R.style.AlertDialogStyle);
        menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menuDialog.setContentView(R.layout.menu_search);

        adapter = new Search4sharedAdapter(getActivity(), listitems, globalUtils, res, facebook, smartPreferences);
        recyclerView.setAdapter(adapter);

        if (bundle != null) {
            query = bundle.getString("query");
            if(query != null && !query.isEmpty()){
                oauth_token = smartPreferences.get_oauth_token();
                oauth_token_secret = smartPreferences.get_oauth_token_secret();
                categoryid = bundle.getInt("categoryid");
                int position = bundle.getInt("position");
                // With any other position nothing is fetched here, and the first page waits for a
                // call to loadData.
                if(!hasLoaded && !hasFinished && position == 0){
                    getDataServer();
                }

                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                    }

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        // Checks only when scrolling stops, not on every scroll step.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            int visibleItemCount = linear.getChildCount();
                            int totalItemCount = linear.getItemCount();
                            int pastVisibleItems = linear.findFirstVisibleItemPosition();
                            // Fires when the visible rows reach within one of the end: with 20
                            // rows, first visible 12 and 7 visible, 12 + 7 + 1 = 20 reaches the
                            // total and the next page is asked for.
                            if (pastVisibleItems + visibleItemCount + 1 >= totalItemCount) {
                                // loadmore stays false until a page succeeds, so scrolling cannot
                                // start the first load.
                                if (loadmore && !onLoading) {
                                    getDataServer();
                                }
                            }
                        }
                    }
                });
            }else{
                // No scroll listener is added on this path, so no paging can happen.
                setError(res.getString(R.string.general_error, "query null or empty"));
            }
        }else{
            setError(res.getString(R.string.general_error, "bundle null"));
        }

        return view;
    }

    /**
     * Starts the first load from outside; once a request has been sent or a page has arrived it
     * does nothing.
     */
    public void loadData(){
        if(!hasLoaded && !hasFinished){
            getDataServer();
        }
    }


    /**
     * First of two steps: sends the query, category, offset, a page size of 20 and the stored
     * token pair, and on a good answer hands apiurl, oauth and xclient to get4shared. Does nothing
     * when the fragment has no activity.
     */
    private void getDataServer(){
        if(getActivity() != null) {
            // Set before sending, so even if this request fails loadData will not start another.
            hasLoaded = true;
            try {
                JSONObject json = new JSONObject();
                json.put("action", "searchFiles");
                json.put("query", query);
                json.put("category", categoryid);
                json.put("offset", offset);
                // Same 20 that offset advances by after each page.
                json.put("limit", 20);
                json.put("oauth_token", oauth_token);
                json.put("oauth_token_secret", oauth_token_secret);
                SmartConnection smartConnection = new SmartConnection(getActivity(), json.toString(), new SmartConnection.SmartResponse() {
                    @Override
                    public void onConnectionStart() {
                        onLoading = true;
                        if (progressInfo != null) {
                            progressInfo.setMsg(res.getString(R.string.getdatafromserver));
                            progressInfo.show();
                        }
                    }

                    @Override
                    public void onConnectionFinish(JSONObject smartContent) {
                        // Dismissed first, as get4shared does, so a later page's failure closes it.
                        if (progressInfo != null) {
                            progressInfo.dismiss();
                        }
                        // Cleared before parsing, so after any answer, good or bad, a later scroll
                        // can ask again.
                        onLoading = false;
                        if (smartContent != null) {
                            try {
                                // Defaults to true, so an answer without an error key counts as a
                                // failure.
                                boolean error = true;
                                if (smartContent.has("error")) {
                                    error = smartContent.getBoolean("error");
                                }
                                if (!error) {
                                    if (smartContent.has("apiurl") && smartContent.has("oauth") && smartContent.has("xclient")) {
                                        String apiurl = smartContent.getString("apiurl");
                                        String oauth = smartContent.getString("oauth");
                                        String xclient = smartContent.getString("xclient");
                                        // All three values must be non-empty; any empty one ends
                                        // the step without calling the file API.
                                        if (apiurl != null && !apiurl.isEmpty() && oauth != null && !oauth.isEmpty() && xclient != null && !xclient.isEmpty()) {
                                            get4shared(xclient, apiurl, oauth);
                                        } else {
                                            // Failures on later pages show nothing and leave
                                            // loadmore as it was, so the rows already shown stay
                                            // and the next scroll to the end retries the same
                                            // offset.
                                            if (offset == 0) {
                                                setError(res.getString(R.string.general_error, "getDataServer smartContent data is empty"));
                                            }
                                        }
                                    } else {
                                        if (offset == 0) {
                                            setError(res.getString(R.string.general_error, "getDataServer smartContent data null"));
                                        }
                                    }
                                } else {
                                    if (offset == 0) {
                                        setError(res.getString(R.string.general_error, "getDataServer smartContent Unknow error"));
                                    }
                                }
                            } catch (JSONException e) {
                                if (offset == 0) {
                                    setError(res.getString(R.string.general_error, "getDataServer smartContent " + e.getMessage()));
                                }
                            }
                        } else {
                            if (offset == 0) {
                                setError(res.getString(R.string.general_error, "getDataServer smartContent null"));
                            }
                        }
                    }
                });
                smartConnection.execute();
            } catch (JSONException e) {
                // Same first-page-only rule as in the response handler above.
                if (offset == 0) {
                    setError(res.getString(R.string.general_error, "getDataServer " + e.getMessage()));
                }
            }
        }
    }

    /**
     * Second step: calls the file API with the values the server returned and turns the files
     * array into rows and playlist entries. offset, loadmore and hasFinished change only when the
     * array is non-empty and parses without error.
     */
    private void get4shared(String xclient, String apiurl, String oauth){
        Smart4shared smart4shared = new Smart4shared(getActivity(), apiurl, oauth, xclient, new Smart4shared.ApiResponse() {
            @Override
            public void onApiStart() {
                onLoading = true;
                if (progressInfo != null) {
                    progressInfo.setMsg(res.getString(R.string.getdatafrom4shared));
                    progressInfo.show();
                }
            }

            @Override
            public void onApiFinish(JSONObject jsonData) {
                if (progressInfo != null) {
                    progressInfo.dismiss();
                }
                // Cleared here as in the first step; between the two steps get4shared's start
                // callback sets it again.
                onLoading = false;
                try {
                    if (jsonData != null) {
                        if(jsonData.has("files")) {
                            JSONArray files = jsonData.getJSONArray("files");
                            if (files.length() > 0) {
                                for (int i = 0; i < files.length(); i++) {
                                    HashMap<String, String> map = new HashMap<>();
                                    JSONObject data = files.getJSONObject(i);
                                    // id, name, size, modified and downloads are required; a file
                                    // missing one throws, jumps to the catch below, and the files
                                    // after it are not added while earlier rows stay and offset
                                    // does not advance.
                                    String id = data.getString("id");
                                    String name = data.getString("name");
                                    String size = data.getString("size");
                                    String modified = data.getString("modified");
                                    String hits = data.getString("downloads");

                                    // Optional; when absent the file still gets a row but joins no
                                    // playlist.
                                    String mimeType = "";
                                    if(data.has("mimeType")){
                                        mimeType = data.getString("mimeType");
                                    }

                                    String thumbnailUrl = "";
                                    // A JSON null leaves the value empty rather than being read as
                                    // text.
                                    if(data.has("thumbnailUrl") && !data.isNull("thumbnailUrl")){
                                        thumbnailUrl = data.getString("thumbnailUrl");
                                    }

                                    String previewUrl = "";
                                    if(data.has("previewUrl") && !data.isNull("previewUrl")){
                                        previewUrl = data.getString("previewUrl");
                                    }

                                    if(!mimeType.isEmpty()) {
                                        // In category 0 both checks run, but a mime type cannot
                                        // start with both video/ and audio/, so a file joins at
                                        // most one playlist.
                                        if ((categoryid == /* 0 = All */ 0) || (categoryid == /* 2 = Videos */2)) {
                                            if (StringUtils.startsWithIgnoreCase(mimeType, "video/")) {
                                                // Only files with a preview URL are playable; if
                                                // getLocalFile finds a downloaded copy whose MD5
                                                // still matches, its path replaces the URL.
                                                if(!previewUrl.isEmpty()) {
                                                    String localFile = getLocalFile(id);
                                                    String sourceFile = previewUrl;
                                                    if(localFile != null){
                                                        sourceFile = localFile;
                                                    }
                                                    JSONObject object = new JSONObject();
                                                    object.put("videoUrl", sourceFile);
                                                    object.put("videoTitle", name);
                                                    object.put("videoThumb", thumbnailUrl);
                                                    videoList.put(object);
                                                }
                                            }
                                        }

                                        if ((categoryid == /* 0 = All */ 0) || (categoryid == /* 1 = Music */1)) {
                                            if (StringUtils.startsWithIgnoreCase(mimeType, "audio/")) {
                                                if(!previewUrl.isEmpty()) {
                                                    String localFile = getLocalFile(id);
                                                    String sourceFile = previewUrl;
                                                    if(localFile != null){
                                                        sourceFile = localFile;
                                                    }
                                                    JSONObject object = new JSONObject();
                                                    object.put("audioUrl", sourceFile);
                                                    object.put("audioTitle", name);
                                                    object.put("audioThumb", thumbnailUrl);
                                                    audioList.put(object);
                                                }
                                            }
                                        }
                                    }
                                    // Every file gets a row whatever its type or playlist outcome.
                                    map.put("content", "files");
                                    map.put("id", id);
                                    map.put("name", name);
                                    map.put("size", size);
                                    map.put("modified", modified);
                                    map.put("mimeType", mimeType);
                                    map.put("thumbnailUrl", thumbnailUrl);
                                    map.put("hits",hits);

                                    adapter.insertItem(map,id);
                                }


                                // Runs after each non-empty page so the menu sections and button
                                // follow the playlists as they grow.
                                optionMenu();

                                // With offset 180 the page is kept, offset becomes 200 and
                                // loadmore stays true; the page fetched at 200 then sets loadmore
                                // false.
                                if (offset < maxOffset) {
                                    offset += 20;
                                    loadmore = true;
                                } else {
                                    loadmore = false;
                                }
                                // A page has arrived, so loadData will not start over.
                                hasFinished = true;
                            } else {
                                // An empty first page means no results for the query; an empty
                                // later page just ends paging.
                                if (offset == 0) {
                                    setError(res.getString(R.string.search_notfound, query));
                                } else {
                                    loadmore = false;
                                }
                            }
                        }else{
                            if (offset == 0) {
                                setError(res.getString(R.string.general_error, "files data not found"));
                            }
                        }
                    }else{
                        if (offset == 0) {
                            setError(res.getString(R.string.general_error, "get4shared jsonData null"));
                        }
                    }
                } catch (JSONException e) {
                    if (offset == 0) {
                        setError(res.getString(R.string.general_error, "get4shared " + e.getMessage()));
                    }
                }
            }
        });
        smart4shared.execute();
    }

    /**
     * Returns filepath/filename only when the download database has the id, the file exists and
     * its MD5 matches the stored one; every other case returns null so the caller keeps the
     * preview URL.
     */
    @Nullable
    private String getLocalFile(String fileid){
        if(downloadDB.check(fileid)){
            HashMap<String, String> map = downloadDB.getFilePathSize(fileid);
            String filename = map.get("filename");
            String filepath = map.get("filepath");
            String md5 = map.get("md5");
            File file = new File(filepath+"/"+filename);
            if(file.exists()){
                if(MD5File.checkMD5(md5,file)){
                    return filepath+"/"+filename;
                }
            }
        }
        return null;
    }

    /**
     * Refreshes the dialog sections, then shows the floating button once either playlist has an
     * entry. Category 0 makes it toggle the menu dialog; categories 2 and 1 give it a play icon
     * and play the video or audio list directly. If the icon comes back null the button shows with
     * no new icon or click action.
     */
    private void optionMenu(){
        showOptionMenu();
        if(activity != null && (videoList.length() != 0 || audioList.length() != 0)) {
            menuOption.setVisibility(View.VISIBLE);
            if (categoryid == 0) {
                // Called after every page; each new listener replaces the previous one.
                menuOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(menuDialog.isShowing()){
                            menuDialog.dismiss();
                        }else{
                            menuDialog.show();
                        }
                    }
                });
            } else if (categoryid == /* 2 = Videos */2) {
                // Videos only: the button skips the dialog and starts the video list at once.
                Drawable menuIcon = new ImageVector().getDrawable(activity, res, R.drawable.ic_play_circle_outline_white_48px);
                if (menuIcon != null) {
                    menuOption.setImageDrawable(menuIcon);
                    menuOption.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            playVideo();
                        }
                    });
                }
            } else if (categoryid == /* 1 = Music */1) {
                Drawable menuIcon = new ImageVector().getDrawable(activity, res, R.drawable.ic_play_arrow_white_48px);
                if (menuIcon != null) {
                    menuOption.setImageDrawable(menuIcon);
                    menuOption.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            playAudio();
                        }
                    });
                }
            }
        }
    }

    /**
     * Hides the menu sections whose playlist is empty and shows the others, so a section hidden
     * after an early page shows once a later page fills its playlist.
     */
    private void showOptionMenu(){
        RelativeLayout contentVideo = (RelativeLayout)menuDialog.findViewById(R.id.contentVideo);
        RelativeLayout contentAudio = (RelativeLayout)menuDialog.findViewById(R.id.contentAudio);
        if(videoList.length() == 0){
            contentVideo.setVisibility(View.GONE);
        } else {
            contentVideo.setVisibility(View.VISIBLE);
        }
        if(audioList.length() == 0){
            contentAudio.setVisibility(View.GONE);
        } else {
            contentAudio.setVisibility(View.VISIBLE);
        }

        // The dialog is dismissed before the player starts, so it is closed when the user comes
        // back.
        contentVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuDialog.dismiss();
                playVideo();
            }
        });

        contentAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuDialog.dismiss();
                playAudio();
            }
        });

    }

    /**
     * Wraps the whole video list under key list, passes it as the string extra playlist with start
     * position 0 to MoviePlayer, then applies the slide animation.
     */
    private void playVideo() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", videoList);
            Intent intent = new Intent(getActivity(), MoviePlayer.class);
            intent.putExtra("playlist",jsonObject.toString());
            intent.putExtra("position",0);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slid_in,R.anim.slid_out);
        } catch (JSONException e) {
            // A JSON failure while wrapping the list shows a toast and starts no player.
            Toast.makeText(getActivity(), res.getString(R.string.general_error,"Video List error "+e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as playVideo, with the audio list and MusicPlayer.
     */
    private void playAudio() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", audioList);
            Intent intent = new Intent(getActivity(), MusicPlayer.class);
            intent.putExtra("playlist",jsonObject.toString());
            intent.putExtra("position",0);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slid_in,R.anim.slid_out);
        } catch (JSONException e) {
            Toast.makeText(getActivity(), res.getString(R.string.general_error,"Audio List error "+e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closes any progress dialog and shows the message in the info panel; rows already in the list
     * are left as they are.
     */
    private void setError(String msg){
        if (progressInfo != null) {
            progressInfo.dismiss();
        }
        info.setVisibility(View.VISIBLE);
        textinfo.setText(msg);
    }

}
