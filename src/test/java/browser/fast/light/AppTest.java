package browser.fast.light;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Base of the app's tests: starts MainActivity as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The view of the current tab. */
    protected View tab() {
        return activity.getCurrentBrowserFragment().getView();
    }

    protected void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** Opens the bottom menu (the interstitial never fills, so the sheet shows) and taps its entry at the given position. */
    protected void menu(int entry) {
        click(tab(), R.id.img_bt_list);
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(sheet.getDialog().isShowing());
        GridView grid = sheet.getDialog().findViewById(R.id.bt_menu_grid);
        grid.performItemClick(grid.getChildAt(entry), entry, entry);
        idle();
    }

    /** A dialog's button shows whole: as wide as its text and padding need. */
    protected static void assertWhole(View button) {
        int shown = button.getWidth();
        button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertTrue(button.getMeasuredWidth() <= shown);
    }

    /** The row at the position, in a list of a few rows' height. */
    protected static View shown(RecyclerView list, int pos) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 600);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** The app's preferences file. */
    protected SharedPreferences prefs() {
        return activity.getSharedPreferences(activity.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
    }
}
