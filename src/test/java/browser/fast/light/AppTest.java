package browser.fast.light;

import android.view.View;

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
}
