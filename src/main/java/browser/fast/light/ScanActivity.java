/*
 * Shows a live camera preview that scans codes through CaptureHelper, and also lets the user
 * decode a picture chosen from the gallery. onCreate wires the views, the torch and gallery
 * buttons, and the helper. The lifecycle and touch callbacks then pass straight through to that
 * helper. A gallery pick first needs the storage read permission; the chosen image comes back in
 * onActivityResult, is resolved to a file path and is decoded on a new thread. The decoded text
 * goes back to the caller on the UI thread under the SCAN_RESULT extra with RESULT_OK, and the
 * activity finishes.
 */
package browser.fast.light;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import browser.fast.light.utils.UriUtils;

import com.king.zxing.CaptureHelper;
import com.king.zxing.OnCaptureCallback;
import com.king.zxing.ViewfinderView;
import com.king.zxing.camera.CameraConfigurationUtils;
import com.king.zxing.util.CodeUtils;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

public class ScanActivity extends AppCompatActivity implements OnCaptureCallback {

    private SurfaceView surfaceView;
    private CaptureHelper mCaptureHelper;
    private ViewfinderView viewfinderView;
    private ImageView imgFlashlight;
    private ImageView imgGallery;
    private ImageView imgHistory;
    private View ivTorch; //闪光灯的开关

    /**
     * The torch state the button last asked for; it starts off, flips on every tap, and the button
     * icon follows it.
     */
    private boolean torchOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan);
        surfaceView = findViewById(R.id.surfaceView);
        viewfinderView = findViewById(R.id.viewfinderView);

        // view find
        imgFlashlight = findViewById(R.id.flashlight);
        imgFlashlight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                torchOpened = !torchOpened;
                setTorch(torchOpened);

                if (torchOpened) {
                    imgFlashlight.setImageResource(R.drawable.ic_flashlight_on);
                } else {
                    imgFlashlight.setImageResource(R.drawable.ic_flashlight);
                }
            }
        });

        imgGallery = findViewById(R.id.gallery);
        imgGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens only once the runtime storage read permission is granted; a
                // denial shows a short toast and nothing else happens.
                AndPermission.with(ScanActivity.this)
                        .runtime()
                        .permission("android.permission.READ_EXTERNAL_STORAGE")
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> data) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_PICK);
                                intent.setType("image/*");
                                // Request code 3 is the only code onActivityResult acts on, so the
                                // two must stay in step.
                                startActivityForResult(intent, 3);
                            }
                        })
                        .onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> data) {
                                Toast.makeText(ScanActivity.this,"需要权限",Toast.LENGTH_SHORT).show();
                            }
                        })
                        .start();
            }
        });

        // The helper is built and its onCreate is called here, before onResume, onPause, onDestroy
        // and onTouchEvent use it; those call it without a null check.
        mCaptureHelper = new CaptureHelper(this,surfaceView,viewfinderView,null);
        mCaptureHelper.setOnCaptureCallback(this);
        mCaptureHelper.onCreate();
        // Options set here: vibrate on a hit, scan across the whole frame, skip vertical barcodes,
        // also try black-white inverted codes, and stop after one result instead of scanning on.
        mCaptureHelper.vibrate(true)
                .fullScreenScan(true)//全屏扫码
                .supportVerticalCode(false)//支持扫垂直的条码,建议有需要才打开
                .supportLuminanceInvert(true)//是否支持识别反色码（黑白反色的码），增加识别率
                .continuousScan(false);//连扫
    }

    /**
     * Switches the flash by reading the open camera's parameters, setting the torch mode on them
     * and writing them back, because changes to Camera.Parameters only apply through
     * setParameters. It logs and returns when there is no helper or no open camera.
     */
    public void setTorch(boolean open) {
        if(mCaptureHelper == null) {
            Log.d("scan","helper is null");
            return;
        } else if(mCaptureHelper.getCameraManager().getOpenCamera() == null) {
            Log.d("scan","manager is null");
            return;
        }
        Camera camera = mCaptureHelper.getCameraManager().getOpenCamera().getCamera();
        Camera.Parameters parameter = camera.getParameters();
        CameraConfigurationUtils.setTorch(parameter, open);
        camera.setParameters(parameter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCaptureHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCaptureHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCaptureHelper.onDestroy();
    }

    /**
     * Returns false for every decoded result and does nothing else with it here.
     */
    @Override
    public boolean onResultCallback(String result) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The helper sees every touch first, while the activity's own handling still decides the
        // return value.
        mCaptureHelper.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("Jenly", "ret = " + resultCode);
        // Only a successful pick that returned data goes on; a cancelled picker or another request
        // code is ignored.
        if(resultCode == RESULT_OK) {
            if(data != null) {
                switch (requestCode) {
                    case 3:
                        parsePhoto(data);
                        break;
                }
            }
        }
    }

    /**
     * Resolves the picked image to a path with UriUtils. An empty or null path returns with no
     * result and leaves the scanner open; otherwise decoding runs on a new thread, and the result
     * is then posted back to the UI thread for setResult and finish.
     */
    private void parsePhoto(Intent data) {
        String path = UriUtils.INSTANCE.getImagePath(this, data);
        Log.d("Jenly", "path:" + path);
        if(TextUtils.isEmpty(path)) {
            return;
        }

        asyncThread(new Runnable() {
            @Override
            public void run() {
                final String result = CodeUtils.parseCode(path);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent ret = new Intent();
                        // Whatever parseCode returned is passed unchanged under SCAN_RESULT,
                        // always with RESULT_OK.
                        ret.putExtra("SCAN_RESULT", result);
                        setResult(RESULT_OK, ret);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Starts a new, unpooled thread for each call.
     */
    private void asyncThread(Runnable runnable) {
        new Thread(runnable).start();
    }
}
