/*
 * Robolectric tests, run against the stub servers, of the search screen, the category and
 * file-type lists and the file lists they open. Search results come from two fragment lists read
 * by reflection: fragmentGoogle for the web tab and fragmentSearch4shared for the category tabs.
 * Rows are read from each adapter's private listitems field rather than from views, and loading is
 * asynchronous, so tests wait until a fragment has a view and the expected row count. The last
 * test drives ListFileAdapter directly to check that rows with a repeated id or checksum are
 * dropped.
 */
package com.brinotra.forshared.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brinotra.forshared.R;
import com.brinotra.forshared.TestSupport;
import com.brinotra.forshared.adapter.ListFileAdapter;
import com.brinotra.forshared.utils.Facebook;
import com.brinotra.forshared.utils.GlobalUtils;
import com.brinotra.forshared.utils.SmartPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubserver.StubData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchAndListsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Every test starts from the application returned by TestSupport.startBehindCheck.
        app = TestSupport.startBehindCheck();
    }

    private Search search(String query) {
        // The query is passed as the query extra, the same extra a spelling correction sets for
        // the next search.
        return Robolectric.buildActivity(Search.class, new Intent(app, Search.class).putExtra("query", query)).setup().get();
    }

    static RecyclerView list(Fragment fragment) {
        // Throws if the fragment has no view yet, so callers check getView first for tabs not yet
        // shown.
        return fragment.getView().findViewById(R.id.recyclerView);
    }

    static List<String> ids(RecyclerView list, String key) {
        // Reads the adapter's private listitems field; rows that lack the key are skipped, so the
        // size counts only rows that carry it.
        ArrayList<HashMap<String, String>> items = ReflectionHelpers.getField(list.getAdapter(), "listitems");
        List<String> out = new ArrayList<>();
        for (HashMap<String, String> item : items) if (item.get(key) != null) out.add(item.get(key));
        return out;
    }

    static String info(Fragment fragment) {
        return ((TextView) fragment.getView().findViewById(R.id.textinfo)).getText().toString();
    }

    @Test
    public void textSearchGivesRowsInGoogleAndCategoryTabs() throws Exception {
        Search activity = search("song");
        // Index 0 of fragmentGoogle is the web results tab, expected to hold two rows, the first
        // linking to aud00001.
        List<Fragment> google = ReflectionHelpers.getField(activity, "fragmentGoogle");
        TestSupport.waitFor("web results", () -> ids(list(google.get(0)), "unescapedUrl").size() == 2);
        assertTrue(ids(list(google.get(0)), "unescapedUrl").get(0).contains("aud00001"));

        List<Fragment> categories = ReflectionHelpers.getField(activity, "fragmentSearch4shared");
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // In these tests tab 2 shows fragmentSearch4shared index 0, tab 3 index 1 and tab 5 index
        // 3, so the category index is the tab index minus two.
        tabs.getTabAt(3).select();
        // A category tab's fragment has no view until its tab is selected, so the wait checks the
        // view before reading rows.
        TestSupport.waitFor("music results", () -> categories.get(1).getView() != null && ids(list(categories.get(1)), "id").size() == 2);

        TestSupport.row(list(categories.get(1)), 0).findViewById(R.id.rippleview).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewFiles.class.getName(), open.getComponent().getClassName());
        // Tapping a music result opens that file's page with its id as fileid.
        assertEquals("aud00001", open.getStringExtra("fileid"));

        tabs.getTabAt(5).select();
        TestSupport.waitFor("no archives", () -> categories.get(3).getView() != null && !info(categories.get(3)).isEmpty());
        // A category with no matches shows search_notfound with the query filled in.
        assertEquals(app.getString(R.string.search_notfound, "song"), info(categories.get(3)));
    }

    @Test
    public void allCategoryPagesOnShowingLaterAudioAndClosingTheSpinnerOnFailure() throws Exception {
        for (int i = 10; i < 30; i++) {
            // Twenty video files, lec00010 to lec00029, fill exactly the first page of twenty
            // rows.
            StubData.FILES.put("lec000" + i, new StubData.File("lec000" + i, "Lecture " + i + ".mp4", "video/mp4", "fBob0001", "u2bob", "2016-01-01T09:00:00Z", 1, 0, 100));
        }
        // A twenty-first, audio file can only arrive on the second page, so the menu's audio entry
        // must go from hidden to shown once that page loads.
        StubData.FILES.put("lec00030", new StubData.File("lec00030", "Lecture Talk.mp3", "audio/mpeg", "fBob0001", "u2bob", "2016-01-01T09:00:00Z", 1, 0, 100));
        try {
            Search activity = search("lecture");
            List<Fragment> categories = ReflectionHelpers.getField(activity, "fragmentSearch4shared");
            ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(2).select();
            Fragment all = categories.get(0);
            TestSupport.waitFor("first page", () -> all.getView() != null && ids(list(all), "id").size() == 20);
            Dialog menu = ReflectionHelpers.getField(all, "menuDialog");
            assertEquals(View.GONE, menu.findViewById(R.id.contentAudio).getVisibility());
            TestSupport.scrollToEnd(list(all));
            TestSupport.waitFor("second page", () -> ids(list(all), "id").size() == 21);
            assertEquals(View.VISIBLE, menu.findViewById(R.id.contentAudio).getVisibility());

            // With searchFiles failing, the next scroll asks for a third page that the stub
            // refuses.
            System.setProperty("stubs.fail", "searchFiles");
            TestSupport.scrollToEnd(list(all));
            Dialog spinner = ReflectionHelpers.getField(ReflectionHelpers.getField(all, "progressInfo"), "dialog");
            // Once onLoading drops back to false, the progress dialog must be closed, not left
            // spinning.
            TestSupport.waitFor("third page refused", () -> !(Boolean) ReflectionHelpers.getField(all, "onLoading"));
            assertFalse(spinner.isShowing());
        } finally {
            System.clearProperty("stubs.fail");
            // Removes all twenty-one added files, lec00010 to lec00030, so other tests see the
            // original stub data.
            for (int i = 10; i <= 30; i++) StubData.FILES.remove("lec000" + i);
        }
    }

    @Test
    public void misspeltQueryAsksAndSearchesTheCorrection() throws Exception {
        Search activity = search("sumer");
        TestSupport.waitFor("spelling question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The stub spells sumer as summer, and the question quotes the correction.
        assertEquals(app.getString(R.string.search_spelling, "summer"), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting starts a new Search with the corrected query instead of reloading this one.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Search.class.getName(), next.getComponent().getClassName());
        assertEquals("summer", next.getStringExtra("query"));

        List<Fragment> google = ReflectionHelpers.getField(activity, "fragmentGoogle");
        // The original query is kept in the not-found message of the web tab.
        assertEquals(app.getString(R.string.search_notfound, "sumer"), info(google.get(0)));
    }

    private static void tapRow(android.app.Activity activity, int position) {
        // Taps the row's rippleview at the given position of the activity's recyclerView.
        TestSupport.row(activity.<RecyclerView>findViewById(R.id.recyclerView), position).findViewById(R.id.rippleview).performClick();
    }

    private ListFiles listFiles(Intent intent) {
        return Robolectric.buildActivity(ListFiles.class, intent).setup().get();
    }

    @Test
    public void categoryListOpensFilesInEachSortOrder() throws Exception {
        CategoryList categories = Robolectric.buildActivity(CategoryList.class, new Intent(app, CategoryList.class).putExtra("content", "category")).setup().get();
        tapRow(categories, 1);
        Intent intent = shadowOf(categories).getNextStartedActivity();
        assertEquals("category", intent.getStringExtra("contentType"));
        // Row 1 of the category list passes contentType category with catId 1 to the file list.
        assertEquals(1, intent.getIntExtra("catId", -1));

        ListFiles activity = listFiles(intent);
        List<Fragment> tabs = ReflectionHelpers.getField(activity, "listFragment");
        TestSupport.waitFor("last upload", () -> ids(list(tabs.get(0)), "id").size() == 2);
        // The first tab, newest uploads, lists aud00001 first.
        assertEquals("aud00001", ids(list(tabs.get(0)), "id").get(0));

        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(2).select();
        TestSupport.waitFor("popular", () -> tabs.get(2).getView() != null && ids(list(tabs.get(2)), "id").size() == 2);
        // The third tab, popularity, lists aud00002 first: the same two files in the other order.
        assertEquals("aud00002", ids(list(tabs.get(2)), "id").get(0));
    }

    @Test
    public void fileTypeListOpensFilesOfThatType() throws Exception {
        CategoryList types = Robolectric.buildActivity(CategoryList.class, new Intent(app, CategoryList.class).putExtra("content", "filetype")).setup().get();
        tapRow(types, 5);
        Intent intent = shadowOf(types).getNextStartedActivity();
        // Row 5 of the file-type list passes the type program.
        assertEquals("program", intent.getStringExtra("filetype"));

        ListFiles activity = listFiles(intent);
        List<Fragment> tabs = ReflectionHelpers.getField(activity, "listFragment");
        TestSupport.waitFor("programs", () -> ids(list(tabs.get(0)), "id").size() == 2);
        assertEquals("unk00001", ids(list(tabs.get(0)), "id").get(0));
    }

    @Test
    public void searchWithoutTokenAsksForOneAndShowsTheError() throws Exception {
        SmartPreferences prefs = new SmartPreferences(app);
        // Clearing both token values makes the search fail before any request is sent.
        prefs.update_oauth("", "");
        Search activity = search("song");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info).getVisibility());
        // The error is shown on the activity's own info view, not inside a tab.
        assertEquals(app.getString(R.string.general_error, "token null or empty"), ((TextView) activity.findViewById(R.id.textinfo)).getText().toString());
        // The test then waits for the app to store a newly fetched token.
        TestSupport.waitFor("new token", () -> !prefs.get_oauth_token().isEmpty());
    }

    @Test
    public void fileListSkipsRepeatedIdOrChecksum() {
        CategoryList host = Robolectric.buildActivity(CategoryList.class).setup().get();
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        // The adapter is built over rows, so every insertItem that is kept adds to that list.
        ListFileAdapter adapter = new ListFileAdapter(host, rows, app.getResources(), new GlobalUtils(host), new Facebook(host), new SmartPreferences(host));
        adapter.insertItem(new HashMap<String, String>(), "a", "m1");
        // The id a is repeated, so this row is dropped.
        adapter.insertItem(new HashMap<String, String>(), "a", "m2");
        // The checksum m1 is repeated, so this row is dropped.
        adapter.insertItem(new HashMap<String, String>(), "b", "m1");
        adapter.insertItem(new HashMap<String, String>(), "", "m3");
        adapter.insertItem(new HashMap<String, String>(), "c", "m3");
        // One of the last two inserts is dropped, either for the empty id or for repeating m3, so
        // two rows remain; the assert counts rows and does not check which one.
        assertEquals(2, rows.size());
    }
}
