/*
 * Drives the browser's address input, typed-address history, page navigation and search-engine
 * choice under Robolectric. It clicks real views of the launched MainActivity, then checks the
 * loaded URL, the visible views and the LitePal rows. Pages never really load: the page helper
 * replays the WebView callbacks a real load would fire, and request builds a main-frame request
 * for the client callbacks. The static helpers take the activity as a parameter so they can be
 * reused elsewhere, while the instance overloads use the activity that launch sets up. Each test
 * starts with launch.
 */
package browser.fast.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import browser.fast.light.fragments.InputUrlFragment;
import browser.fast.light.models.History;
import browser.fast.light.models.InputHistory;
import browser.fast.light.models.Tab;

/** Typed input, typed-address history, browsing, the search engine. */
public class BrowseTest extends AppTest {

    /** The current tab's web view. */
    static WebView web(MainActivity a) {
        // Goes through the current browser fragment's AgentWeb, so it returns the web view of
        // whichever tab is current when called, not one fixed at launch.
        return a.getCurrentBrowserFragment().getAgentWeb().getWebCreator().getWebView();
    }

    /** The shown input screen, or null. */
    InputUrlFragment input() {
        return input(activity);
    }

    static InputUrlFragment input(MainActivity a) {
        // Scans every fragment in the support manager and returns the first visible
        // InputUrlFragment. A hidden one left in the manager still yields null, which is how the
        // tests check that the input screen has closed.
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof InputUrlFragment && f.isVisible()) return (InputUrlFragment) f;
        }
        return null;
    }

    /** Taps the hint (home) or the page title, types text and presses Enter. */
    void type(String text) {
        type(activity, text);
    }

    static void type(MainActivity a, String text) {
        View tab = a.getCurrentBrowserFragment().getView();
        // On the home screen the hint opens the input; once a page is shown the home layout is
        // hidden and the title bar opens it instead, so this check lets one helper work in both
        // states.
        tab.findViewById(tab.findViewById(R.id.home_layout).isShown() ? R.id.input_hint : R.id.txt_page_title).performClick();
        // The click shows the input fragment through a transaction, so the main looper must run
        // before input(a) can find it.
        idle();
        EditText edit = input(a).getView().findViewById(R.id.edt_url);
        edit.setText(text);
        // Only a key-down is dispatched and that alone submits; the idle after it lets the load
        // and the closing of the input finish.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /** The content of the window opened last (a popup). */
    static View popup() {
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        // Root names are listed in the order windows were added, so the last one belongs to the
        // window shown most recently, such as a PopupWindow.
        String[] names = g.getViewRootNames();
        return g.getRootView(names[names.length - 1]);
    }

    /** The page gets its title, then finishes, as a real page would. */
    static void page(WebView w, String url, String title) {
        // The entry is pushed into the shadow's history before the callbacks, so back and forward
        // state already includes the page when onPageStarted and onPageFinished run.
        shadowOf(w).pushEntryToHistory(url);
        shadowOf(w).getWebViewClient().onPageStarted(w, url, null);
        shadowOf(w).getWebChromeClient().onReceivedTitle(w, title);
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
    }

    static WebResourceRequest request(String url) {
        // Stands for a user-initiated main-frame GET that is not a redirect; request headers are
        // null.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    static int icon(View v) {
        // The shadow of the image view's drawable reports the resource id it was created from,
        // which lets tests tell icons apart, for example R.drawable.bt_return against
        // bt_return_disabled.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void typedInputLoadsAddressOrSearch() {
        launch();
        click(tab(), R.id.input_hint);
        View in = input().getView();
        EditText edit = in.findViewById(R.id.edt_url);
        assertEquals("", edit.getText().toString());
        assertEquals(View.VISIBLE, in.findViewById(R.id.ll_back).getVisibility());
        assertEquals(View.GONE, in.findViewById(R.id.ll_search).getVisibility());
        edit.setText("example.com/a?b=1");
        assertEquals(View.VISIBLE, in.findViewById(R.id.img_clear).getVisibility());
        assertEquals(View.GONE, in.findViewById(R.id.ll_back).getVisibility());
        click(in, R.id.ll_search);
        assertNull(input());
        assertEquals("http://example.com/a?b=1", shadowOf(web(activity)).getLastLoadedUrl());
        assertEquals(View.GONE, tab().findViewById(R.id.home_layout).getVisibility());

        // the page title opens the input with the current address selected
        click(tab(), R.id.txt_page_title);
        edit = input().getView().findViewById(R.id.edt_url);
        assertEquals("http://example.com/a?b=1", edit.getText().toString());
        // A selection from 0 to the text length covers the whole address, so typing replaces it.
        assertEquals(0, edit.getSelectionStart());
        assertEquals(edit.length(), edit.getSelectionEnd());
        click(input().getView(), R.id.img_clear);
        assertEquals(View.VISIBLE, input().getView().findViewById(R.id.ll_back).getVisibility());
        click(input().getView(), R.id.ll_back);
        assertNull(input());
        assertTrue(tab().isShown());

        type("fish & chips");
        // The query goes to the default engine with spaces as %20 and the ampersand as %26, so
        // "fish & chips" cannot split into a second query parameter.
        assertEquals("https://www.google.com/search?q=fish%20%26%20chips", shadowOf(web(activity)).getLastLoadedUrl());

        // the back key closes the input and loads nothing
        click(tab(), R.id.txt_page_title);
        activity.onBackPressed();
        idle();
        assertNull(input());
        assertTrue(tab().isShown());
        assertFalse(activity.isFinishing());
        assertEquals("https://www.google.com/search?q=fish%20%26%20chips", shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test
    public void typedAddressHistory() throws InterruptedException {
        launch();
        type("news.example.org/world/today?x=1");
        page(web(activity), "http://news.example.org/world/today?x=1", "World news");
        Thread.sleep(2); // rows are ordered by a millisecond stamp
        type("cute kittens");
        page(web(activity), "https://www.google.com/search?q=cute%20kittens", "cute kittens - Google");
        Thread.sleep(2);
        type("example.com:8080/page");
        page(web(activity), "http://example.com:8080/page", "Example");
        // a page not opened from the input is not stored; a later title of the same page neither
        page(web(activity), "http://example.com:8080/other", "Other");
        List<InputHistory> rows = LitePal.order("createdat desc").find(InputHistory.class);
        assertEquals(3, rows.size());
        assertEquals("http://example.com:8080", rows.get(0).getUrl());
        assertEquals("https://www.google.com/search?q=cute%20kittens", rows.get(1).getUrl());
        assertEquals("http://news.example.org", rows.get(2).getUrl());

        click(tab(), R.id.input_hint);
        View in = input().getView();
        ListView list = in.findViewById(R.id.input_url_history);
        assertEquals(View.VISIBLE, in.findViewById(R.id.input_url_clear_layout).getVisibility());
        assertEquals(3, list.getAdapter().getCount());
        // Item 0 is the newest row, and its title is the one received for the page opened from the
        // input, "Example", not the later "Other".
        assertEquals("Example", ((InputHistory) list.getAdapter().getItem(0)).getTitle());

        // tap on a stored search loads it as it is
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        assertEquals("https://www.google.com/search?q=cute%20kittens", shadowOf(web(activity)).getLastLoadedUrl());
        click(tab(), R.id.txt_page_title);
        in = input().getView();
        list = in.findViewById(R.id.input_url_history);

        // long press: copy link, then delete
        View row = list.getChildAt(1);
        // The listener is called directly with the row view; idle lets the popup window attach
        // before popup() reads it.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1);
        idle();
        click(popup(), R.id.popup_copy_link);
        ClipboardManager cb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The link is put on the clipboard as a URI item, so getUri rather than getText returns
        // it.
        assertEquals("https://www.google.com/search?q=cute%20kittens", cb.getPrimaryClip().getItemAt(0).getUri().toString());
        assertEquals(activity.getString(R.string.copy_link_success), ShadowToast.getTextOfLatestToast());
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        idle();
        click(popup(), R.id.popup_delete);
        // The delete removes the row from both the adapter and the database.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, LitePal.findAll(InputHistory.class).size());
        assertNull(LitePal.where("url=?", "https://www.google.com/search?q=cute%20kittens").findFirst(InputHistory.class));

        // tap opens the entry
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        assertNull(input());
        assertEquals("http://news.example.org", shadowOf(web(activity)).getLastLoadedUrl());

        // clear all
        click(tab(), R.id.txt_page_title);
        in = input().getView();
        click(in, R.id.input_url_clear_history);
        // Clearing empties both the adapter and the table, and hides the clear bar, which shows
        // only while rows exist.
        assertEquals(0, ((ListView) in.findViewById(R.id.input_url_history)).getAdapter().getCount());
        assertEquals(View.GONE, in.findViewById(R.id.input_url_clear_layout).getVisibility());
        assertTrue(LitePal.findAll(InputHistory.class).isEmpty());
    }

    @Test
    public void browseBackForwardHomeAndHistory() {
        launch();
        type("a.example.com");
        WebView w = web(activity);
        page(w, "http://a.example.com/", "Page A");
        View tab = tab();
        // One received title updates the title bar and this tab's stored Tab row, and adds one
        // History row.
        assertEquals("Page A", ((TextView) tab.findViewById(R.id.txt_page_title)).getText().toString());
        Tab row = LitePal.find(Tab.class, activity.getCurrentBrowserFragment().getTabId());
        assertEquals("Page A", row.getTitle());
        assertEquals("http://a.example.com/", row.getUrl());
        List<History> hist = LitePal.findAll(History.class);
        assertEquals(1, hist.size());
        assertEquals("Page A", hist.get(0).getTitle());
        assertEquals("http://a.example.com/", hist.get(0).getUrl());
        // With a single page in the web history, the back icon is the disabled one.
        assertEquals(R.drawable.bt_return_disabled, icon(tab.findViewById(R.id.img_bt_back)));
        // Going home resets the Tab row to the home title and an empty URL.
        click(tab, R.id.rl_bt_home);
        assertTrue(tab.findViewById(R.id.home_layout).isShown());
        row = LitePal.find(Tab.class, row.getId());
        assertEquals(activity.getString(R.string.home), row.getTitle());
        assertEquals("", row.getUrl());

        type("b.example.com");
        page(w, "http://b.example.com/", "Page B");
        assertEquals(2, LitePal.findAll(History.class).size());
        // The second page enables back, while forward stays disabled until back is pressed.
        assertEquals(R.drawable.bt_return, icon(tab.findViewById(R.id.img_bt_back)));
        assertEquals(R.drawable.bt_next_disabled, icon(tab.findViewById(R.id.img_bt_forward)));
        click(tab, R.id.rl_bt_back);
        // No real navigation happens, so each button is checked through the shadow's invocation
        // counters.
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertEquals(R.drawable.bt_next, icon(tab.findViewById(R.id.img_bt_forward)));
        click(tab, R.id.rl_bt_forward);
        assertEquals(1, shadowOf(w).getGoForwardInvocations());
        click(tab, R.id.browser_refresh);
        assertEquals(1, shadowOf(w).getReloadInvocations());

        // a main-frame error shows the error page and stores no history
        shadowOf(w).getWebViewClient().onReceivedError(w, request("http://c.example.com/"), new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        // Finishing after a main-frame error still adds no History row; the count stays at two,
        // from pages A and B.
        shadowOf(w).getWebViewClient().onPageFinished(w, "http://c.example.com/");
        assertEquals(2, LitePal.findAll(History.class).size());
        // The error view is the third child of the web view's parent, and its first child holds
        // the R.string.web_error text.
        View error = ((android.view.ViewGroup) w.getParent()).getChildAt(2);
        assertTrue(error.isShown());
        assertEquals(activity.getString(R.string.web_error), ((TextView) ((android.view.ViewGroup) error).getChildAt(0)).getText().toString());
        // a link for another app may open only apps that take browsable links
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, request("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end")));
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.scanner", app.getPackage());
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(app.getComponent());
        // back key: web back first, then home, then leave
        activity.onBackPressed();
        idle();
        // The first back press goes to the web view, raising goBack calls from one to two. The
        // second returns to home, and only the third, from home, finishes the activity.
        assertEquals(2, shadowOf(w).getGoBackInvocations());
        activity.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.home_layout).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchEngineChoice() {
        launch();
        click(tab(), R.id.search_icon);
        // The search icon opens a popup window with the engine list; item 1 stores "Bing" under
        // the search_engine preference.
        ListView engines = popup().findViewById(R.id.search_engine_list);
        engines.performItemClick(engines.getChildAt(1), 1, 1);
        idle();
        assertEquals("Bing", prefs().getString("search_engine", null));
        // The choice updates both home-screen icons and, below, the input screen's icon.
        assertEquals(R.drawable.bing, icon(tab().findViewById(R.id.search_icon)));
        assertEquals(R.drawable.bing, icon(tab().findViewById(R.id.search_icon2)));
        click(tab(), R.id.input_hint);
        assertEquals(R.drawable.bing, icon(input().getView().findViewById(R.id.input_search_icon)));
        click(input().getView(), R.id.input_search_icon);
        engines = popup().findViewById(R.id.search_engine_list);
        engines.performItemClick(engines.getChildAt(5), 5, 5);
        idle();
        assertEquals(R.drawable.yandex, icon(input().getView().findViewById(R.id.input_search_icon)));
        EditText edit = input().getView().findViewById(R.id.edt_url);
        edit.setText("weather");
        click(input().getView(), R.id.ll_search);
        assertEquals("https://yandex.ru/search/?text=weather", shadowOf(web(activity)).getLastLoadedUrl());
        assertEquals(R.drawable.yandex, icon(tab().findViewById(R.id.search_icon2)));
    }
}
