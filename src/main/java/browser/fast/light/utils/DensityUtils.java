/*
 * Converts dp to pixels as dp times density, plus 0.5 so the int cast rounds: 3dp at density 1.5
 * gives 5px.
 */
package browser.fast.light.utils;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels.
 */
public class DensityUtils {
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
