/*
 * Clips image drawing to a rectangle with all four corners rounded, the radius being 8dp converted
 * to pixels in init. onLayout caches the view's width and height, and onDraw reads them to trace a
 * closed path whose corners are quadratic curves using each view corner as the control point. The
 * clip is skipped while the view is smaller than the radius, for example before the first layout,
 * when both cached sizes are still 0.
 */
package browser.fast.light.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import browser.fast.light.utils.DensityUtils;

public class RoundImageView extends AppCompatImageView {
    float width, height;

    /**
     * The starting 12 is overwritten in init, so the radius actually used is the converted 8dp.
     */
    float radius = 12f;

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * this(context, null) goes through the two-argument and then the three-argument constructor,
     * and each of them calls init, so init runs three times here. Every run sets the same radius.
     */
    public RoundImageView(Context context) {
        this(context, null);
        init(context,null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context,attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        radius = DensityUtils.dip2px(context, 8);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Cached so that onDraw works with the size from the latest layout pass.
        width = getWidth();
        height = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, with a 16 pixel radius a 100 by 10 view is drawn unclipped, because the
        // corner curves would not fit.
        if (width >= radius && height > radius) {
            Path path = new Path();
            // The path starts just after the top-left curve and runs clockwise. Each quadTo bends
            // through the actual corner point to the start of the next straight edge.
            path.moveTo(radius, 0);
            path.lineTo(width - radius, 0);
            path.quadTo(width, 0, width, radius);
            path.lineTo(width, height - radius);
            path.quadTo(width, height, width - radius, height);
            path.lineTo(radius, height);
            path.quadTo(0, height, 0, height - radius);
            path.lineTo(0, radius);
            path.quadTo(0, 0, radius, 0);

            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }
}
