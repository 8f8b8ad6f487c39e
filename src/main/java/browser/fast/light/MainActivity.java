/*
 * Hosts all browser tabs and panels in one activity. onCreate sets up LitePal storage and the
 * downloader, adds four default shortcuts on first launch only, then rebuilds one BrowserFragment
 * per stored Tab row and shows the tab at the saved index. After that, fragments send Bundles
 * carrying an "action" key to onFragmentInteraction, which adds, shows, hides or removes panels
 * and updates tab state and preferences. The in-memory shortcut list is shared by addShortcut,
 * deleteShortcut and the hidden web view's chrome client, which writes a fetched site icon back
 * into the newly added shortcut. A lazily built download listener mirrors task progress into
 * DownloadFile rows and posts most changes on EventBus.
 */
package browser.fast.light;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import browser.fast.light.controllers.BookmarkController;
import browser.fast.light.controllers.ShortcutController;
import browser.fast.light.fragments.BookmarkHistoryFragment;
import browser.fast.light.fragments.BottomDialogFragment;
import browser.fast.light.fragments.BrowserFragment;
import browser.fast.light.fragments.ClearDataFragment;
import browser.fast.light.fragments.DownloadFragment;
import browser.fast.light.fragments.InputUrlFragment;
import browser.fast.light.fragments.SettingsFragment;
import browser.fast.light.fragments.TabManageFragment;
import browser.fast.light.interfaces.OnFragmentInteractionListener;
import browser.fast.light.models.DownloadFile;
import browser.fast.light.models.DownloadMessage;
import browser.fast.light.models.Shortcut;
import browser.fast.light.models.Tab;
import browser.fast.light.utils.AdBlocker;
import browser.fast.light.utils.AdManager;
import browser.fast.light.utils.UrlUtils;
import browser.fast.light.utils.Utils;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebChromeClient;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportActivity;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

/**
 * Works as the hub between fragments: they call onFragmentInteraction with a Bundle instead of
 * touching each other, and read shared state such as the tab and shortcut lists through the public
 * getters.
 */
