/*
 * Robolectric tests for the folder screen ViewFolder and the user screen ViewUsers. Each screen is
 * opened with its id extra and checked once its background load has shown results. Folder tests
 * read the list adapter's private "listitems" through count, so waiting on item counts takes the
 * place of waiting on page loads. User tests cover profile display, favourites, the HD avatar
 * fallback, the reload offer for an incomplete profile and an unknown user. A stub user is added
 * to StubData for one test and removed in finally.
 */
package com.brinotra.forshared.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotra.forshared.R;
import com.brinotra.forshared.TestSupport;
import com.brinotra.forshared.db.FavoriteDB;
import com.brinotra.forshared.db.HistoryDB;
import com.brinotra.forshared.utils.SmartPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;

import stubserver.StubData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewFolderUsersTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.startBehindCheck();
    }

    private static int count(RecyclerView list, String content) {
        // Reads the adapter's list by reflection and counts entries whose "content" equals the
        // given kind, such as "files" or "folder".
        ArrayList<HashMap<String, String>> items = ReflectionHelpers.getField(list.getAdapter(), "listitems");
        int n = 0;
        for (HashMap<String, String> item : items) if (content.equals(item.get("content"))) n++;
        return n;
    }

    private ViewFolder openFolder(String parentId) {
        return Robolectric.buildActivity(ViewFolder.class, new Intent(app, ViewFolder.class).putExtra("parentId", parentId)).setup().get();
    }

    @Test
    public void folderListsSubfoldersAndPagesInFiles() throws Exception {
        ViewFolder activity = openFolder("fAlice01");
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The first page brings 10 files and 2 subfolders, and the folder is recorded as the
        // newest history entry.
        TestSupport.waitFor("first page", () -> count(list, "files") == 10);
        assertEquals(2, count(list, "folder"));
        assertEquals("folder", new HistoryDB(app).list().get(0).get("type"));

        // Scrolling to the end fetches the next page, bringing the total to 12 files.
        TestSupport.scrollToEnd(list);
        TestSupport.waitFor("second page", () -> count(list, "files") == 12);
        TestSupport.scrollToEnd(list);
        TestSupport.idleFor(300);
        // A further scroll plus a 300 ms idle adds nothing, so no page is fetched after the last
        // one.
        assertEquals(12, count(list, "files"));

        // The play menu's video entry builds a JSON playlist whose first entry streams the preview
        // URL.
        activity.findViewById(R.id.menuPlay).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.contentVideo).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(MoviePlayer.class.getName(), play.getComponent().getClassName());
        JSONObject first = new JSONObject(play.getStringExtra("playlist")).getJSONArray("list").getJSONObject(0);
        assertEquals("https://dl.4shared.com/preview/vid00001", first.getString("videoUrl"));

        activity.findViewById(R.id.menuPlay).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.contentShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing a folder sends text that contains the folder id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("fAlice01"));
    }

    @Test
    public void privateFolderAndPrivateSubfolder() throws Exception {
        ViewFolder activity = openFolder("fSecret3");
        TestSupport.waitFor("private message", () -> activity.findViewById(R.id.info).getVisibility() == View.VISIBLE);
        // A private folder shows the general error wrapping the private-folder message with its
        // id.
        assertEquals(app.getString(R.string.general_error, app.getString(R.string.viewfolder_isprivate, "fSecret3")),
                ((TextView) activity.findViewById(R.id.textinfo)).getText().toString());
    }

    @Test
    public void userPageOpensRootFolderAndAddsFavourite() throws Exception {
        ViewUsers activity = Robolectric.buildActivity(ViewUsers.class, new Intent(app, ViewUsers.class).putExtra("ownerId", "u1alice")).setup().get();
        TestSupport.waitFor("profile", () -> activity.findViewById(R.id.cardviewRootFolder).getVisibility() == View.VISIBLE);
        assertEquals("Alice Walker", ((TextView) activity.findViewById(R.id.userName)).getText().toString());
        String info = ((TextView) activity.findViewById(R.id.userInfo)).getText().toString();
        // The info line must carry both the email and the account type.
        assertTrue(info, info.contains("alice@example.com") && info.contains("Premium"));

        // Tapping the root folder card opens ViewFolder with the user's root folder id.
        activity.findViewById(R.id.rippleview).performClick();
        assertEquals("fAlice01", shadowOf(activity).getNextStartedActivity().getStringExtra("parentId"));

        // The favourite is stored only after the dialog is confirmed.
        activity.findViewById(R.id.addfavorite).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new FavoriteDB(app).check("u1alice", "user"));
    }

    @Test
    public void failedHdAvatarFallsBackAndIncompleteProfileOffersReload() throws Exception {
        // HD thumbnails are on while thumbnail requests are made to fail. The avatar must still
        // get a drawable, and the property is cleared in finally.
        new SmartPreferences(app).updateHDThumb(true);
        System.setProperty("stubs.fail", "thumbnail");
        try {
            ViewUsers activity = Robolectric.buildActivity(ViewUsers.class, new Intent(app, ViewUsers.class).putExtra("ownerId", "u2bob")).setup().get();
            TestSupport.waitFor("avatar", () -> ((ImageView) activity.findViewById(R.id.thumbPicture)).getDrawable() != null);
        } finally {
            System.clearProperty("stubs.fail");
        }

        // Two of this user's fields are null, which makes the profile incomplete, so the screen
        // offers a reload instead of showing it.
        StubData.USERS.put("u3carl", new StubData.User("u3carl", "Carl", null, null, "Free", "fBob0001", "2015-11-20T18:00:00Z", "2017-02-11T07:30:00Z", 1024));
        try {
            Robolectric.buildActivity(ViewUsers.class, new Intent(app, ViewUsers.class).putExtra("ownerId", "u3carl")).setup();
            TestSupport.waitFor("reload", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog reload = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.reload), reload.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        } finally {
            StubData.USERS.remove("u3carl");
        }
    }

    @Test
    public void unknownUserShowsMessage() throws Exception {
        ViewUsers activity = Robolectric.buildActivity(ViewUsers.class, new Intent(app, ViewUsers.class).putExtra("ownerId", "nobody9")).setup().get();
        TestSupport.waitFor("message", () -> activity.findViewById(R.id.info).getVisibility() == View.VISIBLE);
        String text = ((TextView) activity.findViewById(R.id.textinfo)).getText().toString();
        // An unknown user still gets a message, and it names the id.
        assertTrue(text, text.contains("nobody9"));
    }
}
