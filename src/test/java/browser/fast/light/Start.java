package browser.fast.light;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host here: launches MainActivity as the launcher would, prints
 * what the first screen shows, saves a picture of the window to target/start.png, then restarts it.
 * Run it with the README's start command (it is not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        for (String run : new String[]{"first run", "restart"}) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            ShadowLooper.idleMainLooper();
            MainActivity activity = controller.get();
            View home = activity.getCurrentBrowserFragment().getView();
            AdapterView<?> grid = home.findViewById(R.id.sites_grid);
            StringBuilder sites = new StringBuilder();
            for (int i = 0; i < grid.getChildCount(); i++) {
                sites.append(i > 0 ? ", " : "").append(((TextView) grid.getChildAt(i).findViewById(R.id.site_name)).getText());
            }
            System.out.println("[" + run + "] tabs: " + ((TextView) home.findViewById(R.id.txt_bt_tab_num)).getText()
                    + " | shortcuts: " + sites
                    + " | hint: " + ((TextView) home.findViewById(R.id.input_hint)).getText());
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            controller.pause().stop().destroy();
        }
    }
}
