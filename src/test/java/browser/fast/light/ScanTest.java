/*
 * Covers the QR scan path: the home scan button starts ScanActivity for a result once the camera
 * permission is granted, the gallery button picks a picture for ScanActivity to decode, and the
 * decoded text comes back to the browser tab, which loads it. Pictures are real PNGs drawn from a
 * ZXing QR matrix, which is why graphics run in native mode. scanIntent is set in startScan and
 * later replayed by returnToBrowser together with ScanActivity's result, so startScan must run
 * first.
 */
package browser.fast.light;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The scan button, ScanActivity's gallery decoding and the browser opening the result. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest extends AppTest {
    /**
     * The intent the browser started ScanActivity with, kept so the result can be delivered as the
     * answer to that same request.
     */
    private Intent scanIntent;

    /** A PNG picture of a QR code holding the text. */
    private static Uri qrPicture(String text) throws Exception {
        // A 300x300 matrix is copied pixel by pixel, black for set bits and white otherwise, then
        // written at PNG quality 100 to the cache as qr.png, replacing any earlier picture.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The home's scan button, with the camera granted: ScanActivity, started for a result. */
    private ScanActivity startScan() {
        launch();
        click(tab(), R.id.qrcode_scan);
        // The camera permission request is answered as granted before the started ScanActivity is
        // looked up.
        DownloadTest.answerPermission(activity, true);
        scanIntent = DownloadTest.started(activity, ScanActivity.class.getName());
        // Robolectric only records started activities, so ScanActivity is built and set up by hand
        // from the recorded intent.
        return Robolectric.buildActivity(ScanActivity.class, scanIntent).setup().get();
    }

    /** The gallery button (storage granted when asked); the picture picked, or the pick cancelled. */
    private static void pick(ScanActivity scan, Uri picture, boolean ask) {
        click(scan.findViewById(R.id.gallery));
        // Storage permission is asked only on the first gallery use, so later picks pass ask as
        // false.
        if (ask) DownloadTest.answerPermission(scan, true);
        Intent gallery = DownloadTest.started(scan, Intent.ACTION_PICK);
        assertEquals("image/*", gallery.getType());
        // A null picture returns RESULT_CANCELED; otherwise RESULT_OK comes back with the file Uri
        // as the intent data.
        shadowOf(scan).receiveResult(gallery, picture == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().setData(picture));
    }

    private static void click(android.view.View view) {
        view.performClick();
        idle();
    }

    /** ScanActivity's result handed back to the tab that asked for it; the URL the tab then loads. */
    private String returnToBrowser(ScanActivity scan) {
        // waitFor polls until ScanActivity is finishing, and its result code must then be
        // RESULT_OK.
        DownloadTest.waitFor(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        shadowOf(activity).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        idle();
        // Reads the URL last loaded by the current tab's WebView, reached through its AgentWeb
        // wrapper.
        return shadowOf(activity.getCurrentBrowserFragment().getAgentWeb().getWebCreator().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void pickedQrCodeWithAddressOpensIt() throws Exception {
        ScanActivity scan = startScan();
        ImageView torch = scan.findViewById(R.id.flashlight);
        // Each torch tap flips the icon between the on and off drawables.
        click(torch);
        assertEquals(R.drawable.ic_flashlight_on, shadowOf(torch.getDrawable()).getCreatedFromResId());
        click(torch);
        assertEquals(R.drawable.ic_flashlight, shadowOf(torch.getDrawable()).getCreatedFromResId());

        pick(scan, qrPicture("https://example.org/a?b=1"), true);
        assertEquals("https://example.org/a?b=1", returnToBrowser(scan));
    }

    @Test
    public void cancelledPickStays_codeThatIsNoAddressSearchesProducts() throws Exception {
        ScanActivity scan = startScan();
        pick(scan, null, true);
        // A cancelled pick leaves ScanActivity open, so a second pick can follow.
        assertFalse(scan.isFinishing());
        pick(scan, qrPicture("9780201633610"), false);
        // Decoded text that is not an address becomes a products search query, with the text as
        // the q parameter.
        assertEquals("https://www.google.com/m/products?q=9780201633610", returnToBrowser(scan));
    }
}
