// Stand-in for ZXing-lite's scan result callback (the camera part is not served; see CaptureHelper).
package com.king.zxing;

public interface OnCaptureCallback {
    /** Gets a scanned text; true means the receiver handled it. */
    boolean onResultCallback(String result);
}
