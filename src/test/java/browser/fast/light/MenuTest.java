/*
 * Drives the browser's bottom menu sheet under Robolectric and checks its eight entries: their
 * labels and icons, the two ways the sheet closes, the screens entries open, adding a bookmark,
 * sharing and quitting. Each test calls launch() first and reaches entries through openMenu or
 * menu(n), where n follows the order of the titles array. openPage loads a page in the current tab
 * so that bookmark and share have a title and URL to act on. Results are read back as LitePal
 * rows, toasts and started intents through Robolectric shadows.
 */
package browser.fast.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import browser.fast.light.models.Bookmark;

/** The bottom menu, add bookmark, share, quit and the interstitial gate. */
public class MenuTest extends AppTest {
    /**
     * Icon resource ids of the eight cells in grid order while night mode and incognito are both
     * off; entries 4 and 5 are those two toggles, shown here with their plain icons.
     */
    private static final int[] DAY = {R.drawable.bt_bookmark, R.drawable.ic_bt_history, R.drawable.ic_bt_download,
            R.drawable.ic_bt_settings, R.drawable.ic_bt_night, R.drawable.ic_bt_incognito, R.drawable.ic_bt_share, R.drawable.bt_quit};
    /**
     * Icons expected once night mode and incognito are both on: the two toggles show their _on
     * drawables and every other entry switches to its white variant.
     */
    private static final int[] NIGHT = {R.drawable.bt_bookmark_white, R.drawable.ic_bt_history_white, R.drawable.ic_bt_download_white,
            R.drawable.ic_bt_settings_white, R.drawable.ic_bt_night_on, R.drawable.ic_bt_incognito_on, R.drawable.ic_bt_share_white, R.drawable.ic_bt_quit_white};

    /** Taps the menu button; the interstitial never fills, so the sheet opens. */
    private GridView openMenu() {
        click(tab(), R.id.img_bt_list);
        // The sheet is found by its fragment tag "dialog"; if it is missing, the test fails with a
        // NullPointerException rather than an assertion.
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(sheet.getDialog().isShowing());
        return sheet.getDialog().findViewById(R.id.bt_menu_grid);
    }

    /**
     * Icons are compared by the drawable resource id the shadow recorded when the drawable was
     * created, because Drawable objects themselves have no useful equality.
     */
    private int icon(GridView grid, int i) {
        return shadowOf(((ImageView) grid.getChildAt(i).findViewById(R.id.bt_menu_icon)).getDrawable()).getCreatedFromResId();
    }

    /** Opens Youtube from its shortcut and lets the page report its title and finish. */
    private void openPage(String title) {
        // Child 0 of the shortcut grid is the site this test opens; idle lets the tab create its
        // WebView before findWebView looks it up.
        GridView sites = tab().findViewById(R.id.sites_grid);
        sites.performItemClick(sites.getChildAt(0), 0, 0);
        idle();
        WebView web = ShortcutTest.findWebView(tab());
        // Robolectric's WebView loads nothing, so the title and finish callbacks are called by
        // hand on the clients the app registered, handing its handlers the title and URL a real
        // load would report.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, title);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://youtube.com");
    }

    private Intent shared() {
        // Share goes through a chooser, so the real send intent is the EXTRA_INTENT inside it;
        // getNextStartedActivity also removes the intent from the queue, so each share can be read
        // only once.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void menuEntriesAndIconsFollowNightAndIncognito() {
        launch();
        GridView grid = openMenu();
        String[] titles = {"add_to", "bm_history", "download", "settings", "night", "incognito", "share", "quit"};
        assertEquals(8, grid.getChildCount());
        for (int i = 0; i < 8; i++) {
            // Labels are looked up by string resource name so the check compares against whatever
            // text the current locale resolves to.
            int id = activity.getResources().getIdentifier(titles[i], "string", activity.getPackageName());
            assertEquals(activity.getString(id), ((TextView) grid.getChildAt(i).findViewById(R.id.bt_menu_txt)).getText().toString());
            assertEquals(DAY[i], icon(grid, i));
        }
        // the arrow hides the sheet
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        dialog.findViewById(R.id.bt_menu_down).performClick();
        // Advances the main looper clock by two seconds so that delayed work queued by the hide
        // runs before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dialog.isShowing());
        // so does the back key
        openMenu();
        dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        dialog.onBackPressed();
        idle();
        assertFalse(dialog.isShowing());

        // Both modes are switched on, and the grid is opened again so its icons are rebuilt from
        // the new state.
        menu(4); // night
        menu(5); // incognito
        grid = openMenu();
        for (int i = 0; i < 8; i++) {
            assertEquals(NIGHT[i], icon(grid, i));
        }
        // Turning night mode off again changes only entry 4 back to ic_bt_night while entry 5
        // keeps ic_bt_incognito_on, so the two icons follow separate flags.
        menu(4); // night off, incognito stays on
        grid = openMenu();
        assertEquals(R.drawable.ic_bt_incognito_on, icon(grid, 5));
        assertEquals(R.drawable.ic_bt_night, icon(grid, 4));
    }

    @Test
    public void entriesOpenTheirScreens() {
        launch();
        menu(1);
        // Screens are found by fragment tag; after back and idle the history fragment is gone
        // entirely (null), not just hidden.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("history_bookmark").isVisible());
        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("history_bookmark"));

        menu(2);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("download_fragment").isVisible());
        // The download screen is closed with back before settings is opened from the menu.
        activity.onBackPressed();
        idle();
        menu(3);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("settings_fragment").isVisible());
    }

    @Test
    public void addBookmarkIgnoresHomeThenAddsThenSaysExists() {
        launch();
        menu(0);
        // On the home page there is nothing to bookmark, so no toast appears and no row is saved.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(LitePal.findAll(Bookmark.class).isEmpty());

        openPage("YouTube");
        menu(0);
        // Once a page has loaded, one row is saved, carrying the title from onReceivedTitle and
        // the URL from onPageFinished.
        assertEquals(activity.getString(R.string.add_bookmark_success), ShadowToast.getTextOfLatestToast());
        List<Bookmark> rows = LitePal.findAll(Bookmark.class);
        assertEquals(1, rows.size());
        assertEquals("YouTube", rows.get(0).getTitle());
        assertEquals("https://youtube.com", rows.get(0).getUrl());

        // A second add for the same page shows the already-exists toast and leaves the row count
        // at 1.
        menu(0);
        assertEquals(activity.getString(R.string.bookmark_existed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, LitePal.findAll(Bookmark.class).size());
    }

    @Test
    public void shareSendsStoreLinkOnHomeAndUrlOnPageThenQuitFinishes() {
        launch();
        menu(6);
        // On the home page the shared text is the share_text string, a space, and the store
        // listing link for package browser.fast.light.
        assertEquals(activity.getString(R.string.share_text) + " https://play.google.com/store/apps/details?id=browser.fast.light",
                shared().getStringExtra(Intent.EXTRA_TEXT));

        openPage("YouTube");
        menu(6);
        Intent send = shared();
        // On a page the inner intent is ACTION_SEND, and its text is the page URL alone.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://youtube.com", send.getStringExtra(Intent.EXTRA_TEXT));

        // The activity is checked as not finishing first, so the quit entry is shown to be what
        // finishes it.
        assertFalse(activity.isFinishing());
        menu(7);
        assertTrue(activity.isFinishing());
    }
}
