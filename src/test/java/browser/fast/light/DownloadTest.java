/*
 * Drives the download flow end to end. A page's download listener opens a confirm dialog, the
 * storage permission is answered through AndPermission's BridgeActivity, and FileDownloader's
 * service is started by hand, with bytes coming from a local HttpServer. The tests then check the
 * DownloadFile rows, the files on external storage and the Downloads list. setUp starts the server
 * before each test; tearDown releases the latch, stops server and pool, and unbinds and destroys
 * the service, so a test that left a transfer waiting still ends. Background threads report back
 * through the main looper, so waitFor advances the looper and its clock in small steps until a
 * condition holds.
 */
package browser.fast.light;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import browser.fast.light.models.DownloadFile;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sun.net.httpserver.HttpServer;
import com.yanzhenjie.permission.bridge.BridgeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Downloads from a page, through the confirm dialog, the permission and FileDownloader. */
public class DownloadTest extends AppTest {
    /**
     * Null until runService builds it; tearDown uses null to know whether there is a service to
     * unbind and destroy.
     */
    private ServiceController<FileDownloadService.SharedMainProcessService> service;
    /**
     * Runs the server's handlers on separate threads, so one blocked on hold does not stall other
     * requests; shutdownNow in tearDown interrupts any still waiting.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Released once, either by a test to let the held and late responses continue or by tearDown;
     * after that every await on it returns at once.
     */
    private final CountDownLatch hold = new CountDownLatch(1);
    /**
     * 3000 bytes, shown in the size labels as 2.93KB (3000 / 1024) and, doubled for "/held", as
     * 5.86KB.
     */
    private final byte[] body = new byte[3000];
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(body, (byte) 7);
        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/", ex -> { // every byte is 7; "/held" sends its second half after the release
            String path = ex.getRequestURI().getPath(), range = ex.getRequestHeaders().getFirst("Range");
            if (path.startsWith("/late")) await(hold); // nothing before the release
            if (path.startsWith("/get")) ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.pdf\"");
            // "/held" claims twice the body, 6000 bytes; every other path serves exactly the 3000
            // bytes.
            int total = path.startsWith("/held") ? 2 * body.length : body.length, from = 0, to = total - 1;
            if (range != null) {
                // Parses "bytes=from-to" by dropping the 6-character prefix. Split with limit -1
                // keeps an empty end, so "bytes=3000-" gives from 3000 and to the last byte.
                String[] r = range.substring(6).split("-", -1);
                from = Integer.parseInt(r[0]);
                to = r[1].isEmpty() ? to : Integer.parseInt(r[1]);
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + total);
            }
            // first is the number of bytes sent before the hold. For "/held" with no range, n is
            // 6000 and first is min(6000, 3000 - 0) = 3000. With "bytes=3000-", n is 3000 and
            // first is max(0, min(3000, 0)) = 0, so everything waits for the release. Other paths
            // send all n bytes at once.
            int n = to - from + 1, first = total > body.length ? Math.max(0, Math.min(n, body.length - from)) : n;
            ex.sendResponseHeaders(range != null ? 206 : 200, n);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, 0, first);
                if (first < n) {
                    // The flush makes the first half reach the client before the handler blocks.
                    out.flush();
                    await(hold);
                    out.write(body, 0, n - first);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // The latch is released first so that blocked handlers can finish instead of holding up
        // stop and shutdownNow.
        hold.countDown();
        server.stop(0);
        pool.shutdownNow();
        if (service != null) {
            FileDownloader.getImpl().unBindService();
            service.destroy();
            service = null;
        }
    }

    private static void await(CountDownLatch latch) {
        try {
            // Waits at most ten seconds whether or not the latch is released, so a handler never
            // blocks forever; an interrupt sets the flag again and returns.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Where the OS would start FileDownloader's service: its real instance takes the start command. */
    private void runService() {
        // Only one service is built per test; later downloads reuse it.
        if (service != null) return;
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric records the app's startService request without running it, so this waits for
        // that intent and builds the service from it.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        service = Robolectric.buildService(FileDownloadService.SharedMainProcessService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** Runs the main thread (clock included) until background work has come back, bounded. */
    static void waitFor(BooleanSupplier done) {
        // At most 1000 rounds, each advancing the main looper's clock by 10 ms and sleeping 10 ms
        // for other threads, about ten seconds in all before the final assertion fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    /** The newest activity started, once it is the one named (a class or an action). */
    static Intent started(Activity from, String name) {
        // Only peeks while waiting, so the intent stays queued until it matches by action or by
        // component class; getNextStartedActivity then takes it off.
        waitFor(() -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            return i != null && (name.equals(i.getAction()) || i.getComponent() != null && name.equals(i.getComponent().getClassName()));
        });
        return shadowOf(from).getNextStartedActivity();
    }

    /** Answers AndPermission's request as the user would in the system dialog its BridgeActivity opens. */
    static void answerPermission(Activity from, boolean grant) {
        Intent bridge = started(from, BridgeActivity.class.getName());
        // setup runs the BridgeActivity lifecycle, during which it requests permissions; the
        // shadow records the names and the request code.
        BridgeActivity activity = Robolectric.buildActivity(BridgeActivity.class, bridge).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        // When granting, results stays all zeros, which is PackageManager.PERMISSION_GRANTED, and
        // the application shadow also grants the permissions so later checks find them held. When
        // denying, every entry is set to PERMISSION_DENIED.
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, results);
        idle();
    }

    /** A page opened from the address input. */
    private WebView openPage() {
        launch();
        // Before any download, storage is marked mounted and the storage directory is given block
        // counts through ShadowStatFs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        click(tab(), R.id.input_hint);
        ((EditText) activity.findViewById(R.id.edt_url)).setText(base + "/page");
        // The search button is looked up from the decor view, as it belongs to the input fragment
        // rather than the tab; afterwards only the web view and its download listener are used.
        click(activity.getWindow().getDecorView(), R.id.ll_search);
        return activity.getCurrentBrowserFragment().getAgentWeb().getWebCreator().getWebView();
    }

    private DialogFragment confirmDialog() {
        // The confirm dialog is added through a fragment transaction, so it is awaited by its tag
        // "dl_confirm".
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dl_confirm") != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dl_confirm");
    }

    /** A page download confirmed under the given name, with the storage permission granted. */
    private void download(WebView web, String path, String name, boolean ask) {
        // Passes the body's 3000 bytes as length, the name in the disposition and an empty MIME
        // type.
        shadowOf(web).getDownloadListener().onDownloadStart(base + path, "ua", "attachment; filename=" + name, "", body.length);
        View confirm = confirmDialog().getView();
        assertWhole(confirm.findViewById(R.id.confirm));
        click(confirm, R.id.confirm);
        // Callers pass true only for the first download of a test; once answerPermission has
        // granted the permission, later downloads start without a BridgeActivity.
        if (ask) answerPermission(activity, true);
        runService();
        // Waits only for the row to appear; callers wait for whatever status they need.
        waitFor(() -> row(name) != null);
    }

    private static DownloadFile row(String name) {
        // Returns the first row with that file name, or null, so callers can wait for a row to
        // appear.
        List<DownloadFile> rows = LitePal.where("filename=?", name).find(DownloadFile.class);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static File file(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Download/" + name);
    }

    /** The menu's Downloads entry. */
    private View openDownloads() {
        menu(2);
        return activity.getSupportFragmentManager().findFragmentByTag("download_fragment").getView();
    }

    private static View item(View list, int i) {
        RecyclerView rv = list.findViewById(R.id.dl_list);
        // getChildAt counts laid-out views, which match adapter positions only while the list is
        // scrolled to the top.
        return rv.getChildAt(i);
    }

    private static String text(View list, int i, int id) {
        return ((TextView) item(list, i).findViewById(id)).getText().toString();
    }

    private static String label(View list, int i) {
        return text(list, i, R.id.dl_operate_btn);
    }

    @Test
    public void pageDownloadIsConfirmedWrittenAndOpened() throws Exception {
        WebView web = openPage();
        shadowOf(web).getDownloadListener().onDownloadStart(base + "/dl?id=1", "ua",
                "attachment; filename=\"setup.apk\"", "application/vnd.android.package-archive", body.length);
        DialogFragment confirm = confirmDialog();
        EditText name = confirm.getView().findViewById(R.id.dl_file_name);
        assertEquals("setup.apk", name.getText().toString());
        // The dialog shows the name from the disposition, editable, and the size from the given
        // length.
        assertEquals("2.93KB", ((TextView) confirm.getView().findViewById(R.id.dl_file_size)).getText().toString());
        name.setText("app.apk");
        click(confirm.getView(), R.id.confirm);
        answerPermission(activity, true);
        runService();
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        // Waits until the row's status is 2, then compares the file with the body byte for byte.
        waitFor(() -> row("app.apk").getStatus() == 2);
        assertArrayEquals(body, Files.readAllBytes(file("app.apk").toPath()));

        View list = openDownloads();
        assertEquals("app.apk", text(list, 0, R.id.file_name));
        assertEquals("Open", label(list, 0));
        // Allowing package installs on the shadow package manager comes before tapping Open, which
        // then starts ACTION_INSTALL_PACKAGE with the .apk MIME type.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        click(item(list, 0), R.id.dl_operate_btn);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void fileNameFromDispositionServerOrAddress_cancelAndDenial() {
        WebView web = openPage();
        // no content-disposition from the page: OkHttp asks the server, whose header names the file
        shadowOf(web).getDownloadListener().onDownloadStart(base + "/get?id=7", "ua", "", "", -1);
        DialogFragment confirm = confirmDialog();
        assertEquals("report.pdf", ((EditText) confirm.getView().findViewById(R.id.dl_file_name)).getText().toString());
        // With length -1 from the page, the 2.93KB shown is the 3000 bytes of the server's answer.
        assertEquals("2.93KB", ((TextView) confirm.getView().findViewById(R.id.dl_file_size)).getText().toString());
        click(confirm.getView(), R.id.close_dialog);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dl_confirm"));
        // neither the page nor the server names it: the address does
        shadowOf(web).getDownloadListener().onDownloadStart(base + "/files/my%20notes.txt?x=1", "ua", null, "", -1);
        confirm = confirmDialog();
        // The name comes from the last path segment, percent-decoded, with the query "?x=1"
        // dropped.
        assertEquals("my notes.txt", ((EditText) confirm.getView().findViewById(R.id.dl_file_name)).getText().toString());
        click(confirm.getView(), R.id.close_dialog);
        // a disposition without a file name
        shadowOf(web).getDownloadListener().onDownloadStart(base + "/files/photo.jpg?s=2", "ua", "inline", "image/jpeg", 10);
        confirm = confirmDialog();
        assertEquals("photo.jpg", ((EditText) confirm.getView().findViewById(R.id.dl_file_name)).getText().toString());
        // A length of 10 is shown in bytes as "10B".
        assertEquals("10B", ((TextView) confirm.getView().findViewById(R.id.dl_file_size)).getText().toString());
        click(confirm.getView(), R.id.confirm);
        // Denying the permission closes the dialog and stores no DownloadFile row.
        answerPermission(activity, false);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dl_confirm") == null);
        assertTrue(LitePal.findAll(DownloadFile.class).isEmpty());
    }

    @Test
    public void listFollowsEventBus_pauseAndResume() {
        WebView web = openPage();
        download(web, "/held", "big.bin", true);
        // Waits until the first 3000 of the 6000 bytes are saved and the row reports status 1; the
        // server is now blocked on hold.
        waitFor(() -> row("big.bin").getStatus() == 1 && row("big.bin").getSavedSize() == body.length);
        View list = openDownloads();
        assertEquals("Downloading", label(list, 0));
        assertEquals("2.93KB", text(list, 0, R.id.saved_size));
        assertEquals("5.86KB", text(list, 0, R.id.file_size));
        // the page starts another download while the list is shown: its row is listed at once
        download(web, "/late", "late.txt", false);
        // "/late" sends nothing before the release, so its row is listed, at index 1 after
        // big.bin, before any byte arrives.
        assertEquals("late.txt", text(list, 1, R.id.file_name));

        // The button of the downloading row pauses it.
        click(item(list, 0), R.id.dl_operate_btn);
        assertEquals("Paused", label(list, 0));
        hold.countDown();
        // After the release late.txt completes, while big.bin, paused, keeps status 3.
        waitFor(() -> row("late.txt").getStatus() == 2);
        assertEquals("Open", label(list, 1));
        assertEquals(3, row("big.bin").getStatus());
        assertEquals("Paused", label(list, 0));

        // The same button resumes; once complete, the file holds 2 × 3000 = 6000 bytes.
        click(item(list, 0), R.id.dl_operate_btn);
        assertEquals("Downloading", label(list, 0));
        waitFor(() -> row("big.bin").getStatus() == 2);
        assertEquals("Open", label(list, 0));
        assertEquals(2 * body.length, file("big.bin").length());
    }

    @Test
    public void selectionDeletesRowsAndFilesWhenTicked() {
        WebView web = openPage();
        download(web, "/a", "a.txt", true);
        waitFor(() -> row("a.txt").getStatus() == 2);
        download(web, "/b", "b.txt", false);
        waitFor(() -> row("b.txt").getStatus() == 2);
        download(web, "/c", "c.txt", false);
        waitFor(() -> row("c.txt").getStatus() == 2);
        View list = openDownloads();
        TextView title = list.findViewById(R.id.common_toolbar_title);
        click(item(list, 0), R.id.dl_operate_btn);
        // A completed .txt opens with ACTION_VIEW and type text/plain.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());

        // A long press enters selection mode, changing the title and showing every row's checkbox.
        item(list, 0).performLongClick();
        idle();
        assertEquals("Select items", title.getText().toString());
        assertEquals(View.VISIBLE, item(list, 1).findViewById(R.id.dl_item_checkbox).getVisibility());
        // In selection mode with nothing ticked, delete shows a toast and keeps all three rows.
        confirmDelete(list, false);
        assertEquals("Select at least one item", ShadowToast.getTextOfLatestToast());
        assertEquals(3, LitePal.findAll(DownloadFile.class).size());

        item(list, 0).performLongClick();
        idle();
        // Names are read before the delete because rows are found by position, which shifts
        // afterwards.
        String ticked = text(list, 1, R.id.file_name), kept = text(list, 0, R.id.file_name);
        click(item(list, 1), R.id.dl_item_checkbox);
        assertEquals("1 selected", title.getText().toString());
        activity.onBackPressed(); // back leaves selection, toolbar and ticks too
        idle();
        assertEquals("Downloads", title.getText().toString());
        assertEquals(View.GONE, list.findViewById(R.id.common_close_choose).getVisibility());
        item(list, 0).performLongClick();
        idle();
        assertEquals("Select items", title.getText().toString());
        click(item(list, 1), R.id.dl_item_checkbox);
        // Passing true ticks the dialog's first choice, so the ticked row's file is removed too;
        // two rows remain, with the untouched one still first.
        confirmDelete(list, true);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertNull(row(ticked));
        assertFalse(file(ticked).exists());
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.dl_list)).getAdapter().getItemCount());
        assertEquals(kept, text(list, 0, R.id.file_name));

        item(list, 0).performLongClick(); // the box unticked: the row goes, its file stays
        idle();
        String unticked = text(list, 1, R.id.file_name);
        click(item(list, 1), R.id.dl_item_checkbox);
        // With the dialog's choice left unticked, the row goes but its file stays.
        confirmDelete(list, false);
        assertNull(row(unticked));
        assertTrue(file(unticked).exists());

        confirmDelete(list, false); // no selection: everything, the files kept
        assertTrue(LitePal.findAll(DownloadFile.class).isEmpty());
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_item_layout).getVisibility());
        assertTrue(file(kept).exists());
    }

    @Test
    public void ticksStayWithTheirRowsWhileScrolling() {
        launch();
        // Stores 30 finished rows directly, with task ids 1 to 30 and dates one second apart. That
        // is more than fit on screen, so scrolling recycles item views.
        for (int i = 0; i < 30; i++) {
            DownloadFile stored = new DownloadFile();
            stored.setFileName("file" + i + ".txt");
            stored.setStatus(2);
            stored.setTaskId(i + 1);
            stored.setDownloadDate(new Date(1000L * i));
            stored.save();
        }
        View list = openDownloads();
        RecyclerView rv = list.findViewById(R.id.dl_list);
        shown(rv, 0).performLongClick();
        idle();
        // Ticks position 3, scrolls to 29 and back; the box must still be ticked and the count
        // still one, so ticks follow the data rather than reused views.
        click(shown(rv, 3), R.id.dl_item_checkbox);
        rv.scrollToPosition(29);
        shown(rv, 29);
        rv.scrollToPosition(0);
        assertTrue(((CheckBox) shown(rv, 3).findViewById(R.id.dl_item_checkbox)).isChecked());
        assertEquals("1 selected", ((TextView) list.findViewById(R.id.common_toolbar_title)).getText().toString());
    }

    /** WebView's own long press goes to its engine, which is absent here: the page's listener is called. */
    private static boolean longPress(WebView web) {
        // Calls the listener set on the web view and returns whether it took the long press; idle
        // lets any popup appear.
        boolean taken = shadowOf(web).getOnLongClickListener().onLongClick(web);
        idle();
        return taken;
    }

    private void confirmDelete(View list, boolean files) {
        click(list, R.id.dl_clear);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // When files is true, the first entry in the dialog's list is clicked before the positive
        // button.
        if (files) dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void longPressOnImage_viewOrSave() {
        WebView web = openPage();
        // A touch down at (100, 200) is dispatched before the long presses.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, base + "/x"));
        // A link hit is not taken and opens no popup.
        assertFalse(longPress(web));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        String img = base + "/img/cat.png";
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, img));
        // An image hit is taken and opens a popup window with view and save entries.
        assertTrue(longPress(web));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(popup.getContentView(), R.id.popup_view_img);
        // Viewing loads the image URL in the same web view and dismisses the popup.
        assertEquals(img, shadowOf(web).getLastLoadedUrl());
        assertFalse(popup.isShowing());

        longPress(web);
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(popup.getContentView(), R.id.popup_save_img);
        answerPermission(activity, true);
        runService();
        // Saving goes through the permission and the service like a page download. The name
        // cat.png and type png match the URL's last segment, and the server answers any path with
        // the 3000-byte body.
        waitFor(() -> row("cat.png") != null && row("cat.png").getStatus() == 2);
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        assertEquals("png", row("cat.png").getFileType());
        assertEquals(body.length, file("cat.png").length());
    }
}
