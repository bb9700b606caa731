/*
 * Drives MainActivity's startup under Robolectric against the stub servers. Each test changes the
 * servers' answers through system properties, and tearDown clears them. start builds the activity
 * through setup, and the helpers read the latest dialog, its message and which of its buttons are
 * visible. The tests check the first dialog and the offline message. They then reach the chain
 * behind that dialog by dismissing it and calling the private checkUpdate by reflection, idling
 * the main looper until an activity starts or a dialog with the expected text appears.
 */
package com.brinotra.forshared.activity;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.brinotra.forshared.R;
import com.brinotra.forshared.TestSupport;
import com.brinotra.forshared.utils.SmartPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        StubServers.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * System properties last for the whole JVM, so they are cleared here to keep one test's
     * failure mode or version from reaching the next test.
     */
    @After
    public void tearDown() {
        System.clearProperty("stubs.fail");
        System.clearProperty("stubs.versionCode");
        System.clearProperty("stubs.forceUpdate");
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static AlertDialog dialog() {
        // The dialog shown most recently in the process, not necessarily one shown by this
        // activity.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * AlertDialog keeps views for buttons that were never set but hides them, so visibility is
     * what shows whether a button was offered.
     */
    static boolean shown(AlertDialog dialog, int which) {
        return dialog.getButton(which) != null && dialog.getButton(which).getVisibility() == View.VISIBLE;
    }

    @Test
    public void refusesUnsignedCopyWithOnlyExit() {
        MainActivity activity = start();
        AlertDialog dialog = dialog();
        assertEquals(app.getString(R.string.unauthorized), message(dialog));
        assertTrue(shown(dialog, AlertDialog.BUTTON_POSITIVE));
        assertFalse(shown(dialog, AlertDialog.BUTTON_NEGATIVE));
        assertFalse(shown(dialog, AlertDialog.BUTTON_NEUTRAL));
        // The static googleLibs is expected to be filled by the time this dialog appears.
        assertNotNull(MainActivity.googleLibs);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the activity's finishing can be observed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineShowsNoInternet() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network reported, the test expects the no-internet message and no
        // negative button.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        AlertDialog dialog = dialog();
        assertEquals(app.getString(R.string.noinet), message(dialog));
        assertFalse(shown(dialog, AlertDialog.BUTTON_NEGATIVE));
    }

    // ---- the startup chain behind the signature check ----

    private MainActivity behindCheck() {
        MainActivity activity = start();
        // Dismissing the first dialog doesn't start the chain; each test starts it itself through
        // checkUpdate.
        dialog().dismiss();
        return activity;
    }

    @Test
    public void chainRunsToTransloadWithTokenSaved() throws Exception {
        // Granted in advance so the chain doesn't stop to ask for storage permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The VIEW intent carries a link that the chain is expected to pass on to Transload as
        // intentData.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://www.4shared.com/u/u1alice/x.html"))).setup().get();
        dialog().dismiss();
        ReflectionHelpers.callInstanceMethod(activity, "checkUpdate");
        // peek leaves the intent in place for the get on the next line.
        TestSupport.waitFor("Transload", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Transload.class.getName(), next.getComponent().getClassName());
        assertEquals("https://www.4shared.com/u/u1alice/x.html", next.getStringExtra("intentData"));
        assertFalse(new SmartPreferences(activity).get_oauth_token().isEmpty());
    }

    @Test
    public void newerVersionOffersUpdateAndSkipUnlessForced() throws Exception {
        // The stubs report version code 2, which the test expects to count as newer than the
        // installed app.
        System.setProperty("stubs.versionCode", "2");
        MainActivity activity = behindCheck();
        ReflectionHelpers.callInstanceMethod(activity, "checkUpdate");
        TestSupport.waitFor("update dialog", () -> dialog().isShowing() && message(dialog()).contains("NEW VERSION"));
        assertTrue(shown(dialog(), AlertDialog.BUTTON_POSITIVE));
        assertTrue(shown(dialog(), AlertDialog.BUTTON_NEGATIVE));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button is expected to open the store page for this package.
        assertEquals("market://details?id=com.brinotra.forshared", shadowOf(activity).getNextStartedActivity().getDataString());

        // The same newer version, now marked as forced, so the dialog must not offer the negative
        // button.
        System.setProperty("stubs.forceUpdate", "true");
        ReflectionHelpers.callInstanceMethod(activity, "checkUpdate");
        TestSupport.waitFor("forced update dialog", () -> dialog().isShowing() && message(dialog()).contains("NEW VERSION"));
        assertFalse(shown(dialog(), AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void blockedPingOffersRetryCheckAndExit() throws Exception {
        // The stubs fail the ping request. The chain should stop at a dialog with three buttons
        // and start no activity.
        System.setProperty("stubs.fail", "ping");
        MainActivity activity = behindCheck();
        ReflectionHelpers.callInstanceMethod(activity, "checkUpdate");
        TestSupport.waitFor("blocked dialog", () -> dialog().isShowing() && message(dialog()).equals(app.getString(R.string.shared_blocked)));
        assertTrue(shown(dialog(), AlertDialog.BUTTON_POSITIVE));
        assertTrue(shown(dialog(), AlertDialog.BUTTON_NEGATIVE));
        assertTrue(shown(dialog(), AlertDialog.BUTTON_NEUTRAL));
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void tokenServerErrorOffersReload() throws Exception {
        // The token request fails, so no token is saved and no activity starts.
        System.setProperty("stubs.fail", "getToken");
        MainActivity activity = behindCheck();
        ReflectionHelpers.callInstanceMethod(activity, "checkUpdate");
        TestSupport.waitFor("reload dialog", () -> dialog().isShowing() && message(dialog()).equals(app.getString(R.string.errorserver)));
        assertTrue(new SmartPreferences(activity).get_oauth_token().isEmpty());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void deniedStoragePermissionOffersRetry() {
        MainActivity activity = behindCheck();
        // Calls the result callback directly with code 112, as if the system had answered a
        // permission request with a denial.
        activity.onRequestPermissionsResult(112, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permittionerror), message(dialog()));
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // A later grant is expected to start Transload right away, since no wait is needed before
        // the check.
        activity.onRequestPermissionsResult(112, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Transload.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
