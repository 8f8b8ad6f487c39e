// Small working replacement of ZXing-lite's CameraConfigurationUtils: only the torch switch.
package com.king.zxing.camera;

import android.hardware.Camera;

import java.util.List;

public final class CameraConfigurationUtils {
    private CameraConfigurationUtils() {
    }

    /**
     * Sets the flash mode to torch or off on the parameters; a mode the camera does not list is
     * left unset, as setParameters would reject it. Takes effect once written back with
     * Camera.setParameters.
     */
    public static void setTorch(Camera.Parameters parameters, boolean on) {
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> supported = parameters.getSupportedFlashModes();
        if (supported != null && supported.contains(mode)) {
            parameters.setFlashMode(mode);
        }
    }
}
