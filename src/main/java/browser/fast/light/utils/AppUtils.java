package browser.fast.light.utils;

import android.content.Context;

/**
 * App information helpers.
 */
public class AppUtils {

    /**
     * The app's package name, e.g. for its store link.
     */
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
