/*
 * Clips image drawing so the top corners stay square and the bottom corners are rounded by 8dp
 * converted to pixels. init writes the bottom radii into the radii array before the first draw.
 * onDraw then builds a rounded-rect path from the current width and height on every frame and
 * clips the canvas before the superclass draws the image, so the image only shows inside that
 * shape.
 */
package browser.fast.light.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import browser.fast.light.utils.DensityUtils;

public class BottomRoundedImageView extends AppCompatImageView {
    //向左上，右上，右下，左下
    private float[] radii = new float[]{0.0F, 0.0f, 0.0f, 0.0f, 20, 20, 20, 20};

    public BottomRoundedImageView(Context context) {
        super(context);
        init(context);
    }

    public BottomRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BottomRoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        // On API 19 and lower the view is drawn in a software layer, and clipPath then applies to
        // it in that mode.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        // In addRoundRect's radii array, indices 4 to 7 are the x and y radii of the bottom-right
        // and bottom-left corners. These lines replace the 20s from the initializer, while indices
        // 0 to 3 stay 0 so the top corners stay square.
        float px = DensityUtils.dip2px(context, 8);
        radii[4] = px;
        radii[5] = px;
        radii[6] = px;
        radii[7] = px;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();
        int w = this.getWidth();
        int h = this.getHeight();
        path.addRoundRect(new RectF(0, 0, w, h), radii, Path.Direction.CW);

        // The clip must come before super.onDraw; done afterwards, the image would already be
        // painted unclipped.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
