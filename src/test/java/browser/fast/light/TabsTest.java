/*
 * Exercises the tab manager: opening it from a tab's button, adding, switching, removing by button
 * or swipe, the ten-tab limit, and trash. The interstitial ad never reports loaded, so the tab
 * button goes straight to the manager. openManager() measures and lays out the list so that its
 * view holders exist. After each change, the tests compare the fragment list, the LitePal Tab
 * rows, the current index and the index saved in preferences.
 */
package browser.fast.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import browser.fast.light.adapters.TabAdapter;
import browser.fast.light.fragments.BrowserFragment;
import browser.fast.light.models.Tab;

/** The tab manager, opened through the interstitial gate. */
public class TabsTest extends AppTest {

    private Fragment manager() {
        return activity.getSupportFragmentManager().findFragmentByTag("TAB_MANAGE_FRAGMENT");
    }

    /** Taps the current tab's tab button; the ad never fills, so the manager opens. */
    private RecyclerView openManager() {
        click(tab(), R.id.fl_bt_tabs);
        assertTrue(manager().isVisible());
        // Without a measure and layout the RecyclerView has no children, and
        // findViewHolderForAdapterPosition would return null.
        return layout(manager().getView().findViewById(R.id.tab_list));
    }

    private static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private View item(RecyclerView list, int pos) {
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    private int savedIndex() {
        // Gives -1 when no current tab index has been saved.
        return prefs().getInt(activity.getString(R.string.pref_key_current_tab), -1);
    }

    /** Adds the given number of tabs, each through the manager's add button. */
    private void addTabs(int count) {
        for (int i = 0; i < count; i++) {
            // The manager is reopened for every add, because adding switches to the new tab and
            // the manager is no longer shown.
            openManager();
            click(manager().getView(), R.id.tabs_add);
        }
    }

    private List<BrowserFragment> tabs() {
        return activity.getBrowserFragmentList();
    }

    @Test
    public void managerListsAddsSwitchesAndClosesOnBack() {
        launch();
        RecyclerView list = openManager();
        assertEquals(1, list.getAdapter().getItemCount());
        View first = item(list, 0);
        assertEquals(activity.getString(R.string.new_tab), ((TextView) first.findViewById(R.id.tab_item_title)).getText().toString());
        assertTrue(((ImageView) first.findViewById(R.id.tab_item_thumbnail)).getDrawable() instanceof BitmapDrawable);
        // The current tab's card uses shape_corner_blue and the other cards use shape_corner, as
        // the next opening checks.
        assertEquals(R.drawable.shape_corner_blue, shadowOf(first.findViewById(R.id.tab_item_layout).getBackground()).getCreatedFromResId());

        click(manager().getView(), R.id.tabs_add);
        assertEquals(2, tabs().size());
        assertEquals(2, LitePal.findAll(Tab.class).size());
        // The new tab becomes current at index 1, and the tab counter on it reads 2.
        assertEquals(1, activity.getCurBrowserIndex());
        assertTrue(tabs().get(1).isVisible());
        assertEquals("2", ((TextView) tab().findViewById(R.id.txt_bt_tab_num)).getText().toString());

        list = openManager();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(R.drawable.shape_corner, shadowOf(item(list, 0).findViewById(R.id.tab_item_layout).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.shape_corner_blue, shadowOf(item(list, 1).findViewById(R.id.tab_item_layout).getBackground()).getCreatedFromResId());
        item(list, 0).performClick();
        idle();
        assertEquals(0, activity.getCurBrowserIndex());
        // Tapping a card switches to that tab and also stores its index in preferences.
        assertEquals(0, savedIndex());
        assertTrue(tabs().get(0).isVisible());
        assertTrue(manager().isHidden());

        // back key on the manager goes back to the current tab
        openManager();
        // Back while the manager shows hides it and leaves the current tab unchanged.
        activity.onBackPressed();
        idle();
        assertTrue(manager().isHidden());
        assertTrue(tabs().get(0).isVisible());
    }

    @Test
    public void tenTabsAtMost() {
        launch();
        // Nine adds on top of the first tab make ten; the eleventh is refused with a toast, and
        // neither a fragment nor a row is added.
        addTabs(9);
        assertEquals(10, tabs().size());
        addTabs(1);
        assertEquals("tabs limit 10", ShadowToast.getTextOfLatestToast());
        assertEquals(10, tabs().size());
        assertEquals(10, LitePal.findAll(Tab.class).size());
    }

    @Test
    public void removeByButtonAndSwipeKeepsCurrentTab() {
        launch();
        addTabs(4);
        // tabs 0..4; switch to tab 1
        RecyclerView list = openManager();
        item(list, 1).performClick();
        idle();
        BrowserFragment current = tabs().get(1);

        // X on a tab after the current one
        list = openManager();
        // The id is read before the click, because the fragment leaves the list when it is
        // removed.
        long removedId = tabs().get(3).getTabId();
        item(list, 3).findViewById(R.id.tab_item_remove).performClick();
        idle();
        assertEquals(4, tabs().size());
        // The adapter count drops with the fragment list, from 5 to 4.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(null, LitePal.find(Tab.class, removedId));
        assertEquals(current, activity.getCurrentBrowserFragment());

        // swipe away a tab after the current one
        layout(list);
        ((TabAdapter) list.getAdapter()).getDraggableModule().getItemTouchHelperCallback()
                .onSwiped(list.findViewHolderForAdapterPosition(3), ItemTouchHelper.LEFT);
        idle();
        assertEquals(3, tabs().size());
        assertEquals(current, activity.getCurrentBrowserFragment());
        // Removing tabs after the current one leaves the saved index at 1.
        assertEquals(1, savedIndex());

        // swipe away the tab before the current one
        removedId = tabs().get(0).getTabId();
        // Laid out again so the holders match the list after the last removal.
        layout(list);
        ((TabAdapter) list.getAdapter()).getDraggableModule().getItemTouchHelperCallback()
                .onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        idle();
        assertEquals(2, tabs().size());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(null, LitePal.find(Tab.class, removedId));
        assertEquals(current, activity.getCurrentBrowserFragment());
        // Removing the tab before the current one shifts it down, so the saved index becomes 0
        // while the same fragment stays current.
        assertEquals(0, savedIndex());

        // X on the current tab: the last tab becomes current
        BrowserFragment last = tabs().get(1);
        layout(list);
        item(list, 0).findViewById(R.id.tab_item_remove).performClick();
        idle();
        assertEquals(1, tabs().size());
        // Back closes the manager so the visibility of the new current tab can be checked.
        activity.onBackPressed();
        idle();
        assertTrue(last.isVisible());
        assertEquals(0, savedIndex());
    }

    @Test
    public void removingTheLastTabOrTrashLeavesOneNewTab() {
        launch();
        long firstId = tabs().get(0).getTabId();
        RecyclerView list = openManager();
        // Removing the only tab never leaves none: a new tab with a different id replaces it, and
        // only that tab's row stays stored.
        item(list, 0).findViewById(R.id.tab_item_remove).performClick();
        idle();
        assertEquals(1, tabs().size());
        assertTrue(tabs().get(0).getTabId() != firstId);
        assertEquals(1, LitePal.findAll(Tab.class).size());
        assertTrue(tabs().get(0).isVisible());

        addTabs(1);
        openManager();
        // Trash with two tabs leaves a single tab whose id matches the one stored row, and the
        // manager ends up hidden.
        click(manager().getView(), R.id.tabs_trash);
        assertEquals(1, tabs().size());
        List<Tab> rows = LitePal.findAll(Tab.class);
        assertEquals(1, rows.size());
        assertEquals(rows.get(0).getId(), tabs().get(0).getTabId());
        assertNotNull(tab());
        assertTrue(tabs().get(0).isVisible());
        assertTrue(manager().isHidden());
    }
}
