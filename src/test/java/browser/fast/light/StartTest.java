/*
 * Checks the first launch and a restart. The first launch shows four seeded shortcuts and stores
 * one tab row; after a restart the tabs and the current index come back from storage. names()
 * joins the visible grid labels with spaces, and restart() takes the activity through pause, stop
 * and destroy before launching again. tabManager() opens the tab manager from the current tab's
 * button and returns its view.
 */
package browser.fast.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.litepal.LitePal;

import browser.fast.light.models.Shortcut;
import browser.fast.light.models.Tab;

/** The first start seeds and saves; a restart restores the saved tabs and the current tab. */
public class StartTest extends AppTest {

    private String names() {
        GridView grid = tab().findViewById(R.id.sites_grid);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            s.append(((TextView) grid.getChildAt(i).findViewById(R.id.site_name)).getText()).append(' ');
        }
        // trim drops the space appended after the last label.
        return s.toString().trim();
    }

    private void restart() {
        controller.pause().stop().destroy();
        launch();
    }

    private View tabManager() {
        click(tab(), R.id.fl_bt_tabs);
        return activity.getSupportFragmentManager().findFragmentByTag("TAB_MANAGE_FRAGMENT").getView();
    }

    @Test
    public void firstRunSeedsThenRestartRestoresTabs() {
        launch();
        assertEquals("Youtube Facebook Twitter Instagram Add", names());
        assertEquals(4, LitePal.findAll(Shortcut.class).size());
        assertEquals(1, LitePal.findAll(Tab.class).size());
        View tab = tab();
        assertTrue(tab.findViewById(R.id.home_layout).isShown());
        assertEquals("1", ((TextView) tab.findViewById(R.id.txt_bt_tab_num)).getText().toString());
        assertEquals(activity.getString(R.string.search_hint), ((TextView) tab.findViewById(R.id.input_hint)).getText().toString());
        assertEquals(R.drawable.google, BrowseTest.icon(tab.findViewById(R.id.search_icon)));

        // a second tab with a page, made current in the tab manager
        click(tabManager(), R.id.tabs_add);
        // Typing an address and then finishing the page gives the new tab a URL and a title to
        // store, so the restart has something to reload.
        BrowseTest.type(activity, "example.com/news");
        BrowseTest.page(BrowseTest.web(activity), "http://example.com/news", "News");
        RecyclerView list = tabManager().findViewById(R.id.tab_list);
        // Tapping item 1 makes the new tab current; the restart must bring back that index.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();

        restart();
        assertEquals(2, LitePal.findAll(Tab.class).size());
        // A restart must not add the four seeded shortcuts a second time.
        assertEquals(4, LitePal.findAll(Shortcut.class).size()); // seeded once
        assertEquals(2, activity.getBrowserFragmentList().size());
        assertEquals(1, activity.getCurBrowserIndex());
        assertTrue(tab().isShown());
        assertEquals("2", ((TextView) tab().findViewById(R.id.txt_bt_tab_num)).getText().toString());
        assertEquals("http://example.com/news", shadowOf(BrowseTest.web(activity)).getLastLoadedUrl());
        // Tab 0 never loaded a page, so its restored URL is the empty string.
        assertEquals("", activity.getBrowserFragmentList().get(0).getUrl());

        // trash clears all tabs; the saved index now points past the one tab left
        click(tabManager(), R.id.tabs_trash);
        restart();
        assertEquals(1, activity.getBrowserFragmentList().size());
        // With a single tab, the saved index 1 is out of range, so the restart has to fall back to
        // 0 and show that tab's home page.
        assertEquals(0, activity.getCurBrowserIndex());
        assertTrue(tab().findViewById(R.id.home_layout).isShown());
        assertEquals("Youtube Facebook Twitter Instagram Add", names());
    }
}
