/*
 * Robolectric tests that reach each secondary screen from the home screen's options menu: the
 * download list, favourites, history, recent files and settings. They then check which activity
 * each screen starts, what it writes to its database or preferences, and what it shows. setUp gets
 * the application from TestSupport and opens the home screen, and fromMenu carries each test from
 * there into the screen under test. Downloads are seeded in DownloadDB and run through
 * DownloadService against StubData files. ViewFilesTest helpers open file pages, run the service
 * and wait for download states.
 */
package com.brinotra.forshared.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.forshared.R;
import com.brinotra.forshared.TestSupport;
import com.brinotra.forshared.adapter.DownloadListAdapter;
import com.brinotra.forshared.adapter.HistoryAdapter;
import com.brinotra.forshared.db.DownloadDB;
import com.brinotra.forshared.db.FavoriteDB;
import com.brinotra.forshared.db.HistoryDB;
import com.brinotra.forshared.dm.DownloadService;
import com.brinotra.forshared.fragment.DirectoryChooser;
import com.brinotra.forshared.utils.SmartPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubserver.StubData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    /**
     * Application returned by TestSupport.startBehindCheck; every database and preferences object
     * in these tests is built on it.
     */
    private Application app;
    /**
     * Home screen opened fresh before each test; fromMenu reads its next started activity, so each
     * menu pick must be followed by exactly one read.
     */
    private Transload home;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.startBehindCheck();
        home = TransloadTest.open(null);
    }

    /** Picks an options-menu entry on the home screen and opens the screen it starts. */
    private <T extends android.app.Activity> T fromMenu(int item, Class<T> screen) {
        // The menu handler must report the item as consumed. The started intent is then checked
        // against the expected class and reused to build the activity, so any extras the home
        // screen set reach the new screen.
        assertTrue(home.onOptionsItemSelected(new RoboMenuItem(item)));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static View row(android.app.Activity activity, int position) {
        // Delegates to TestSupport.row on the activity's recyclerView, so it only works for
        // screens whose list uses the id recyclerView.
        return TestSupport.row(activity.<RecyclerView>findViewById(R.id.recyclerView), position);
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the positive click posted, so database or file
        // changes are visible to the asserts that follow yes().
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void download(String fileid, String path) throws Exception {
        // The fileid must be a key in StubData.FILES, or f is null and the next line throws.
        StubData.File f = StubData.FILES.get(fileid);
        DownloadDB db = new DownloadDB(app);
        // The row takes its name, size, mime type and checksum from the stub file, so the service
        // can check the downloaded bytes against them; the type is always passed as file_audio
        // here.
        db.add(fileid, "https://api.4shared.com/download/" + fileid, f.name, "", (long) f.bytes.length, "file_audio", path, f.mimeType, f.md5);
        Robolectric.buildService(DownloadService.class,
                new Intent(app, DownloadService.class).setAction(DownloadService.DOWNLOAD_START).putExtra("fileid", fileid)).create().startCommand(0, 1);
        // Blocks until the row reaches FINISHED, so the file exists on disk before the caller
        // opens any screen.
        assertEquals("FINISHED", ViewFilesTest.waitForState(db, fileid, "FINISHED"));
    }

    @Test
    public void finishedDownloadIsPlayedAndDiscarded() throws Exception {
        File dir = app.getExternalFilesDir(null);
        StubData.File report = StubData.FILES.get("doc00001");
        DownloadDB db = new DownloadDB(app);
        db.add("doc00001", "https://api.4shared.com/download/doc00001", report.name, "", (long) report.bytes.length, "file_document", dir.getAbsolutePath(), report.mimeType, report.md5);
        // A paused document row sits next to the finished song, so the list holds two rows and the
        // rebinding below has a differently shaped row to bind to.
        db.updateState("PAUSE", "doc00001");
        download("aud00002", dir.getAbsolutePath());
        DownloadList list = fromMenu(R.id.menuDownload, DownloadList.class);
        View row = row(list, 0);
        // The finished song is expected at position 0, ahead of the paused document that was added
        // first.
        assertEquals("Winter Song.mp3", ((TextView) row.findViewById(R.id.name)).getText().toString());
        row.findViewById(R.id.layout_play_text).performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), play.getComponent().getClassName());
        // A finished download is played from its saved path, the app's external files directory
        // plus the file name, not from a URL.
        assertEquals(new File(dir, "Winter Song.mp3").getAbsolutePath(), play.getStringExtra("audioUrl"));

        list.findViewById(R.id.menuPlay).performClick();
        // The play menu's audio entry starts a player whose playlist extra names the finished
        // song.
        ShadowDialog.getLatestDialog().findViewById(R.id.contentAudio).performClick();
        Intent all = shadowOf(list).getNextStartedActivity();
        assertTrue(all.getStringExtra("playlist").contains("Winter Song.mp3"));

        // Installing a package with the Drive name gives the upload dialog's Drive entry a target;
        // the intent is then addressed to that package and streams a content Uri from the app's
        // file provider.
        shadowOf(app.getPackageManager()).installPackage(ViewFilesTest.packageInfo("com.google.android.apps.docs"));
        row.findViewById(R.id.layout_upload_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.contentDrive).performClick();
        Intent upload = shadowOf(list).getNextStartedActivity();
        assertEquals("com.google.android.apps.docs", upload.getPackage());
        assertEquals("com.brinotra.forshared.fileProvider", ((android.net.Uri) upload.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // Share and open-with are expected to carry a plain file Uri, unlike the provider Uri used
        // for upload.
        android.net.Uri song = android.net.Uri.fromFile(new File(dir, "Winter Song.mp3"));
        row.findViewById(R.id.layout_share_text).performClick();
        // The started activity is a chooser, so the actual send intent is unwrapped from its
        // EXTRA_INTENT.
        Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(song, share.getParcelableExtra(Intent.EXTRA_STREAM));
        row.findViewById(R.id.layout_open_with_text).performClick();
        Intent open = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(song, open.getData());
        assertEquals("audio/*", open.getType());

        // The finished row's holder, bound to the paused row as scrolling does, drops its actions.
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        DownloadListAdapter adapter = (DownloadListAdapter) rows.getAdapter();
        DownloadListAdapter.ViewHolder holder = (DownloadListAdapter.ViewHolder) rows.findViewHolderForAdapterPosition(0);
        // Binding position 1, the paused row, into the finished row's holder must clear the
        // finished row's click targets, so the share click below starts nothing.
        adapter.bindViewHolder(holder, 1);
        row.findViewById(R.id.layout_share_text).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
        // Rebinding position 0 restores the finished row, which the discard steps below click
        // again.
        adapter.bindViewHolder(holder, 0);

        // A discard asked and closed, then the service reports another download's removal.
        row.findViewById(R.id.layout_discard_text).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // aud00001 is not in this list, so the removal report must leave both rows in place, which
        // the count of 2 checks.
        app.sendBroadcast(new Intent(DownloadService.DOWNLOAD_STOP_RESULT).putExtra("fileid", "aud00001").putExtra("info", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adapter.getItemCount());

        // Copying into a folder turned on after the download: the finished file is still where it was saved.
        new SmartPreferences(app).updateCopyFile(true);
        row.findViewById(R.id.layout_discard_text).performClick();
        yes();
        // The file is deleted from the folder it was saved in, and only the paused document's row
        // is left in the database.
        assertFalse(new File(dir, "Winter Song.mp3").exists());
        assertEquals(1, db.getCount());
    }

    @Test
    public void emptyDownloadListShowsItsMessage() {
        DownloadList list = fromMenu(R.id.menuDownload, DownloadList.class);
        assertEquals(View.VISIBLE, list.findViewById(R.id.info).getVisibility());
        assertEquals(app.getString(R.string.downloadlist_empty), ((TextView) list.findViewById(R.id.textinfo)).getText().toString());
    }

    @Test
    public void favouriteIsOpenedAndRemoved() throws Exception {
        // A folder favourite; opening it must start ViewFolder with the folder id passed as
        // parentId.
        new FavoriteDB(app).add("fBob0001", "folder", "Bob Files", "", "", "");
        Favorite favorite = fromMenu(R.id.menuFavorite, Favorite.class);
        row(favorite, 0).findViewById(R.id.rippleview).performClick();
        Intent open = shadowOf(favorite).getNextStartedActivity();
        assertEquals(ViewFolder.class.getName(), open.getComponent().getClassName());
        assertEquals("fBob0001", open.getStringExtra("parentId"));

        // Removing asks first; the entry is gone from FavoriteDB only after the positive button.
        row(favorite, 0).findViewById(R.id.removeIcon).performClick();
        yes();
        assertFalse(new FavoriteDB(app).check("fBob0001", "folder"));
    }

    @Test
    public void historyIsCleared() throws Exception {
        // Opening this file page, together with the nine entries the loop adds, gives the ten
        // history entries after which the ad row sits at position 10.
        ViewFilesTest.openLoaded("doc00001");
        for (int i = 1; i <= 9; i++) new HistoryDB(app).add("txt0000" + i, "file", "Notes " + i + ".txt", "", "", "file_text");
        History history = fromMenu(R.id.menuHistory, History.class);
        // The ad row after ten entries, bound again as scrolling does, keeps its one banner.
        RecyclerView rows = history.findViewById(R.id.recyclerView);
        // Called so that position 10 is laid out, since findViewHolderForAdapterPosition returns
        // only holders of attached rows.
        TestSupport.row(rows, 10);
        HistoryAdapter adapter = (HistoryAdapter) rows.getAdapter();
        adapter.bindViewHolder((HistoryAdapter.ViewHolder) rows.findViewHolderForAdapterPosition(10), 10);
        // One banner in the adapter's list after a second bind means rebinding reuses the banner
        // and does not add another.
        assertEquals(1, adapter.getFbList().size());
        assertEquals(View.VISIBLE, history.findViewById(R.id.clearHistory).getVisibility());
        history.findViewById(R.id.clearHistory).performClick();
        yes();
        // Clearing after confirmation empties HistoryDB.
        assertEquals(0, new HistoryDB(app).list().size());
    }

    @Test
    public void recentListShowsAFileViewedBefore() throws Exception {
        // Viewing this file records it, so the recent list has at least one row to show.
        ViewFilesTest.openLoaded("zip00001");
        RecentList recent = fromMenu(R.id.menuRecent, RecentList.class);
        // The recent list fills its adapter asynchronously, so the test waits for an adapter with
        // rows before reading position 0.
        TestSupport.waitFor("recent rows", () -> ((RecyclerView) recent.findViewById(R.id.recyclerView)).getAdapter() != null
                && ((RecyclerView) recent.findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0);
        View row = row(recent, 0);
        assertEquals("Archive Pack.zip", ((TextView) row.findViewById(R.id.name)).getText().toString());
        row.findViewById(R.id.rippleview).performClick();
        // Tapping a recent row reopens that file by passing its id as fileid.
        assertEquals("zip00001", shadowOf(recent).getNextStartedActivity().getStringExtra("fileid"));
    }

    @Test
    public void folderChosenInSettingsIsWhereTheNextDownloadGoes() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "MyMusic");
        // The test passes whether mkdirs creates the folder or it already exists.
        assertTrue(music.mkdirs() || music.isDirectory());
        Setting setting = fromMenu(R.id.menuSetting, Setting.class);
        setting.findViewById(R.id.buttonChange).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser is a framework dialog fragment, so it is found through the activity's
        // framework fragment manager by its tag, and its dialog is the framework AlertDialog.
        DirectoryChooser chooser = (DirectoryChooser) setting.getFragmentManager().findFragmentByTag("Directory Chooser");
        android.app.AlertDialog dialog = (android.app.AlertDialog) chooser.getDialog();
        ListView folders = findList(dialog.getWindow().getDecorView());
        // The click goes through the ListView's item click path with no row view; the position
        // comes from the adapter's items, not from what is drawn.
        folders.performItemClick(null, indexOf(folders, "MyMusic"), 0);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming stores the chosen folder as the save path and shows it in the settings
        // screen.
        assertEquals(music.getAbsolutePath(), new SmartPreferences(app).getSavePath());
        assertEquals(music.getAbsolutePath(), ((TextView) setting.findViewById(R.id.pathsave)).getText().toString());

        ViewFiles page = ViewFilesTest.openLoaded("aud00001");
        ViewFilesTest.menu(page, R.id.contentDownload);
        ViewFilesTest.runService(app);
        assertEquals("FINISHED", ViewFilesTest.waitForState(new DownloadDB(app), "aud00001", "FINISHED"));
        // The next download started from a file page lands in the chosen folder under the file's
        // stub name.
        assertTrue(new File(music, "Summer Song.mp3").exists());
    }

    /**
     * Depth-first walk of the view tree that returns the first ListView it meets, or null when
     * none exists.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static int indexOf(ListView list, String name) {
        // Items are matched with equals against the name, so the adapter must hold plain strings;
        // a missing name fails the test with an AssertionError that names it.
        for (int i = 0; i < list.getCount(); i++) if (name.equals(list.getItemAtPosition(i))) return i;
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void hdThumbnailSettingIsReadByTheFilePageWhichAsksForARatingOnceAnHour() throws Exception {
        Setting setting = fromMenu(R.id.menuSetting, Setting.class);
        android.widget.CheckBox hd = setting.findViewById(R.id.checkboxThumb);
        // The HD thumbnail setting starts off, and one click stores it as on.
        assertFalse(hd.isChecked());
        hd.performClick();
        assertTrue(new SmartPreferences(app).getHDThumb());

        // the app was installed more than an hour ago
        app.getSharedPreferences("configure", android.content.Context.MODE_PRIVATE).edit()
                .putLong("ratetime", System.currentTimeMillis() - 2 * 3600000L).commit();
        // An HD link that fails falls back to the plain thumbnail.
        System.setProperty("stubs.fail", "thumbnail");
        try {
            ViewFiles page = ViewFilesTest.openLoaded("img00001");
            // The header picture still appears, loaded from the plain thumbnail after the HD one
            // failed.
            TestSupport.waitFor("header picture", () -> ((android.widget.ImageView) page.findViewById(R.id.thumbPicture)).getDrawable() != null);
            // With ratetime two hours back (2 × 3,600,000 = 7,200,000 ms), opening a file page
            // shows the rating prompt.
            TestSupport.waitFor("rate prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            System.clearProperty("stubs.fail");
        }
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ratemsg), ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
        rate.dismiss();

        // A second file page opened straight after the prompt was dismissed must not ask again.
        ViewFiles again = ViewFilesTest.openLoaded("vid00001");
        TestSupport.waitFor("header picture", () -> ((android.widget.ImageView) again.findViewById(R.id.thumbPicture)).getDrawable() != null);
        // Idling 200 ms gives a delayed prompt time to appear before the check that no dialog is
        // showing.
        TestSupport.idleFor(200);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
