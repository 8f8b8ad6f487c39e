// Small working replacement of AgentWeb's NestedScrollAgentWebView: a WebView that offers its
// vertical drags to a nested-scrolling parent (e.g. a CoordinatorLayout's app bar) before and
// after scrolling its page.
package com.just.agentweb;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollAgentWebView extends WebView {
    private final int[] mConsumed = new int[2];
    private final int[] mOffset = new int[2];
    private int mLastRawY;

    public NestedScrollAgentWebView(Context context) {
        super(context);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int rawY = (int) ev.getRawY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastRawY = rawY;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                return super.onTouchEvent(ev);
            case MotionEvent.ACTION_MOVE:
                // Screen coordinates, so the parent moving this view does not change dy.
                int dy = mLastRawY - rawY;
                mLastRawY = rawY;
                MotionEvent event = MotionEvent.obtain(ev);
                if (dispatchNestedPreScroll(0, dy, mConsumed, mOffset)) {
                    dy -= mConsumed[1];
                    // The parent moved this view: give the page the finger's position in it now.
                    event.offsetLocation(0, -mOffset[1]);
                }
                int oldScrollY = getScrollY();
                boolean handled = super.onTouchEvent(event);
                event.recycle();
                int scrolled = getScrollY() - oldScrollY;
                dispatchNestedScroll(0, scrolled, 0, dy - scrolled, null);
                return handled;
            default:
                boolean result = super.onTouchEvent(ev);
                if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    stopNestedScroll();
                }
                return result;
        }
    }
}
