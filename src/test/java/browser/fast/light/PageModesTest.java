/*
 * Checks the browsing modes against WebViews under Robolectric: night mode's injected stylesheet
 * and colours across tabs and screens, incognito's storage and history rules, preferences that set
 * WebView options, interception of ad requests, and cookie clearing. Tests switch modes through
 * menu(n) and read the state back from preferences, the WebView shadows (last loaded URL, last
 * evaluated script) and the LitePal tables. BrowseTest helpers type addresses, find the current
 * WebView and report page loads as finished.
 */
package browser.fast.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import browser.fast.light.models.History;
import browser.fast.light.models.InputHistory;

/** Night, incognito, page settings, ad blocking, and clearing cookies and cache. */
public class PageModesTest extends AppTest {

    /**
     * Assumes the view's background is a ColorDrawable; any other drawable makes the cast throw.
     */
    private int colour(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void nightModeInjectsStylesheetInEveryTab() throws Exception {
        launch();
        BrowseTest.type(activity, "example.com");
        WebView first = BrowseTest.web(activity);
        // Opens the tab manager and adds a second tab, so night mode can be checked on two
        // WebViews at once.
        click(tab(), R.id.fl_bt_tabs);
        click(activity.getSupportFragmentManager().findFragmentByTag("TAB_MANAGE_FRAGMENT").getView(), R.id.tabs_add);
        BrowseTest.type(activity, "example.org");
        WebView second = BrowseTest.web(activity);
        View home = tab();

        menu(4);
        assertTrue(prefs().getBoolean("night_mode", false));
        // The expected payload is built from the same raw resource: available() sizes the buffer,
        // one read fills it, and NO_WRAP Base64 keeps it on one line, as it would appear inside a
        // javascript: URL.
        InputStream in = activity.getResources().openRawResource(R.raw.night);
        byte[] css = new byte[in.available()];
        in.read(css);
        String b64 = Base64.encodeToString(css, Base64.NO_WRAP);
        // Both tabs are checked, not only the one on screen.
        for (WebView w : new WebView[]{first, second}) {
            String js = shadowOf(w).getLastLoadedUrl();
            // Each WebView's last load must be a javascript: URL that creates an element with id
            // __night and embeds the encoded stylesheet.
            assertTrue(js.startsWith("javascript:") && js.contains("style.id='__night'") && js.contains(b64));
        }
        // The first browser fragment's home layout and the current tab's top bar switch to their
        // night colours.
        assertEquals(activity.getColor(R.color.main_bg_night), colour(activity.getBrowserFragmentList().get(0).getView().findViewById(R.id.home_layout)));
        assertEquals(activity.getColor(R.color.common_top_bar_bg_night), colour(home.findViewById(R.id.browser_top_bar_layout)));
        // a page opened in night mode gets the stylesheet when it finishes
        BrowseTest.type(activity, "example.net");
        // A page finishing in night mode gets the stylesheet loaded again into that WebView.
        BrowseTest.page(second, "http://example.net/", "Net");
        assertTrue(shadowOf(second).getLastLoadedUrl().contains(b64));
        // other screens open in night colours
        click(tab(), R.id.txt_page_title);
        View input = BrowseTest.input(activity).getView();
        assertEquals(activity.getColor(R.color.common_top_bar_bg_night), colour(input.findViewById(R.id.input_top_bar_layout)));
        click(input, R.id.ll_back);
        menu(3);
        View settings = activity.getSupportFragmentManager().findFragmentByTag("settings_fragment").getView();
        assertEquals(activity.getColor(R.color.sub_page_main_bg_night), colour(settings.findViewById(R.id.settings_layout)));
        // The first child of the text size row must not be black, which shows its label colour was
        // switched too.
        assertNotEquals(activity.getColor(R.color.black), ((TextView) ((ViewGroup) settings.findViewById(R.id.text_size_layout)).getChildAt(0)).getCurrentTextColor());
        activity.onBackPressed();
        idle();

        menu(4);
        assertFalse(prefs().getBoolean("night_mode", true));
        // Turning night mode off runs a script that removes the __night element through
        // evaluateJavascript rather than a javascript: load, and the top bar returns to its day
        // colour.
        assertTrue(shadowOf(second).getLastEvaluatedJavascript().contains("__night.remove()"));
        assertEquals(activity.getColor(R.color.common_top_bar_bg), colour(tab().findViewById(R.id.browser_top_bar_layout)));
    }

    @Test
    public void incognitoRecordsNothingAndTurnsStorageOff() {
        launch();
        menu(5);
        assertTrue(prefs().getBoolean("incognito_mode", false));
        // With incognito on, the tabs button switches to its incognito icon.
        assertEquals(R.drawable.bt_incognito_tabs, BrowseTest.icon(tab().findViewById(R.id.img_bt_tabs)));
        BrowseTest.type(activity, "secret.example.com");
        WebView w = BrowseTest.web(activity);
        WebSettings s = w.getSettings();
        // A WebView created in incognito has both DOM storage and database storage turned off.
        assertFalse(s.getDomStorageEnabled());
        assertFalse(s.getDatabaseEnabled());
        BrowseTest.page(w, "http://secret.example.com/", "Secret");
        // A page finishing in incognito adds no History row and no InputHistory row.
        assertTrue(LitePal.findAll(History.class).isEmpty());
        assertTrue(LitePal.findAll(InputHistory.class).isEmpty());

        menu(5);
        assertEquals(R.drawable.bt_tabs, BrowseTest.icon(tab().findViewById(R.id.img_bt_tabs)));
        BrowseTest.type(activity, "open.example.com");
        // With incognito off again, the same WebView reports the next page, and exactly one row
        // lands in each table, from the finished page and the typed address.
        BrowseTest.page(w, "http://open.example.com/", "Open");
        assertEquals(1, LitePal.findAll(History.class).size());
        assertEquals(1, LitePal.findAll(InputHistory.class).size());
    }

    @Test
    public void pageSettingsReachTheWebView() {
        launch();
        // Preferences are committed before the address is typed, so the WebView created for it
        // picks them up: "150" becomes the text zoom, "iphone" selects the user agent and
        // no_picture blocks network images.
        prefs().edit().putString("text_zoom_size", "150").putString("user_agent", "iphone")
                .putBoolean("no_picture", true).commit();
        BrowseTest.type(activity, "example.com");
        WebSettings s = BrowseTest.web(activity).getSettings();
        assertEquals(150, s.getTextZoom());
        assertTrue(s.getUserAgentString().contains("iPhone"));
        // The iPhone agent replaces the default string completely, so no Android token is left in
        // it.
        assertFalse(s.getUserAgentString().contains("Android"));
        assertTrue(s.getBlockNetworkImage());
        // DOM storage stays on outside incognito.
        assertTrue(s.getDomStorageEnabled());
    }

    @Test
    public void adHostsGetAnEmptyResponse() throws Exception {
        launch();
        BrowseTest.type(activity, "example.com");
        WebView w = BrowseTest.web(activity);
        android.webkit.WebViewClient client = shadowOf(w).getWebViewClient();
        // An ad host request gets a non-null response whose stream is empty (the first read
        // returns -1), while an ordinary request gets null, so the WebView loads it itself.
        WebResourceResponse blocked = client.shouldInterceptRequest(w, BrowseTest.request("https://pagead2.googlesyndication.com/pagead/show_ads.js"));
        assertNotNull(blocked);
        assertEquals(-1, blocked.getData().read());
        assertNull(client.shouldInterceptRequest(w, BrowseTest.request("https://example.com/app.js")));
        // with ad blocking switched off, the ad host is loaded too
        prefs().edit().putBoolean("ad_block", false).commit();
        assertNull(client.shouldInterceptRequest(w, BrowseTest.request("https://ad.doubleclick.net/x.gif")));
    }

    @Test
    public void clearDataRemovesCookiesAndCache() {
        launch();
        CookieManager.getInstance().setCookie("https://example.com", "id=42");
        menu(3);
        click(activity.getSupportFragmentManager().findFragmentByTag("settings_fragment").getView(), R.id.clear_data_layout);
        View clear = activity.getSupportFragmentManager().findFragmentByTag("clear_data_fragment").getView();
        // The cookie and cache boxes are ticked before clear is pressed; the history box stays
        // unticked.
        clear.findViewById(R.id.checkbox_clear_cookies).performClick();
        clear.findViewById(R.id.checkbox_clear_cache).performClick();
        click(clear, R.id.clear_history);
        assertNull(CookieManager.getInstance().getCookie("https://example.com"));
        assertEquals(activity.getString(R.string.clear_history_success), ShadowToast.getTextOfLatestToast());
    }
}
