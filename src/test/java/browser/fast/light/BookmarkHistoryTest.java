/*
 * Drives the bookmarks and history screen end to end under Robolectric. Each test launches
 * MainActivity and saves LitePal rows whose creation time is a given age before now. It then opens
 * the screen through bottom menu entry 1 and checks the RecyclerView rows, the toolbar title, the
 * loaded URL and the database. Each test saves its rows before opening the screen that should show
 * them. The list helpers lay the RecyclerView out so that view holders exist before rows are read
 * or clicked.
 */
package browser.fast.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.litepal.LitePal;
import org.litepal.crud.LitePalSupport;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import browser.fast.light.fragments.BookmarkFragment;
import browser.fast.light.fragments.HistoryFragment;
import browser.fast.light.models.Bookmark;
import browser.fast.light.models.History;

/** The bookmarks and history screen, opened from the bottom menu. */
public class BookmarkHistoryTest extends AppTest {
    /**
     * One day in milliseconds, 86,400,000; ages of 1000, DAY + 1000 and 3 * DAY + 1000 fall on
     * three separate calendar days.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private void open() {
        // Entry 1 of the bottom menu grid is the one that opens the screen tagged
        // "history_bookmark".
        menu(1);
    }

    private Fragment screen() {
        // Null once the screen has closed, which the tests assert after a row tap or the last back
        // press.
        return activity.getSupportFragmentManager().findFragmentByTag("history_bookmark");
    }

    private String title() {
        // The toolbar title doubles as the selection counter: bookmark_title outside selection,
        // selected_none or selected_num while selecting.
        return ((TextView) screen().getView().findViewById(R.id.common_toolbar_title)).getText().toString();
    }

    /** The screen's page of the given type. */
    private View page(Class<?> type) {
        Fragment found = null;
        // Keeps the last child fragment of the type; with none, found stays null and getView
        // throws, failing the test.
        for (Fragment f : screen().getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) found = f;
        }
        return found.getView();
    }

    private RecyclerView list(View page) {
        RecyclerView list = page.findViewById(R.id.bookmark_list);
        // A 4000-pixel-tall layout gives every row of these small data sets a view holder, since
        // findViewHolderForAdapterPosition returns null for rows not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The rows as shown: day headers as "# date", entries by title. */
    private List<String> rows(View page) {
        RecyclerView list = list(page);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Only day header rows have a section_title view; other rows are read by their
            // bookmark_title text.
            TextView header = row.findViewById(R.id.section_title);
            rows.add(header != null ? "# " + header.getText() : ((TextView) row.findViewById(R.id.bookmark_title)).getText().toString());
        }
        return rows;
    }

    private View row(View page, int pos) {
        return list(page).findViewHolderForAdapterPosition(pos).itemView;
    }

    private void confirmDelete(View page) {
        // The delete button asks first, and the positive button of the newest dialog confirms.
        click(page, R.id.delete_bookmark);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static <T extends LitePalSupport> T stored(T row, long age) {
        // createdAt is now minus age, so an age of 1000 means one second ago; any row that is not
        // a History is treated as a Bookmark.
        if (row instanceof History) ((History) row).setCreatedAt(new Date(System.currentTimeMillis() - age));
        else ((Bookmark) row).setCreatedAt(new Date(System.currentTimeMillis() - age));
        row.save();
        return row;
    }

    private static History history(String title, String url, long age) {
        History h = new History();
        h.setTitle(title);
        h.setUrl(url);
        return stored(h, age);
    }

    private static Bookmark bookmark(String title, String url, long age) {
        Bookmark b = new Bookmark();
        b.setTitle(title);
        b.setUrl(url);
        return stored(b, age);
    }

    private static String day(long age) {
        // Expected header text: the yyyy-MM-dd date of now minus age, prefixed the way rows()
        // marks headers.
        return "# " + new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - age));
    }

    private String loadedUrl() {
        WebView web = ShortcutTest.findWebView(tab());
        // Robolectric's WebView shadow records the URL of the last load call instead of fetching
        // it.
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void historyGroupedByDayTapOpensSelectionDeletesWithoutLoneHeaders() {
        launch();
        // Three entries on three different days give six rows: header and Alpha at 0 and 1, Beta
        // at 3, Gamma at 5.
        history("Alpha", "https://alpha.example/", 1000);
        history("Beta", "https://beta.example/", DAY + 1000);
        history("Gamma", "https://gamma.example/", 3 * DAY + 1000);
        open();
        assertEquals(activity.getString(R.string.bookmark_title), title());
        View page = page(HistoryFragment.class);
        assertEquals(List.of(day(1000), "Alpha", day(DAY + 1000), "Beta", day(3 * DAY + 1000), "Gamma"), rows(page));

        // Tapping an entry row closes the screen and loads that URL in the current tab.
        row(page, 1).performClick();
        idle();
        assertNull(screen());
        assertEquals("https://alpha.example/", loadedUrl());

        open();
        page = page(HistoryFragment.class);
        // A long press enters selection mode without ticking the row: the title reads none
        // selected and the checkboxes show.
        row(page, 3).performLongClick();
        assertEquals(activity.getString(R.string.selected_none), title());
        assertEquals(View.VISIBLE, row(page, 3).findViewById(R.id.checkbox).getVisibility());
        row(page, 3).findViewById(R.id.checkbox).performClick();
        // Ticking Beta and Gamma makes two selected, and the delete button then reads delete
        // rather than delete all.
        row(page, 5).findViewById(R.id.checkbox).performClick();
        assertEquals(activity.getString(R.string.selected_num, 2), title());
        assertEquals(activity.getString(R.string.delete), ((TextView) page.findViewById(R.id.delete_bookmark)).getText().toString());
        confirmDelete(page);
        // Deleting Beta and Gamma also drops their day headers, so no header stands alone.
        assertEquals(List.of(day(1000), "Alpha"), rows(page));
        assertEquals(1, LitePal.findAll(History.class).size());

        // back leaves selection first, then closes the screen, its pages with it
        row(page, 1).performLongClick();
        assertEquals(activity.getString(R.string.selected_none), title());
        // The first back press ends selection and keeps the screen; the second closes it and, as
        // the loop checks, removes both page fragments.
        activity.onBackPressed();
        idle();
        assertEquals(activity.getString(R.string.bookmark_title), title());
        activity.onBackPressed();
        idle();
        assertNull(screen());
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof HistoryFragment || f instanceof BookmarkFragment);
        }

        open();
        page = page(HistoryFragment.class);
        // Outside selection the button deletes every entry; the empty list then shows the
        // no-history message and hides the button.
        confirmDelete(page);
        assertTrue(LitePal.findAll(History.class).isEmpty());
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_item_layout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.delete_bookmark).getVisibility());
        assertEquals(activity.getString(R.string.no_browsing_history), ((TextView) page.findViewById(R.id.empty_txt)).getText().toString());
    }

    @Test
    public void bookmarksFlatEmptyStateEditAndDelete() {
        launch();
        open();
        View page = page(BookmarkFragment.class);
        // With no bookmarks the page starts in its empty state, and the top bar's back button
        // closes the screen.
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_item_layout).getVisibility());
        assertEquals(activity.getString(R.string.no_bookmark), ((TextView) page.findViewById(R.id.empty_txt)).getText().toString());
        click(screen().getView(), R.id.common_topbar_back);
        assertNull(screen());

        Bookmark one = bookmark("One", "https://one.example/", 2 * DAY);
        Bookmark two = bookmark("Two", "https://two.example/", 1000);
        open();
        page = page(BookmarkFragment.class);
        // Bookmarks are a flat list, newest first: Two, saved a second ago, comes before One,
        // which is two days old.
        assertEquals(List.of("Two", "One"), rows(page));
        row(page, 1).performClick();
        idle();
        assertEquals("https://one.example/", loadedUrl());

        open();
        page = page(BookmarkFragment.class);
        row(page, 0).performLongClick();
        // The edit button is tapped while in selection mode; its dialog opens as a child fragment
        // of the screen.
        row(page, 0).findViewById(R.id.bookmark_edit).performClick();
        idle();
        DialogFragment edit = (DialogFragment) screen().getChildFragmentManager().findFragmentByTag("edit_bookmark_fragment");
        View v = edit.getView();
        assertEquals("Two", ((TextView) v.findViewById(R.id.edt_site_name)).getText().toString());
        assertWhole(v.findViewById(R.id.confirm));
        ((TextView) v.findViewById(R.id.edt_site_name)).setText("");
        ((TextView) v.findViewById(R.id.edt_site_url)).setText("");
        // Confirming with both fields empty sets an error on each field and shows a toast, and the
        // dialog stays open.
        click(v, R.id.confirm);
        assertEquals(activity.getString(R.string.name_required), ((TextInputLayout) v.findViewById(R.id.edt_name_layout)).getError());
        assertEquals(activity.getString(R.string.url_required), ((TextInputLayout) v.findViewById(R.id.edt_url_layout)).getError());
        assertEquals("Name and Url is required", ShadowToast.getTextOfLatestToast());
        ((TextView) v.findViewById(R.id.edt_site_name)).setText("Deux");
        ((TextView) v.findViewById(R.id.edt_site_url)).setText("deux.example");
        click(v, R.id.confirm);
        assertNull(screen().getChildFragmentManager().findFragmentByTag("edit_bookmark_fragment"));
        Bookmark saved = LitePal.find(Bookmark.class, two.getId());
        assertEquals("Deux", saved.getTitle());
        assertEquals("http://deux.example", saved.getUrl());
        assertEquals(activity.getString(R.string.bookmark_title), title());

        row(page, 1).performLongClick();
        row(page, 1).findViewById(R.id.checkbox).performClick();
        assertEquals(activity.getString(R.string.selected_num, 1), title());
        confirmDelete(page);
        assertNull(LitePal.find(Bookmark.class, one.getId()));
        assertEquals(1, LitePal.findAll(Bookmark.class).size());
        assertEquals(1, list(page).getAdapter().getItemCount());
        // the delete ended selection: the button deletes all again
        assertEquals(activity.getString(R.string.bookmark_title), title());
        assertEquals(activity.getString(R.string.delete_all), ((TextView) page.findViewById(R.id.delete_bookmark)).getText().toString());
        confirmDelete(page);
        assertTrue(LitePal.findAll(Bookmark.class).isEmpty());
    }

    @Test
    public void checksStayWithTheirRowsWhileScrolling() {
        launch();
        for (int i = 0; i < 30; i++) {
            // Ages of i seconds make Site 0 the newest, at position 0, and put Site 29 at the end.
            bookmark("Site " + i, "https://site" + i + ".example/", i * 1000);
        }
        open();
        RecyclerView list = page(BookmarkFragment.class).findViewById(R.id.bookmark_list);
        // shown() lays the list out only 600 pixels tall, so few rows have holders and scrolling
        // recycles them.
        shown(list, 0).performLongClick();
        shown(list, 0).findViewById(R.id.checkbox).performClick();
        assertEquals(activity.getString(R.string.selected_num, 1), title());
        list.scrollToPosition(29);
        shown(list, 29);
        list.scrollToPosition(0);
        // After scrolling to the end and back, row 0 is bound again, possibly into a recycled
        // holder; its tick and the count of one must survive that.
        assertTrue(((CheckBox) shown(list, 0).findViewById(R.id.checkbox)).isChecked());
        assertEquals(activity.getString(R.string.selected_num, 1), title());
    }
}
