/*
 * Starts the stub servers, then launches MainActivity under Robolectric. It runs the main looper
 * for half a second so startup work can post its results. It then prints the version text shown on
 * screen and, if a dialog is showing, its message and the text of each visible button.
 */
package com.brinotra.forshared;

import android.app.Dialog;
import android.widget.TextView;

import com.brinotra.forshared.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServers;

/**
 * The start command: Robolectric is the host. It starts the stand-in servers, launches
 * MainActivity as Android would, lets it run, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        StubServers.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleFor(500);
        System.out.println("[screen] " + ((TextView) activity.findViewById(R.id.appVer)).getText());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog] " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            // -1, -2 and -3 are the ids of the positive, negative and neutral buttons. A button
            // that was never given text is hidden, so only visible buttons are printed.
            for (int which : new int[]{-1, -2, -3}) {
                android.widget.Button button = ((android.support.v7.app.AlertDialog) dialog).getButton(which);
                if (button != null && button.getVisibility() == android.view.View.VISIBLE) {
                    System.out.println("[button] " + button.getText());
                }
            }
        }
    }
}
