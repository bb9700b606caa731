/*
 * Supplies the options menu for the screens that extend this class. onCreateOptionsMenu inflates
 * the menu and enables or disables every item from one flag. onOptionsItemSelected maps each known
 * item to a screen, which it starts with a slide transition. setDisableMenu changes the flag and
 * invalidates the menu, so the menu is rebuilt with the new state. exitApp closes the whole stack
 * of screens.
 */
package com.brinotra.forshared.activity;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.brinotra.forshared.R;

/**
 * Base of the app's screens: the options menu that opens downloads, favourites, history, recent
 * files, file types and settings, and the ways out of the app.
 */
public class Menu extends AppCompatActivity {
    /**
     * Read only while the menu is being built, so a change needs invalidateOptionsMenu before it
     * shows.
     */
    private boolean disableMenu = false;

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Every item gets the same enabled state; there is no choice per item.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setEnabled(!disableMenu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.menuDownload:
                intent = new Intent(this, DownloadList.class);
                break;
            case R.id.menuFavorite:
                intent = new Intent(this, Favorite.class);
                break;
            case R.id.menuHistory:
                intent = new Intent(this, History.class);
                break;
            case R.id.menuRecent:
                intent = new Intent(this, RecentList.class);
                break;
            case R.id.menuFiletype:
                intent = new Intent(this, CategoryList.class);
                // This is the only case that passes an extra, under the key "content".
                intent.putExtra("content", "filetype");
                break;
            case R.id.menuSetting:
                intent = new Intent(this, Setting.class);
                break;
            default:
                // An unknown id is handed to the framework and starts nothing, so no transition
                // runs.
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
        return true;
    }

    public void setDisableMenu(boolean disableMenu) {
        this.disableMenu = disableMenu;
        invalidateOptionsMenu();
    }

    public void exitApp() {
        // finishAffinity closes this activity and every activity below it in the task that shares
        // its affinity.
        finishAffinity();
    }
}
