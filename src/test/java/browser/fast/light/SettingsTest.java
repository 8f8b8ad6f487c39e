/*
 * Exercises the settings screen: single-choice rows that save a preference, refresh their label
 * and reach the open WebView, the image and ad-block switches, the feedback mail, the native ad
 * slot and the clear-data screen. settings() returns the settings fragment's view only while it is
 * visible, so a null result is how the tests check that the screen closed. choose and checked both
 * open the shared check_list_dialog for a row: choose taps an option by its title and expects the
 * dialog to close, while checked reads which option is ticked and then dismisses the dialog
 * itself.
 */
package browser.fast.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.shadows.ShadowToast;

import browser.fast.light.models.History;
import browser.fast.light.models.InputHistory;

/** Settings, clearing data and the native ad on the settings screen. */
public class SettingsTest extends AppTest {

    private View settings() {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("settings_fragment");
        // Returns null both when the fragment is absent and when it exists but is not visible.
        return f == null || !f.isVisible() ? null : f.getView();
    }

    private void openSettings() {
        menu(3);
    }

    private String label(int id) {
        return ((TextView) settings().findViewById(id)).getText().toString();
    }

    /** Opens a single-choice dialog from its settings row and taps the option with the given title. */
    private void choose(int row, String option) {
        // Each adapter row is built afresh with getView(i, null, list), so titles are read even
        // for rows that are not laid out, and performItemClick is handed that fresh view.
        click(settings(), row);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("check_list_dialog");
        ListView list = dialog.getView().findViewById(R.id.check_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (((TextView) item.findViewById(R.id.check_item_title)).getText().toString().equals(option)) {
                // There is no break, so every row with a matching title is clicked; if no title
                // matches, nothing is clicked and the dismiss assertion fails.
                list.performItemClick(item, i, i);
            }
        }
        idle();
        // isAdded being false shows that the pick closed the dialog.
        assertFalse(dialog.isAdded());
    }

