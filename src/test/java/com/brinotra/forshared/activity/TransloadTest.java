/*
 * Robolectric tests for the Transload screen. The screen turns a link into the screen for a file,
 * folder or user. The link can arrive in the "intentData" extra, be typed, be pasted from the
 * clipboard or come from a QR scan. The screen also offers category browsing and search. Each test
 * opens a fresh activity through open, drives its views, then checks the intent it started with
 * next or the latest toast with toast. setUp starts the stub servers and sets up MainActivity
 * before every test, so each Transload opens with both already in place.
 */
package com.brinotra.forshared.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.brinotra.forshared.R;
import com.brinotra.forshared.qrcode.IntentIntegrator;
import com.brinotra.forshared.utils.ValidationUrl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransloadTest {
    @Before
    public void setUp() {
        // Called before MainActivity is built, so the servers are running for anything the
        // activity does while it starts.
        StubServers.start();
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Transload as MainActivity opens it. */
    static Transload open(String intentData) {
        // Built like this, the intent looks as it would when MainActivity opens the screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Transload.class);
        // The extra is put only for a non-null link, so open(null) gives the plain screen with
        // nothing handed over.
        if (intentData != null) intent.putExtra("intentData", intentData);
        // setup() runs create, start and resume, so listeners set up while opening are in place
        // before a test touches any view.
        return Robolectric.buildActivity(Transload.class, intent).setup().get();
    }

    static Intent next(Activity activity) {
        // Pops the oldest recorded start, so each call consumes one intent. It returns null once
        // none remain, which the tests use to prove that nothing was launched.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String toast() {
        // Only the most recent toast is read, so each check must follow the action that showed it.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void handedOverLinkOpensItsScreen() {
        // A file link with path /mp3/aud00001/Summer_Song.html opens ViewFiles, with the second
        // path segment "aud00001" as the fileid.
        Intent intent = next(open("https://www.4shared.com/mp3/aud00001/Summer_Song.html"));
        assertEquals(ViewFiles.class.getName(), intent.getComponent().getClassName());
        assertEquals("aud00001", intent.getStringExtra("fileid"));

        // The same path shape on another host starts nothing.
        assertNull(next(open("https://example.com/folder/fAlice01/x.html")));
    }

    @Test
    public void typedLinkEnablesGoAndOpensFolder() {
        Transload activity = open(null);
        EditText field = activity.findViewById(R.id.editTextTransload);
        Button go = activity.findViewById(R.id.buttonTransload);
        field.setText("https://example.com/folder/fAlice01");
        // The button's enabled state follows the text as it changes: a folder link on a foreign
        // host leaves Go disabled.
        assertFalse(go.isEnabled());
        field.setText("https://www.4shared.com/folder/fAlice01/Alice_Shared.html");
        assertTrue(go.isEnabled());
        // /folder/fAlice01/... on the recognised host opens ViewFolder with "fAlice01" as
        // parentId.
        go.performClick();
        Intent intent = next(activity);
        assertEquals(ViewFolder.class.getName(), intent.getComponent().getClassName());
        assertEquals("fAlice01", intent.getStringExtra("parentId"));

        field.setText("4shared.com/q/song");
        // A scheme-less host with a path that is neither a file, folder nor user link starts
        // nothing when clicked. The not-direct message quotes the text exactly as it was entered.
        go.performClick();
        assertNull(next(activity));
        assertEquals(activity.getString(R.string.validurl_urlnotdirect, "4shared.com/q/song"), toast());
    }

    @Test
    public void validationRules() {
        Transload activity = open(null);
        // The validator is driven directly against the activity. Each addUrl and isValid pair
        // below either shows one toast or starts one screen.
        ValidationUrl validationUrl = new ValidationUrl(activity);
        validationUrl.addUrl("");
        validationUrl.isValid();
        assertEquals(activity.getString(R.string.validurl_urlempty), toast());
        validationUrl.addUrl("https://example.com/u/u1alice");
        validationUrl.isValid();
        assertEquals(activity.getString(R.string.validurl_urlnotshared, "https://example.com/u/u1alice"), toast());
        // This host counts as shared, but a single path segment is not a direct link, so the
        // not-direct message appears rather than the not-shared one.
        validationUrl.addUrl("https://4shared.tech/onlyonesegment");
        validationUrl.isValid();
        assertEquals(activity.getString(R.string.validurl_urlnotdirect, "https://4shared.tech/onlyonesegment"), toast());
        // None of the three rejected links launched anything.
        assertNull(next(activity));
        validationUrl.addUrl("http://4shared.tech/u/u2bob/Bob.html");
        validationUrl.isValid();
        Intent intent = next(activity);
        assertEquals(ViewUsers.class.getName(), intent.getComponent().getClassName());
        assertEquals("u2bob", intent.getStringExtra("ownerId"));
        // An upper-case scheme is accepted and gives the same ownerId.
        validationUrl.addUrl("HTTP://4shared.tech/u/u2bob/Bob.html");
        validationUrl.isValid();
        assertEquals("u2bob", next(activity).getStringExtra("ownerId"));
        EditText link = activity.findViewById(R.id.editTextTransload);
        // Host case does not matter either; this link goes through the field and Go button rather
        // than the validator alone.
        link.setText("https://WWW.4shared.com/folder/fold0001/x.html");
        activity.findViewById(R.id.buttonTransload).performClick();
        intent = next(activity);
        assertEquals(ViewFolder.class.getName(), intent.getComponent().getClassName());
        assertEquals("fold0001", intent.getStringExtra("parentId"));
    }

    @Test
    public void pastedLinkIsPrefilled() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is set before the screen opens, so prefilling happens during opening.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://www.4shared.com/video/vid00001/Holiday.html"));
        Transload activity = open(null);
        assertEquals("https://www.4shared.com/video/vid00001/Holiday.html", ((EditText) activity.findViewById(R.id.editTextTransload)).getText().toString());
        // Prefilled text enables Go just as typing it does.
        assertTrue(activity.findViewById(R.id.buttonTransload).isEnabled());
    }

    @Test
    public void qrScanResultOpensItsScreen() {
        Transload activity = open(null);
        activity.findViewById(R.id.buttonQr).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals("QR_CODE", scan.intent.getStringExtra("SCAN_FORMATS"));
        // The scan launch is also kept in the plain started list. Draining it here means the null
        // checks below see only screens opened from results.
        next(activity);

        // A cancelled scan starts nothing.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertNull(next(activity));
        // A successful result with a valid link under request code 1 is ignored, so the screen
        // checks the request code and not only the result code.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://www.4shared.com/u/u1alice/a.html"));
        assertNull(next(activity));

        // receiveResult replies with the scan's own request code, so the same link now opens
        // ViewUsers with "u1alice" from /u/u1alice/.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://www.4shared.com/u/u1alice/a.html"));
        Intent intent = next(activity);
        assertEquals(ViewUsers.class.getName(), intent.getComponent().getClassName());
        assertEquals("u1alice", intent.getStringExtra("ownerId"));
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
    }

    @Test
    public void categoryButtonAndSearch() {
        Transload activity = open(null);
        activity.findViewById(R.id.buttonCategory).performClick();
        Intent intent = next(activity);
        assertEquals(CategoryList.class.getName(), intent.getComponent().getClassName());
        assertEquals("category", intent.getStringExtra("content"));

        EditText search = activity.findViewById(R.id.searchTextTransload);
        // A single letter padded with spaces is rejected with a toast and no search screen.
        search.setText(" a ");
        activity.findViewById(R.id.buttonSearch).performClick();
        assertNull(next(activity));
        assertEquals(activity.getString(R.string.search_invalid_query), toast());

        search.setText("summer song");
        // The keyboard's search action submits the same way the button does, and the query is
        // passed on as typed.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        intent = next(activity);
        assertEquals(Search.class.getName(), intent.getComponent().getClassName());
        assertEquals("summer song", intent.getStringExtra("query"));
    }

    @Test
    public void offlineShowsPanelDisablesMenuAndBackLeaves() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network before opening makes the screen start offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Even with a valid link handed over, offline shows the noinet panel and opens nothing.
        Transload activity = open("https://www.4shared.com/mp3/aud00001/x.html");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noinet).getVisibility());
        assertNull(next(activity));
        RoboMenu menu = new RoboMenu(activity);
        // The menu is filled by calling onCreateOptionsMenu directly; the download entry comes out
        // disabled while offline.
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menuDownload).isEnabled());

        activity.onBackPressed();
        // Idling the main looper runs any work the back press posted before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
