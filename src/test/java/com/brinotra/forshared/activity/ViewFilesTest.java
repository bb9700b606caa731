/*
 * Robolectric tests for the file screen and the download path behind it. They cover loading a file
 * page, its menu entries (download, play, share, share to one package, favourite, QR) and the
 * states DownloadService records in DownloadDB. Tests either open a page with openLoaded and tap
 * entries through menu, or seed DownloadDB rows directly and start DownloadService themselves.
 * Android does not run services here: runService takes the command the screen sent and runs it,
 * and waitForState polls the database until the wanted state or FAILED. Every test starts from
 * TestSupport.startBehindCheck and keeps its Application for databases, preferences and the
 * started-service queue.
 */
package com.brinotra.forshared.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.brinotra.forshared.R;
import com.brinotra.forshared.TestSupport;
import com.brinotra.forshared.db.DownloadDB;
import com.brinotra.forshared.db.FavoriteDB;
import com.brinotra.forshared.db.HistoryDB;
import com.brinotra.forshared.dm.DownloadService;
import com.brinotra.forshared.fragment.QrCode;
import com.brinotra.forshared.utils.SmartPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import stubserver.StubData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewFilesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.startBehindCheck();
    }

    static ViewFiles openLoaded(String fileid) throws InterruptedException {
        ViewFiles activity = Robolectric.buildActivity(ViewFiles.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewFiles.class).putExtra("fileid", fileid)).setup().get();
        // The page fills in after setup returns, so callers wait until fileContent is shown before
        // reading any view.
        TestSupport.waitFor("file page", () -> activity.findViewById(R.id.fileContent).getVisibility() == View.VISIBLE);
        return activity;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the file menu and taps one of its entries. */
    static void menu(ViewFiles activity, int entry) {
        // Opening the menu shows a dialog. The assertion makes sure it is showing before an entry
        // inside it is tapped.
        activity.findViewById(R.id.menuOption).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        menu.findViewById(entry).performClick();
        // Runs work posted by the tapped entry, such as dialogs or service commands, before the
        // caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the download service for the command the screen sent, as Android would. */
    static void runService(Application app) {
        // Takes the oldest service command the app recorded and fails the test if the screen sent
        // none.
        Intent command = shadowOf(app).getNextStartedService();
        assertNotNull("no service command", command);
        // Builds the service with that exact intent and delivers it once, with flags 0 and start
        // id 1, as Android would after startService.
        Robolectric.buildService(DownloadService.class, command).create().startCommand(0, 1);
    }

    static String waitForState(DownloadDB db, String fileid, String state) throws InterruptedException {
        // The wait also stops on FAILED, so a failing download does not wait out the time limit.
        // The caller compares the returned state; for example, wrongChecksumFails waits for
        // FINISHED and gets "FAILED".
        TestSupport.waitFor(state, () -> state.equals(db.getState(fileid)) || "FAILED".equals(db.getState(fileid)));
        return db.getState(fileid);
    }

    static File downloaded(DownloadDB db, String fileid) {
        HashMap<String, String> row = db.getDataDownload(fileid);
        // The local file is rebuilt from the row's directory ("filepath") plus its name
        // ("filename").
        return new File(row.get("filepath"), row.get("filename"));
    }

    @Test
    public void pageLoadsFromTheServers() throws Exception {
        StubData.File f = StubData.FILES.get("img00001");
        ViewFiles activity = openLoaded("img00001");
        assertEquals(f.name, text(activity, R.id.title));
        String info = text(activity, R.id.fileinfo);
        // The info text must carry the file's checksum and its size shown as "19.5 KB".
        assertTrue(info, info.contains(f.md5));
        assertTrue(info, info.contains("19.5 KB"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutinfoexif).getVisibility());
        assertTrue(text(activity, R.id.exifContent).contains("StubCam"));
        // Opening a page records exactly one history entry.
        assertEquals(1, new HistoryDB(app).list().size());

        activity.findViewById(R.id.ownerInfo).performClick();
        assertEquals("u1alice", shadowOf(activity).getNextStartedActivity().getStringExtra("ownerId"));
        activity.findViewById(R.id.parentIdInfo).performClick();
        assertEquals("fAlice01", shadowOf(activity).getNextStartedActivity().getStringExtra("parentId"));

        // The QR entry is tapped only after the private bitmapQRCode field, read by reflection,
        // has been set.
        TestSupport.waitFor("QR image", () -> ReflectionHelpers.getField(activity, "bitmapQRCode") != null);
        menu(activity, R.id.contentQr);
        // The QR fragment is found by its tag "QR Code" and must be attached.
        QrCode qrCode = (QrCode) activity.getFragmentManager().findFragmentByTag("QR Code");
        assertNotNull(qrCode);
        assertTrue(qrCode.isAdded());
    }

    @Test
    public void unknownFileShowsReload() throws Exception {
        // An id with no stub file leads to a reload dialog whose message names that id.
        Robolectric.buildActivity(ViewFiles.class, new Intent(app, ViewFiles.class).putExtra("fileid", "nosuch01")).setup();
        TestSupport.waitFor("reload dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.reload), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("nosuch01"));
    }

    @Test
    public void downloadCompletesVerifiedAndIsNotAddedTwice() throws Exception {
        StubData.File f = StubData.FILES.get("vid00001");
        ViewFiles activity = openLoaded("vid00001");
        DownloadDB db = new DownloadDB(app);
        menu(activity, R.id.contentDownload);
        // The download entry shows a DownloadProgress dialog and queues the service command that
        // runService then runs.
        DownloadProgress progress = (DownloadProgress) ShadowDialog.getLatestDialog();
        runService(app);
        assertEquals("FINISHED", waitForState(db, "vid00001", "FINISHED"));
        // Once finished, the dialog's pause and resume button switches its text to Open.
        TestSupport.waitFor("Open", () -> ((TextView) progress.findViewById(R.id.pauseResume)).getText().toString().equals(app.getString(R.string.open)));
        progress.dismiss();
        // The downloaded bytes must match the stub file exactly.
        assertArrayEquals(f.bytes, Files.readAllBytes(downloaded(db, "vid00001").toPath()));

        int finishes = 0;
        // Drains every remaining service start and counts DOWNLOAD_FINISH actions. Exactly one
        // must reach the service. Draining also empties the queue, so the null check after the
        // next tap is meaningful.
        for (Intent bounced; (bounced = shadowOf(app).getNextStartedService()) != null; ) {
            if (DownloadService.DOWNLOAD_FINISH.equals(bounced.getAction())) finishes++;
        }
        assertEquals("the finish broadcast's bounces to the service", 1, finishes);
        menu(activity, R.id.contentDownload);
        // Tapping download again for a finished file sends no command and adds no second row.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, db.getCount());

        menu(activity, R.id.contentPlay);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(MoviePlayer.class.getName(), play.getComponent().getClassName());
        // After download, play uses the local file path; aud00002 below shows the streamed preview
        // URL used when the file is not downloaded.
        assertEquals(downloaded(db, "vid00001").getAbsolutePath(), play.getStringExtra("videoUrl"));

        menu(activity, R.id.contentFb);
        // With the target package not installed, a dialog offers to install it. Confirming opens
        // the market details link for com.facebook.katana.
        AlertDialog install = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialoginstall, "Facebook"), ((TextView) install.findViewById(android.R.id.message)).getText().toString());
        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.facebook.katana", shadowOf(app).getNextStartedActivity().getDataString());

        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.facebook.katana"));
        menu(activity, R.id.contentFb);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Once the package exists, the share goes straight to it as ACTION_SEND, with a content
        // URI from the app's file provider.
        assertEquals("com.facebook.katana", share.getComponent().getPackageName());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.brinotra.forshared.fileProvider", stream.getAuthority());

        menu(activity, R.id.contentShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent plain = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", plain.getType());
        assertEquals(Uri.fromFile(downloaded(db, "vid00001")), plain.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void downloadTappedWhileRunningKeepsTheRunningOne() throws Exception {
        StubData.File f = StubData.FILES.get("img00001");
        DownloadDB db = new DownloadDB(app);
        db.add("img00001", "https://api.4shared.com/download/img00001", f.name, "", (long) f.bytes.length, "file_image",
                app.getExternalFilesDir(null).getAbsolutePath(), f.mimeType, f.md5);
        // Seeds a row already marked DOWNLOADING to model a download in progress.
        db.updateState("DOWNLOADING", "img00001");
        menu(openLoaded("img00001"), R.id.contentDownload);
        // The tap must not restart it: no command is sent and the state stays DOWNLOADING.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("DOWNLOADING", db.getState("img00001"));
    }

    static PackageInfo packageInfo(String name) {
        PackageInfo info = new PackageInfo();
        // Only the package name is set, which is what the shadow package manager needs to report
        // the package as installed.
        info.packageName = name;
        return info;
    }

    @Test
    public void wrongChecksumFails() throws Exception {
        StubData.File f = StubData.FILES.get("doc00001");
        DownloadDB db = new DownloadDB(app);
        File dir = app.getExternalFilesDir(null);
        db.add("doc00001", "https://api.4shared.com/download/doc00001", "Report.pdf", "", (long) f.bytes.length, "file_document",
                dir.getAbsolutePath(), f.mimeType, "0123456789abcdef0123456789abcdef");
        Robolectric.buildService(DownloadService.class,
                new Intent(app, DownloadService.class).setAction(DownloadService.DOWNLOAD_START).putExtra("fileid", "doc00001")).create().startCommand(0, 1);
        assertEquals("FAILED", waitForState(db, "doc00001", "FINISHED"));

        // A progress dialog opened for a failed row offers Retry, and tapping it sends
        // DOWNLOAD_START.
        DownloadProgress progress = new DownloadProgress(Robolectric.buildActivity(MainActivity.class).setup().get(), "doc00001");
        progress.show();
        assertEquals(app.getString(R.string.retry), ((TextView) progress.findViewById(R.id.pauseResume)).getText().toString());
        progress.findViewById(R.id.pauseResume).performClick();
        assertEquals(DownloadService.DOWNLOAD_START, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void partialDownloadResumes() throws Exception {
        StubData.File f = StubData.FILES.get("zip00001");
        DownloadDB db = new DownloadDB(app);
        File dir = app.getExternalFilesDir(null);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "Archive Pack.zip"))) {
            // Leaves the first third on disk; for a 3000-byte file that is 1000 bytes.
            out.write(Arrays.copyOf(f.bytes, f.bytes.length / 3));
        }
        db.add("zip00001", "https://api.4shared.com/download/zip00001", "Archive Pack.zip", "", (long) f.bytes.length, "file_archive",
                dir.getAbsolutePath(), f.mimeType, f.md5);
        // PAUSE makes the progress dialog offer Resume.
        db.updateState("PAUSE", "zip00001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DownloadProgress progress = new DownloadProgress(main, "zip00001");
        progress.show();
        assertEquals(app.getString(R.string.resume), ((TextView) progress.findViewById(R.id.pauseResume)).getText().toString());
        progress.findViewById(R.id.pauseResume).performClick();
        // peek leaves the command queued so that runService can take and run it.
        assertEquals(DownloadService.DOWNLOAD_RESUME, shadowOf(app).peekNextStartedService().getAction());
        runService(app);
        assertEquals("FINISHED", waitForState(db, "zip00001", "FINISHED"));
        // The result is exactly the whole file, with neither the existing third nor any part of it
        // repeated.
        assertArrayEquals(f.bytes, Files.readAllBytes(new File(dir, "Archive Pack.zip").toPath()));
        TestSupport.waitFor("Open", () -> ((TextView) progress.findViewById(R.id.pauseResume)).getText().toString().equals(app.getString(R.string.open)));
        progress.findViewById(R.id.pauseResume).performClick();
        // Open is started from the application context as ACTION_VIEW on a provider URI, with read
        // permission granted to the viewer.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("com.brinotra.forshared.fileProvider", open.getData().getAuthority());
        assertTrue("read grant", (open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A server that ignores Range and sends the whole file with no length.
        StubData.File game = StubData.FILES.get("apk00001");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "Bob Game.apk"))) {
            // Here half the file is on disk before resuming.
            out.write(Arrays.copyOf(game.bytes, game.bytes.length / 2));
        }
        db.add("apk00001", "https://api.4shared.com/download/apk00001", "Bob Game.apk", "", (long) game.bytes.length, "file_apk",
                dir.getAbsolutePath(), game.mimeType, game.md5);
        // The property is set only around this service run and cleared in finally, so other tests
        // never see it.
        System.setProperty("stubs.plainDownloads", "true");
        try {
            Robolectric.buildService(DownloadService.class,
                    new Intent(app, DownloadService.class).setAction(DownloadService.DOWNLOAD_RESUME).putExtra("fileid", "apk00001")).create().startCommand(0, 1);
            assertEquals("FINISHED", waitForState(db, "apk00001", "FINISHED"));
        } finally {
            System.clearProperty("stubs.plainDownloads");
        }
        // Even with the whole body sent again, the file on disk ends up exactly the full file.
        assertArrayEquals(game.bytes, Files.readAllBytes(new File(dir, "Bob Game.apk").toPath()));
    }

    /** A document tree whose new documents cannot be written, as failing storage. */
    public static class FailingTree extends ContentProvider {
        /**
         * Answers every call, whatever its method, with a new document URI under the "uri" key, so
         * creating a document in the tree appears to succeed.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable("uri", Uri.parse("content://failing.tree/document/new"));
            return out;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opening any document for writing then fails, which models storage that breaks during
            // the copy.
            throw new FileNotFoundException("storage failure");
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void failedCopyIntoTheTreeKeepsTheDownload() throws Exception {
        StubData.File f = StubData.FILES.get("txt00001");
        // Registers the failing tree under the same authority that the saved tree URI below uses.
        Robolectric.setupContentProvider(FailingTree.class, "failing.tree");
        SmartPreferences prefs = new SmartPreferences(app);
        // Enables copying into the tree, so a finished download goes on to that copy.
        prefs.updateCopyFile(true);
        prefs.updateTreeUri("content://failing.tree/tree/primary");
        DownloadDB db = new DownloadDB(app);
        db.add("txt00001", "https://api.4shared.com/download/txt00001", f.name, "", (long) f.bytes.length, "file_text",
                app.getExternalFilesDir(null).getAbsolutePath(), f.mimeType, f.md5);
        Robolectric.buildService(DownloadService.class,
                new Intent(app, DownloadService.class).setAction(DownloadService.DOWNLOAD_START).putExtra("fileid", "txt00001")).create().startCommand(0, 1);
        TestSupport.waitFor("copy", () -> "FAILED".equals(db.getState("txt00001")) || "FINISHED".equals(db.getState("txt00001")));
        // The failed copy marks the row FAILED.
        assertEquals("FAILED", db.getState("txt00001"));
        File kept = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), f.name);
        // The full file is still found in the public Downloads directory.
        assertArrayEquals(f.bytes, Files.readAllBytes(kept.toPath()));
    }

    @Test
    public void playStreamsPreviewAndShareNeedsDownload() throws Exception {
        ViewFiles activity = openLoaded("aud00002");
        menu(activity, R.id.contentPlay);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), play.getComponent().getClassName());
        // The file is not downloaded, so play streams the preview URL.
        assertEquals("https://dl.4shared.com/preview/aud00002", play.getStringExtra("audioUrl"));

        menu(activity, R.id.contentShare);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Sharing needs a local file, so it starts nothing and shows a toast.
        assertEquals(app.getString(R.string.share_need_download), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouriteAsksThenStores() throws Exception {
        ViewFiles activity = openLoaded("doc00001");
        menu(activity, R.id.contentFavorite);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Favourites are stored only after the confirm dialog's positive button is pressed.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new FavoriteDB(app).check("doc00001", "file"));

        ViewFiles again = openLoaded("doc00001");
        // The menu is opened by hand here because menu() would also tap an entry.
        again.findViewById(R.id.menuOption).performClick();
        // Once stored, the favourite entry is hidden when the page is opened again.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.contentFavorite).getVisibility());
    }
}