    private String checked(int row) {
        click(settings(), row);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("check_list_dialog");
        ListView list = dialog.getView().findViewById(R.id.check_list);
        String title = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            // If several boxes were checked the last one would win, and with none checked the
            // result stays null.
            if (((CheckBox) item.findViewById(R.id.check_item_checkbox)).isChecked()) {
                title = ((TextView) item.findViewById(R.id.check_item_title)).getText().toString();
            }
        }
        // Reading the ticks does not close the dialog, so it is dismissed here and idle lets the
        // removal complete.
        dialog.dismiss();
        idle();
        return title;
    }

    @Test
    public void choicesSaveAndUpdateLabelsSwitchesApplyAndBackCloses() {
        launch();
        GridView sites = tab().findViewById(R.id.sites_grid);
        // A page is opened first so its WebView can be watched for reloads and settings once
        // options change.
        sites.performItemClick(sites.getChildAt(0), 0, 0);
        idle();
        WebView web = ShortcutTest.findWebView(tab());
        openSettings();
        assertEquals("Google", label(R.id.cur_search_engine));
        assertEquals("Android", label(R.id.cur_user_agent));
        assertEquals("Normal", label(R.id.cur_text_size));
        // The defaults are Google, Android and Normal, and the text size dialog ticks Normal to
        // match.
        assertEquals("Normal", checked(R.id.text_size_layout));
        // the native ad never fills, so nothing is shown in its place
        assertEquals(0, ((ViewGroup) settings().findViewById(R.id.fl_ad_placeholder)).getChildCount());

        choose(R.id.search_engine_layout, "Bing");
        assertEquals("Bing", prefs().getString("search_engine", null));
        assertEquals("Bing", label(R.id.cur_search_engine));
        assertEquals("Bing", checked(R.id.search_engine_layout));

        choose(R.id.user_agent_layout, "iPhone");
        assertEquals("iPhone", prefs().getString(activity.getString(R.string.pref_key_user_agent), null));
        assertEquals("iPhone", label(R.id.cur_user_agent));

        // The reload count is taken before the change and must grow by exactly one; choosing
        // "Large" stores the string "150" and sets the WebView zoom to 150.
        int reloads = shadowOf(web).getReloadInvocations();
        choose(R.id.text_size_layout, "Large");
        assertEquals("150", prefs().getString(activity.getString(R.string.pref_key_text_zoom_size), null));
        assertEquals("Large", label(R.id.cur_text_size));
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
        assertEquals(150, web.getSettings().getTextZoom());

        assertFalse(web.getSettings().getBlockNetworkImage());
        // The no-picture switch starts off, so one click stores true and the open WebView starts
        // blocking network images.
        settings().findViewById(R.id.no_picture_switch).performClick();
        idle();
        assertTrue(prefs().getBoolean(activity.getString(R.string.pref_key_no_picture), false));
        assertTrue(web.getSettings().getBlockNetworkImage());

        // The ad-block switch starts on, so one click stores false.
        settings().findViewById(R.id.ad_block_switch).performClick();
        assertFalse(prefs().getBoolean(activity.getString(R.string.pref_key_ad_block), true));

        activity.onBackPressed();
        idle();
        assertNull(settings());
        // opened again, it shows what was saved
        openSettings();
        // The reopened screen shows the saved text size and both switch states.
        assertEquals("Large", label(R.id.cur_text_size));
        assertTrue(((CompoundButton) settings().findViewById(R.id.no_picture_switch)).isChecked());
        assertFalse(((CompoundButton) settings().findViewById(R.id.ad_block_switch)).isChecked());
    }

    @Test
    public void feedbackMailGoesToAMailApp() {
        launch();
        openSettings();
        click(settings(), R.id.feedback_layout);
        // With no app resolving ACTION_SENDTO, tapping feedback starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.example";
        mailApp.activityInfo.name = "mail.example.Compose";
        // Registering a resolver for a mailto SENDTO intent makes a mail app available, so the
        // second tap starts ACTION_SENDTO with the subject Browser Feedback.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@mail.example")), mailApp);
        click(settings(), R.id.feedback_layout);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Browser Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void clearDataNeedsOneTickAndClearsHistoryAndCookies() {
        launch();
        // One History row, one InputHistory row and one cookie are seeded so the effect of each
        // checkbox can be told apart.
        History h = new History();
        h.setTitle("Alpha");
        h.setUrl("https://alpha.example/");
        h.save();
        InputHistory typed = new InputHistory();
        typed.setTitle("Alpha");
        typed.setUrl("https://alpha.example");
        typed.save();
        CookieManager.getInstance().setCookie("https://alpha.example/", "a=1");

        openSettings();
        click(settings(), R.id.clear_data_layout);
        View clear = activity.getSupportFragmentManager().findFragmentByTag("clear_data_fragment").getView();
        click(clear, R.id.clear_history);
        // Pressing clear with no box ticked only shows the need-one-item toast and deletes
        // nothing.
        assertEquals(activity.getString(R.string.you_need_check_one_item), ShadowToast.getTextOfLatestToast());
        assertEquals(1, LitePal.findAll(History.class).size());

        click(clear, R.id.checkbox_clear_history);
        click(clear, R.id.clear_history);
        assertEquals(activity.getString(R.string.clear_history_success), ShadowToast.getTextOfLatestToast());
        // The history box clears both History and InputHistory, while the cookie, not ticked,
        // survives.
        assertTrue(LitePal.findAll(History.class).isEmpty());
        assertTrue(LitePal.findAll(InputHistory.class).isEmpty());
        assertEquals("a=1", CookieManager.getInstance().getCookie("https://alpha.example/"));

        // Clicking the history box again unticks it, so this round clears only cookies and cache.
        click(clear, R.id.checkbox_clear_history);
        click(clear, R.id.checkbox_clear_cookies);
        click(clear, R.id.checkbox_clear_cache);
        click(clear, R.id.clear_history);
        assertEquals(activity.getString(R.string.clear_history_success), ShadowToast.getTextOfLatestToast());
        assertNull(CookieManager.getInstance().getCookie("https://alpha.example/"));

        // back closes clear data, then settings
        activity.onBackPressed();
        idle();
        // The first back removes only the clear-data fragment; settings stays visible until the
        // second back.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("clear_data_fragment"));
        assertTrue(settings() != null);
        activity.onBackPressed();
        idle();
        assertNull(settings());
    }
}
