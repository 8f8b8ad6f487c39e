// Stand-in for ZXing-lite's camera manager: there is no camera device here, so none is ever open.
package com.king.zxing.camera;

import com.king.zxing.camera.open.OpenCamera;

public final class CameraManager {
    /** Always null: no camera device is opened here. */
    public OpenCamera getOpenCamera() {
        return null;
    }
}
