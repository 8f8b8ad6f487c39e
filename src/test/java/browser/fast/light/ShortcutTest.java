/*
 * Drives the home page shortcut grid and checks both what the grid shows and the LitePal rows
 * behind it. Helpers read cell labels from the grid's laid-out children, tap a cell through the
 * grid's item click path, and fill and confirm the add dialog that the last cell opens.
 * findWebView searches a view tree for the web view that a tap or a save loads. The tests cover
 * opening a site, storing a page icon, the add dialog's rules, and long-press delete badges,
 * including after scrolling through more shortcuts than fit on screen.
 */
package browser.fast.light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import browser.fast.light.models.Shortcut;
import browser.fast.light.utils.Utils;

/** The shortcut grid on the home page. */
public class ShortcutTest extends AppTest {

    private GridView grid() {
        GridView grid = tab().findViewById(R.id.sites_grid);
        return grid;
    }

    /**
     * Reads labels only from child views that exist, so a grid longer than the screen yields just
     * the visible cells, not every shortcut.
     */
    private List<String> names() {
        GridView grid = grid();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.site_name)).getText().toString());
        }
        return names;
    }

    private void tapCell(int position) {
        GridView grid = grid();
        // performItemClick runs the grid's item click listener as a real tap would; the id
        // argument simply repeats the position.
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
    }

    /** Taps "Add" and fills the dialog; returns the dialog fragment. */
    private DialogFragment addDialog(String name, String url) {
        // Add is the last cell in every list the tests assert, so its index is the label count
        // minus one: with the four seeded shortcuts, that is index 4.
        tapCell(names().size() - 1);
        // The dialog is found by the tag "lose" it is shown under; it only exists once the tap
        // above has been handled.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("lose");
        View v = dialog.getView();
        ((TextView) v.findViewById(R.id.edt_site_name)).setText(name);
        ((TextView) v.findViewById(R.id.edt_site_url)).setText(url);
        assertWhole(v.findViewById(R.id.confirm));
        click(v, R.id.confirm);
        // The fragment is returned even when confirm leaves it open, so a caller can read its
        // field errors.
        return dialog;
    }

    /**
     * Depth-first search that returns the first WebView it meets, or null when the tree has none;
     * the long-press test relies on that null to show no page opened.
     */
    static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) view).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void tapOpensSiteAndAddStoresShortcutWithPageIcon() {
        launch();
        addDialog("Example", "example.com");
        // The new shortcut goes after the four seeded ones and before Add.
        assertEquals(List.of("Youtube", "Facebook", "Twitter", "Instagram", "Example", "Add"), names());
        Shortcut saved = LitePal.where("url=?", "http://example.com").findFirst(Shortcut.class);
        assertEquals("Example", saved.getTitle());

        // the hidden web view loads the new site; its page icon is stored on the shortcut
        WebView hidden = findWebView(activity.findViewById(R.id.hidden_webview));
        assertEquals("http://example.com", shadowOf(hidden).getLastLoadedUrl());
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        // Calls the chrome client as the web view would when a page reports its icon. The shortcut
        // is then reread by id, so the compared bytes come from the stored row and not the earlier
        // object.
        shadowOf(hidden).getWebChromeClient().onReceivedIcon(hidden, icon);
        assertArrayEquals(Utils.Bitmap2Bytes(icon), LitePal.find(Shortcut.class, saved.getId()).getIcon());

        // Cell 0 is Youtube, whose seeded URL is https, unlike the http URL saved for a typed
        // address.
        tapCell(0);
        WebView web = findWebView(tab());
        assertEquals("https://youtube.com", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void addDialogRules() {
        launch();
        // With both fields empty, each input layout shows its error and a toast appears. The
        // dialog stays added, so it has to be dismissed by hand before the next add.
        DialogFragment dialog = addDialog("", "");
        View v = dialog.getView();
        assertEquals(activity.getString(R.string.name_required), ((TextInputLayout) v.findViewById(R.id.edt_name_layout)).getError());
        assertEquals(activity.getString(R.string.url_required), ((TextInputLayout) v.findViewById(R.id.edt_url_layout)).getError());
        assertEquals("Name and Url is required", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAdded());
        dialog.dismiss();
        idle();

        // A single word with no dot is not treated as an address; it is saved as a Google search
        // URL for that word.
        addDialog("Cats", "cats");
        assertNotNull(LitePal.where("url=?", "https://www.google.com/search?q=cats").findFirst(Shortcut.class));

        // Adding a URL that already has a shortcut only shows the shortcut_added toast, and the
        // row count must stay the same.
        int rows = LitePal.findAll(Shortcut.class).size();
        addDialog("Tube", "https://youtube.com");
        assertEquals(activity.getString(R.string.shortcut_added), ShadowToast.getTextOfLatestToast());
        assertEquals(rows, LitePal.findAll(Shortcut.class).size());
    }

    @Test
    public void longPressShowsBadgesAndBadgeDeletes() {
        launch();
        GridView grid = grid();
        // Calls the long-press listener directly with child 1 at position 1; a long press on any
        // one cell turns badges on for all shortcut cells.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        for (int i = 0; i < 4; i++) {
            assertEquals(View.VISIBLE, grid.getChildAt(i).findViewById(R.id.delete_site).getVisibility());
        }
        // Child 4 is Add, which never gets a delete badge.
        assertEquals(View.GONE, grid.getChildAt(4).findViewById(R.id.delete_site).getVisibility());
        // a tap while badges show opens nothing
        tapCell(0);
        assertNull(findWebView(tab()));

        // The badge on cell 1 deletes Facebook; its row disappears and the grid reflows to three
        // shortcuts plus Add.
        grid.getChildAt(1).findViewById(R.id.delete_site).performClick();
        idle();
        assertNull(LitePal.where("url=?", "https://facebook.com").findFirst(Shortcut.class));
        assertEquals(List.of("Youtube", "Twitter", "Instagram", "Add"), names());

        // more shortcuts than the grid shows, scrolled: the shown cells get their badges
        for (int i = 0; i < 40; i++) {
            Shortcut site = new Shortcut();
            site.setTitle("Site " + i);
            site.setUrl("https://site" + i + ".example");
            activity.addShortcut(site);
        }
        // Scrolling to 20 moves the first visible position past 0 and keeps Add (position 43) off
        // screen, as the next check confirms.
        grid.setSelection(20);
        idle();
        int first = grid.getFirstVisiblePosition();
        assertTrue(first > 0 && grid.getLastVisiblePosition() < 43);
        // The view is child 0 but the position passed is first, an adapter position; every
        // laid-out child must still show its badge.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), first, first);
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertEquals(View.VISIBLE, grid.getChildAt(i).findViewById(R.id.delete_site).getVisibility());
        }
    }
}