public class MainActivity extends SupportActivity implements View.OnClickListener, OnFragmentInteractionListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LitePal has to be initialized before the Tab queries further down in onCreate, and
        // before any shortcut or bookmark storage call.
        LitePal.initialize(this);
        FileDownloader.setup(this);
        setContentView(R.layout.activity_main);
        // This container later hosts an off-screen AgentWeb that is used only to load new shortcut
        // pages so their site icons can be captured.
        hiddenWebView = findViewById(R.id.hidden_webview);
        bookmarkController = new BookmarkController();
        shortcutController = new ShortcutController(this);
        sp = getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE);
        // The stored flag means the four recommended shortcuts are added only on the first launch,
        // so defaults the user deletes do not come back.
        boolean isShortcutAdd = sp.getBoolean(getString(R.string.pref_key_add_recomm_site), false);
        if (!isShortcutAdd) {
            shortcutController.add("Youtube", "https://youtube.com", BitmapFactory.decodeResource(getResources(), R.drawable.youtube));
            shortcutController.add("Facebook", "https://facebook.com", BitmapFactory.decodeResource(getResources(), R.drawable.fb));
            shortcutController.add("Twitter","https://twitter.com", BitmapFactory.decodeResource(getResources(),R.drawable.twitter));
            shortcutController.add("Instagram", "https://instagram.com", BitmapFactory.decodeResource(getResources(),R.drawable.intagram));
            // The editor field is assigned only here, so on later launches it stays null;
            // onFragmentInteraction uses its own local editor instead.
            editor = getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE).edit();
            editor.putBoolean(getString(R.string.pref_key_add_recomm_site), true);
            editor.apply();
        }
        // This list instance is kept in memory and edited in step with storage by addShortcut and
        // deleteShortcut, so getShortcuts and the icon callback all see the same entries.
        shortcuts = shortcutController.queryAllWithAdd();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        mInputUrlFragment = new InputUrlFragment();
        mTabManageFragment = new TabManageFragment();
        mSettingsFragment = new SettingsFragment();
        // The saved index can point past the restored tabs, for example when tabs were removed;
        // getCurrentBrowserFragment then falls back to 0.
        curBrowserIndex = sp.getInt(getString(R.string.pref_key_current_tab), 0);
        mBrowserFragmentList = new ArrayList<>();
        List<Tab> tabList = LitePal.findAll(Tab.class);
        // Each stored Tab becomes a hidden fragment carrying its row id, in the order findAll
        // returns. Only the current tab is shown, by the single commit at the end of onCreate.
        if (tabList != null && tabList.size() > 0) {
            for (int i = 0; i < tabList.size(); i++) {
                Tab curTab = tabList.get(i);
                BrowserFragment fragment = BrowserFragment.newInstance(curTab.getUrl(), curTab.getTitle(), curTab.getId());
                mBrowserFragmentList.add(fragment);
                transaction.add(R.id.main_container, fragment).hide(fragment);
            }
        } else {
            // With no stored tabs, a fresh Tab row is saved and its fragment becomes the only
            // entry, so any stale saved index is reset to 0 on the next lookup.
            BrowserFragment fragment = newBrowserFragment();
            mBrowserFragmentList.add(fragment);
            transaction.add(R.id.main_container, getCurrentBrowserFragment());
        }
        AdBlocker.init(this);
        // One commit adds every tab and then shows only the current one, so the restored tabs
        // never appear on top of each other.
        transaction.show(getCurrentBrowserFragment()).commit();
        // Initializes the Mobile Ads SDK with the app id, then has AdManager prepare interstitials
        // from three ad unit ids.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdManager.getInstance().initInterstitialAds(this, "ca-app-pub-0000000000000000/0000000001", "ca-app-pub-0000000000000000/0000000002", "ca-app-pub-0000000000000000/0000000003");
    }

    private BookmarkHistoryFragment mBookmarkHistoryFragment;
    private DownloadFragment mDownloadFragment;
    private ClearDataFragment mClearDataFragment;
    private InputUrlFragment mInputUrlFragment;
    private TabManageFragment mTabManageFragment;
    private BrowserFragment mBrowserFragment;
    /**
     * Open tabs in display order. curBrowserIndex indexes into this list, and the tab manager's
     * positions map straight onto it.
     */
    private List<BrowserFragment> mBrowserFragmentList;
    private SettingsFragment mSettingsFragment;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private BookmarkController bookmarkController;
    private ShortcutController shortcutController;
    private List<Shortcut> shortcuts;
    /**
     * Index of the visible tab. It is written back to preferences only when the user switches
     * tabs.
     */
    private int curBrowserIndex;
    /**
     * Created on first call to getDownloadListener and then reused for every download task.
     */
    private FileDownloadListener mDownloadListener;
    private CoordinatorLayout hiddenWebView;
    /**
     * Built the first time a shortcut with a real URL is added, and destroyed in onDestroy.
     */
    private AgentWeb hiddenAgentWeb;
    private UnifiedNativeAd nativeAd;

    /**
     * file download listener
     */
    public FileDownloadListener getDownloadListener() {
        // Built once and shared, so every task given this listener updates through the same
        // callbacks. Each callback finds the DownloadFile row by taskid and sets its status: 0
        // pending, 1 connected or running, 2 completed, 3 paused, 4 error.
        if (mDownloadListener == null) {
            mDownloadListener = new FileDownloadListener() {
                @Override
                protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    // The int task id is turned into a string for the where clause. Only the first
                    // matching row is updated, and a task that has no row is ignored.
                    List<DownloadFile> files = LitePal.where("taskid=?", task.getId() + "").find(DownloadFile.class);
                    if (!files.isEmpty()) {
                        DownloadFile df = files.get(0);
                        df.setStatus(0);
                        // A total of zero or less means the size is not known yet, so the stored
                        // size is kept. For example, a total of -1 leaves the previous fileSize in
                        // place.
                        if (totalBytes > 0) {
                            df.setFileSize(totalBytes);
                        }
                        df.setSavedSize(soFarBytes);
                        df.save();
                        Log.i("dl", "pending total=" + totalBytes);
                    }
                }

                @Override
                protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                    List<DownloadFile> files = LitePal.where("taskid=?", task.getId() + "").find(DownloadFile.class);
                    if (!files.isEmpty()) {
                        DownloadFile df = files.get(0);
                        df.setStatus(1);
                        // Connected only changes the status and posts no event, so subscribers
                        // first see the running state on the next progress call.
                        df.save();
                    }
                }

                @Override
                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    Log.i("dl", "soFarBytes=" + soFarBytes + " | taskid=" + task.getId());
                    List<DownloadFile> files = LitePal.where("taskid=?", task.getId() + "").find(DownloadFile.class);
                    if (!files.isEmpty()) {
                        DownloadFile df = files.get(0);
                        df.setSavedSize(soFarBytes);
                        if (totalBytes > 0) {
                            df.setFileSize(totalBytes);
                        }
                        df.setStatus(1);
                        df.save();
                        // Each progress step posts the updated row on the default EventBus, so
                        // subscribers receive the new saved and total sizes.
                        EventBus.getDefault().post(new DownloadMessage(df));
                    }
                    Log.i("dl", "progress files size=" + files.size());
                }

                @Override
                protected void blockComplete(BaseDownloadTask task) {

                }

                @Override
                protected void completed(BaseDownloadTask task) {
                    Log.i("dl", "completed");
                    List<DownloadFile> files = LitePal.where("taskid=?", task.getId() + "").find(DownloadFile.class);
                    if (!files.isEmpty()) {
                        DownloadFile df = files.get(0);
                        df.setStatus(2);
                        // completed gets no byte counts as arguments, so the final sizes are read
                        // from the task's int counters.
                        df.setSavedSize(task.getSmallFileSoFarBytes());
                        df.setFileSize(task.getSmallFileTotalBytes());
                        df.save();
                        EventBus.getDefault().post(new DownloadMessage(df));
                    }
                    Log.i("dl", "completed files size=" + files.size());
                }

                @Override
                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    Log.i("dl", "puased");
                    List<DownloadFile> files = LitePal.where("taskid=?", task.getId() + "").find(DownloadFile.class);
                    if (!files.isEmpty()) {
                        DownloadFile df = files.get(0);
                        // A paused row keeps its last known fileSize; only the status and the
                        // bytes saved so far change.
                        df.setStatus(3);
                        df.setSavedSize(soFarBytes);
                        df.save();
                        EventBus.getDefault().post(new DownloadMessage(df));
                    }
                }

                @Override
                protected void error(BaseDownloadTask task, Throwable e) {
                    Log.i("dl", "error=" + e.getMessage());
                    List<DownloadFile> files = LitePal.where("taskid=?", task.getId() + "").find(DownloadFile.class);
                    if (!files.isEmpty()) {
                        DownloadFile df = files.get(0);
                        // On error only the status changes. The sizes stay as they were at the
                        // last progress call, so a partial download still shows how far it got.
                        df.setStatus(4);
                        df.save();
                        EventBus.getDefault().post(new DownloadMessage(df));
                    }
                }

                @Override
                protected void warn(BaseDownloadTask task) {

                }

                @Override
                protected void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {

                }
            };
        }
        return mDownloadListener;
    }


    @Override
    public void onClick(View view) {
        getSupportFragmentManager().beginTransaction();
        getCurrentBrowserFragment();
        switch (view.getId()) {
        }
    }

    private static int REQUEST_PERMISSION_CODE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * Check and request permission of writing phone storage
     */
    public void checkPermission() {
        // The check only runs on releases newer than Lollipop. A single request asks for both read
        // and write storage, although only the write permission is checked.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_PERMISSION_CODE);
            }
        }
    }

    /**
     * Handling activity result from permission request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if ( requestCode == REQUEST_PERMISSION_CODE ) {
            for ( int i = 0; i < permissions.length; i++ ) {
            }
        }
    }

    /**
     * Delete shortcut from storage and from the shortcut list
     */
    public void deleteShortcut(Shortcut cur) {
        // The row is deleted from storage first, then removed from the in-memory list by equality,
        // so getShortcuts reflects the change without a reload.
        shortcutController.delete(cur);
        shortcuts.remove(cur);
    }

    /**
     * Add shortcut from current site to storage and to the shortcut list
     */
    public void addShortcut(Shortcut cur) {
        // The duplicate check matches the exact URL string, so a URL that is already stored only
        // shows a toast and nothing else changes.
        if (shortcutController.queryByUrl(cur.getUrl()) == null) {
            shortcutController.add(cur);

            // With more than one entry, the new shortcut goes just before the last entry, which
            // keeps that entry at the end. For example, [A, B, C] becomes [A, B, new, C]. With
            // zero or one entry, it goes to the front.
            if (shortcuts.size() > 1) {
                shortcuts.add(shortcuts.size() - 1, cur);
            } else {
                shortcuts.add(0, cur);
            }
            // Only real URLs are loaded in the hidden web view. Its chrome client then receives
            // the page icon and stores it on this shortcut.
            if (UrlUtils.isUrl(cur.getUrl())) {
                // The hidden AgentWeb is built on first use and reused afterwards, with later
                // shortcut URLs loaded into the same view.
                if (hiddenAgentWeb == null) {
                    hiddenAgentWeb = AgentWeb
                            .with(this)
                            .setAgentWebParent(hiddenWebView, -1, new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT))
                            .useDefaultIndicator()
                            .setWebChromeClient(hiddenWebChromeClient)
                            .createAgentWeb()
                            .ready()
                            .go(cur.getUrl());
                } else {
                    hiddenAgentWeb.getUrlLoader().loadUrl(cur.getUrl());
                }
            }

            // Refreshes the home page right away, so the shortcut appears before its icon arrives.
            getCurrentBrowserFragment().updateSite();
        } else {
            Toast.makeText(this, getString(R.string.shortcut_added), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Receives favicons from the hidden web view and stores them on the most recently added
     * shortcut.
     */
    private WebChromeClient hiddenWebChromeClient = new WebChromeClient() {
        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            if(icon != null){
                // Relies on where addShortcut inserts: the newest shortcut sits second from the
                // end. For example, in [A, B, new, C] the size 4 gives index 2, and in [new, C]
                // the size 2 gives index 0.
                int curIdx = shortcuts.size() - 2;
                Shortcut cur = shortcuts.get(curIdx);
                if (cur != null) {
                    // The bitmap is saved as bytes through Utils.Bitmap2Bytes, persisted, and the
                    // current tab's home page is refreshed to show it.
                    cur.setIcon(Utils.Bitmap2Bytes(icon));
                    shortcutController.update(cur);
                    getCurrentBrowserFragment().updateSite();
                }
            }else{
                Log.i("icon", "is null");
            }
            super.onReceivedIcon(view, icon);
        }
    };

    public List<Shortcut> getShortcuts() {
        return shortcuts;
    }

    public int getCurBrowserIndex() {
        return curBrowserIndex;
    }

    public void setCurBrowserIndex(int idx) {
        curBrowserIndex = idx;
    }

    public BrowserFragment getCurrentBrowserFragment() {
        // An index past the end is reset to 0 and stored in the field. For example, index 3 with
        // two tabs becomes 0.
        if (curBrowserIndex >= mBrowserFragmentList.size()) {
            curBrowserIndex = 0;
        }
        return mBrowserFragmentList.get(curBrowserIndex);
    }

    public List<BrowserFragment> getBrowserFragmentList() {
        return mBrowserFragmentList;
    }


    /**
     * The blank Tab row is saved first so it gets a database id. The fragment receives that id and
     * starts with an empty url and title.
     */
    private BrowserFragment newBrowserFragment() {
        Tab tab = new Tab();
        tab.setTitle(getString(R.string.new_tab));
        tab.setUrl("");
        tab.save();
        return BrowserFragment.newInstance("", "", tab.getId());
    }

    /**
     * Handle actions requested by fragments
     */
    @Override
    public void onFragmentInteraction(Bundle data) {
        // One transaction and one editor are opened for every action; only the branches that need
        // them commit the transaction or apply the editor.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE).edit();
        // from is read only by go_url, while action picks the branch. A Bundle without an action
        // makes the String switch throw on null.
        String from = data.getString("from");
        String curAction = data.getString("action");

        switch (curAction) {
            case "go_home":
                getSupportFragmentManager().popBackStack();
                break;
            case "show_bookmark":
                // A new BookmarkHistoryFragment is created for each open, and close_bookmark
                // removes the one most recently stored in the field.
                mBookmarkHistoryFragment = BookmarkHistoryFragment.newInstance();
                transaction.add(R.id.main_container, mBookmarkHistoryFragment, "history_bookmark").commit();
                break;
            case "show_settings_fragment":
                // The same SettingsFragment instance is reused: it is shown if still attached, or
                // added again after close_settings_fragment has removed it.
                if (mSettingsFragment.isAdded()) {
                    transaction.show(mSettingsFragment).commit();
                } else {
                    transaction.add(R.id.main_container, mSettingsFragment, "settings_fragment").commit();
                }
                break;
            case "show_download_fragment":
                // Created lazily. close_download_fragment sets it back to null, so the next open
                // builds a fresh fragment.
                if (mDownloadFragment == null) {
                    mDownloadFragment = DownloadFragment.newInstance();
                }
                if (mDownloadFragment.isAdded()) {
                    transaction.show(mDownloadFragment).commit();
                } else {
                    transaction.add(R.id.main_container, mDownloadFragment, "download_fragment").commit();
                }
                break;
            case "show_clear_data_fragment":
                // Null means the panel is not on screen, so it is created and added. Otherwise the
                // existing instance is shown, and closing it sets the field back to null.
                if (mClearDataFragment == null) {
                    mClearDataFragment = ClearDataFragment.newInstance();
                    transaction.add(R.id.main_container, mClearDataFragment, "clear_data_fragment").commit();
                } else {
                    transaction.show(mClearDataFragment).commit();
                }
                break;
            case "add_bookmark":
                BrowserFragment mBrowserFragment = getCurrentBrowserFragment();
                // Empty pages and about:blank are skipped silently; a URL that already has a
                // bookmark only shows a toast.
                if (!TextUtils.isEmpty(mBrowserFragment.getUrl()) && !mBrowserFragment.getUrl().equals("about:blank")) {
                    if (bookmarkController.queryByUrl(mBrowserFragment.getUrl()) != null) {
                        Toast.makeText(this, getString(R.string.bookmark_existed), Toast.LENGTH_SHORT).show();
                    } else {
                        bookmarkController.add(mBrowserFragment.getPageTitle(), mBrowserFragment.getUrl());
                        Toast.makeText(this, getString(R.string.add_bookmark_success), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case "input_url":
                mBrowserFragment = getCurrentBrowserFragment();
                // The current tab is hidden while the URL input fills the container. The input is
                // prefilled with that tab's URL.
                transaction.hide(mBrowserFragment);
                mInputUrlFragment = InputUrlFragment.newInstance(mBrowserFragment.getUrl(), "");
                if (mInputUrlFragment.isAdded()) {
                    transaction.show(mInputUrlFragment);
                } else {
                    transaction.add(R.id.main_container, mInputUrlFragment);
                }
                transaction.commit();
                break;
            case "close_bookmark":
                String tobeOpenUrl = data.getString("url");
                // Navigation happens only when the bookmark list returned a URL; the list fragment
                // is removed either way.
                if (!TextUtils.isEmpty(tobeOpenUrl)) {
                    BrowserFragment browserFragment = getCurrentBrowserFragment();
                    browserFragment.goUrl(data.getString("url"), false);
                }
                transaction.remove(mBookmarkHistoryFragment).commit();
                break;
            case "go_url":
                BrowserFragment currentBrowserFragment = getCurrentBrowserFragment();
                // Only an address typed into the URL fragment counts as typed input; other
                // sources pass false.
                boolean fromInput = from.equals("input_url_fragment");
                // The typed-input flag is passed to goUrl together with the URL.
                currentBrowserFragment.goUrl(data.getString("url"), fromInput);
                // Shows the tab if it is already attached; otherwise adds it to the container.
                // Either way, the input fragment is removed in the same commit.
                if (currentBrowserFragment.isAdded()) {
                    transaction.remove(mInputUrlFragment).show(currentBrowserFragment).commit();
                } else {
                    transaction.remove(mInputUrlFragment).add(R.id.main_container, currentBrowserFragment).commit();
                }
                break;
            case "close_input_url":
                currentBrowserFragment = getCurrentBrowserFragment();
                transaction.remove(mInputUrlFragment).show(currentBrowserFragment).commit();
                break;
            case "close_download_fragment":
                // Removed rather than hidden, and the field is cleared to match the null check
                // used on open.
                transaction.remove(mDownloadFragment).commit();
                mDownloadFragment = null;
                break;
            case "close_clear_data_fragment":
                transaction.remove(mClearDataFragment).commit();
                mClearDataFragment = null;
                break;
            case "close_settings_fragment":
                // Only the settings fragment is removed; the field is kept and reused on the next
                // open.
                transaction.remove(mSettingsFragment).commit();
                break;
            case "switch_night_mode":
                // The stored flag is read before it is flipped, so !isNightMode is the new mode
                // applied to every tab.
                boolean isNightMode = sp.getBoolean(getString(R.string.pref_key_night_mode), false);
                editor.putBoolean(getString(R.string.pref_key_night_mode), !isNightMode);
                editor.apply();
                // Every open tab is switched into or out of night mode and its UI redrawn, so all
                // tabs match the newly stored flag.
                if (!isNightMode) {
                    for (BrowserFragment fragment : mBrowserFragmentList) {
                        fragment.openNightMode();
                        fragment.refreshUI();
                    }
                } else {
                    for (BrowserFragment fragment : mBrowserFragmentList) {
                        fragment.closeNightMode();
                        fragment.refreshUI();
                    }
                }

                break;
            case "switch_incognito_mode":
                // Same read-then-flip pattern as night mode; each tab redraws its tab background
                // to match the new incognito flag.
                boolean isIncognitoMode = sp.getBoolean(getString(R.string.pref_key_incognito_mode), false);
                editor.putBoolean(getString(R.string.pref_key_incognito_mode), !isIncognitoMode);
                editor.apply();
                for (BrowserFragment fragment : mBrowserFragmentList) {
                    fragment.updateTabBg();
                }
                break;
            case "upgrade_browser_setting":
                // Applies the stored no-picture preference to every tab that has an AgentWeb; tabs
                // without one are skipped.
                for (BrowserFragment fragment : mBrowserFragmentList) {
                    if (fragment != null && fragment.getAgentWeb() != null) {
                        fragment.getAgentWeb().getAgentWebSettings().getWebSettings()
                                .setBlockNetworkImage(sp.getBoolean(getString(R.string.pref_key_no_picture), false));
                    }
                }
                break;
            case "close_tab_manage_fragment":
                // Hiding rather than removing keeps the tab manager attached, so
                // show_tab_manage_fragment can show it again.
                transaction.hide(mTabManageFragment).show(getCurrentBrowserFragment()).commit();
                break;
            case "pop_bottom_menu":
                // commitAllowingStateLoss lets the bottom menu open even after the state is saved,
                // but that add is not kept if the activity is later recreated.
                transaction.add(new BottomDialogFragment(), "dialog").commitAllowingStateLoss();
                break;
            case "clear_browser_fragment":
                // Removes every tab and deletes all stored Tab rows, then creates one fresh tab.
                // Its index is size 1 minus 1, which is 0.
                clearBrowserFragment();
                mBrowserFragmentList.add(newBrowserFragment());
                curBrowserIndex = mBrowserFragmentList.size() - 1;
                transaction.hide(mTabManageFragment).add(R.id.main_container, getCurrentBrowserFragment()).commit();
                break;
            case "add_browser_fragment":
                // Every tab is hidden before the new one is added, so only the new tab is visible.
                // It becomes current; for example, with three tabs the index becomes 3.
                transaction.hide(mTabManageFragment);
                for (BrowserFragment fragment : mBrowserFragmentList) {
                    transaction.hide(fragment);
                }
                BrowserFragment fragment = newBrowserFragment();
                mBrowserFragmentList.add(fragment);
                curBrowserIndex = mBrowserFragmentList.size() - 1;
                transaction.add(R.id.main_container, fragment).commit();
                break;
            case "change_show_browser_fragment":
                // An out-of-range position is clamped into the list: 5 with three tabs shows index
                // 2, and -1 shows index 0. The old tab is hidden before curBrowserIndex changes,
                // and the new index is saved for the next launch.
                int showTabPos = data.getInt("tab_position", 0);
                showTabPos = showTabPos < 0 ? 0 : showTabPos;
                showTabPos = showTabPos >= mBrowserFragmentList.size() ? mBrowserFragmentList.size() - 1 : showTabPos;
                transaction.hide(mTabManageFragment).hide(getCurrentBrowserFragment()).show(mBrowserFragmentList.get(showTabPos)).commit();
                curBrowserIndex = showTabPos;
                editor.putInt(getString(R.string.pref_key_current_tab), showTabPos);
                editor.apply();
                break;
            case "show_tab_manage_fragment":
                // Added once with a tag and afterwards only shown or hidden. This commit also
                // allows state loss.
                if (mTabManageFragment.isAdded()) {
                    transaction.hide(getCurrentBrowserFragment()).show(mTabManageFragment).commitAllowingStateLoss();
                } else {
                    transaction.hide(getCurrentBrowserFragment()).add(R.id.main_container, mTabManageFragment, "TAB_MANAGE_FRAGMENT").commitAllowingStateLoss();
                }
                break;
            case "exit_app":
                finish();
                break;
        }
    }

    /**
     * Clear all current browser fragment
     */
    private void clearBrowserFragment() {
        // Removes every tab fragment in one transaction, empties the list and deletes every Tab
        // row. The caller must add a tab before calling getCurrentBrowserFragment, which cannot
        // index an empty list.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (BrowserFragment fragment : mBrowserFragmentList) {
            transaction.remove(fragment);
        }
        transaction.commit();
        mBrowserFragmentList.clear();
        curBrowserIndex = 0;
        LitePal.deleteAll(Tab.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng session tracking needs onResume and onPause to be called as a pair for each
        // activity.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public interface OnActivityInteractionListener {
        public void onActivityInteraction(Bundle params);
    }

    @Override
    protected void onDestroy() {
        // Releases the native ad and the hidden web view before super.onDestroy, so neither
        // outlives the activity.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        if (hiddenAgentWeb != null) {
            hiddenAgentWeb.getWebLifeCycle().onDestroy();
        }
        super.onDestroy();
    }
}
