/*
 * A single browser tab. It shows either a home grid of shortcut sites or a web view hosted by
 * AgentWeb, and that web view is built the first time goUrl runs. The view client and chrome
 * client keep shared state in step as pages load: mUrl, mUrlBak, pageTitle, the pageError and
 * pageSuccess flags, the browsing and input history, and the saved Tab row when tabId is positive.
 * Night mode works by injecting a base64 stylesheet script built in onViewCreated. Downloads go
 * through a confirm dialog, then downloadFile, which starts a FileDownloader task and saves a
 * DownloadFile record. onAttach must run before onCreate because onCreate reads mCtx, and
 * onViewCreated must run before goUrl because goUrl touches its views.
 */
package browser.fast.light.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import browser.fast.light.MainActivity;
import browser.fast.light.R;
import browser.fast.light.ScanActivity;
import browser.fast.light.adapters.SearchEnginesAdapter;
import browser.fast.light.adapters.ShortcutAdapter;
import browser.fast.light.controllers.HistoryController;
import browser.fast.light.controllers.InputHistoryController;
import browser.fast.light.controllers.ShortcutController;
import browser.fast.light.interfaces.OnFragmentInteractionListener;
import browser.fast.light.models.DownloadFile;
import browser.fast.light.models.DownloadMessage;
import browser.fast.light.models.History;
import browser.fast.light.models.InputHistory;
import browser.fast.light.models.SearchEngineItem;
import browser.fast.light.models.Shortcut;
import browser.fast.light.models.Tab;
import browser.fast.light.settings.WebSettings;
import browser.fast.light.utils.AdBlocker;
import browser.fast.light.utils.AdManager;
import browser.fast.light.utils.DensityUtils;
import browser.fast.light.utils.UrlUtils;

import com.google.android.material.appbar.AppBarLayout;
import com.just.agentweb.AbsAgentWebUIController;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.AgentWebUIControllerImplBase;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.NestedScrollAgentWebView;
import com.just.agentweb.PermissionInterceptor;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.liulishuo.filedownloader.FileDownloader;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.yokeyword.fragmentation.SupportFragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

/**
 * The host context must implement OnFragmentInteractionListener, and several methods also cast it
 * to MainActivity for shortcuts, the tab list and the download listener. Requests to the activity
 * are Bundles with "from" set to "browser_fragment" and an "action" key.
 */
public class BrowserFragment extends SupportFragment {
    // the fragment initialization parameters
    private static final String ARG_URL = "param1";
    private static final String ARG_TITLE = "param2";
    /**
     * A positive tab id ties this fragment to a saved Tab row that navigation and title callbacks
     * update. Zero or less means no row is written.
     */
    private static final String ARG_TAB_ID = "tabId";

    /**
     * Passed to startActivityForResult for ScanActivity and matched again in onActivityResult.
     */
    public static final int REQUEST_CODE_SCAN = 1;
    public final static int REQUEST_CODE_PHOTO = 2;

    /**
     * mUrl is the address last loaded or reported by the web view, and getUrl hides null and
     * about:blank values. mUrlBak is copied from mUrl whenever goUrl or an http(s) link sets it.
     */
    private String mUrl, pageTitle, mUrlBak;
    /**
     * Starts as the home drawable and is replaced by a page snapshot in getThumbnail.
     */
    private Bitmap mThumbnail;

    private OnFragmentInteractionListener mListener;

    /**
     * fromInput is set by goUrl and read once in onReceivedTitle, which records an input-history
     * entry and then clears it.
     */
    private boolean firstOpen = true, fromInput = false;

    /**
     * Every request gets a log line and then false, so this interceptor never takes a request for
     * itself.
     */
    protected PermissionInterceptor mPermissionInterceptor = new PermissionInterceptor() {
        @Override
        public boolean intercept(String url, String[] permissions, String action) {
            Log.i("Test", "mUrl:" + url + "  permission:" + permissions.toString() + " action:" + action);
            return false;
        }
    };

    /**
     * Stays null until the first goUrl builds it, and onDetach sets it back to null. Methods that
     * can run before a page loads check it first.
     */
    private AgentWeb mAgentWeb;
    private FrameLayout flTabLayout, flAdPlaceHolder;
    private RelativeLayout homeLayout, rlBtBack, rlBtForward, rlBtHome, rlQrcode;
    private CoordinatorLayout mWebLayout;
    private AppBarLayout appBarLayout;
    private LinearLayout bottomBarLayout, browserTopBarLayout, homeTopBarLayout;
    private Context mCtx;
    private ImageView mRefresh, btnBtList, imgBtTabs, imgSearchIcon, imgSearchIcon2, imgBack, imgForward;
    private TextView mInputHint, txtTabNum, mPageTitle;
    private PopupWindow mPopupWindow, mSearchPopupWindow;
    private HistoryController historyController;
    private InputHistoryController inputHistoryController;
    private History history;
    /**
     * The last ACTION_DOWN touch on the web view, used to place the image long-press popup near
     * the finger.
     */
    private MotionEvent mEvent;
    /**
     * css holds the raw night stylesheet as base64. nightModeCode is a javascript: URL that adds
     * that stylesheet to the page.
     */
    private String css, nightModeCode;
    private SharedPreferences sp;
    private ShortcutAdapter shortcutAdapter;
    private GridView sitesGrid;
    private ShortcutController shortcutController;
    private List<Shortcut> shortcuts;
    /**
     * pageError is set by either error callback and read in onPageFinished, which skips history
     * for a failed load, sets pageSuccess only when no error came, and then clears pageError for
     * the next load.
     */
    private boolean pageSuccess = false, pageError = false;
    private long tabId;

    public long getTabId() {
        return tabId;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public AgentWeb getAgentWeb() {
        return mAgentWeb;
    }

    public BrowserFragment() {
        // Required empty public constructor
    }

    /**
     * Callers get an empty string rather than null or about:blank, so an unloaded tab and the home
     * page look the same to them.
     */
    public String getUrl() {
        if (mUrl == null || mUrl.equals("about:blank")) {
            return "";
        }
        return mUrl;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param url   The address the tab opens.
     * @param title The page title.
     * @return A new instance of fragment BrowserFragment.
     */
    public static BrowserFragment newInstance(String url, String title, long tabId) {
        // Packs the three values into the arguments Bundle so they can be read back in onCreate,
        // including after the system recreates the fragment.
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_TITLE, title);
        args.putLong(ARG_TAB_ID, tabId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onAttach has already run and set mCtx, which is why the preferences can be opened here.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUrl = getArguments().getString(ARG_URL);
            mUrlBak = mUrl;
            pageTitle = getArguments().getString(ARG_TITLE);
            tabId = getArguments().getLong(ARG_TAB_ID);
        }
        // The title always starts as the new-tab string. It changes only when a page reports its
        // title through onReceivedTitle.
        pageTitle = getResources().getString(R.string.new_tab);
        // One preference file supplies night mode, incognito mode, ad blocking and the chosen
        // search engine. Each is read at the moment it is needed, so changes made elsewhere take
        // effect on the next check.
        sp = mCtx.getSharedPreferences(this.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_browser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imgBack = view.findViewById(R.id.img_bt_back);
        imgForward = view.findViewById(R.id.img_bt_forward);
        historyController = new HistoryController();
        inputHistoryController = new InputHistoryController();
        shortcutController = new ShortcutController(mCtx);
        homeTopBarLayout = view.findViewById(R.id.home_top_bar_layout);
        browserTopBarLayout = view.findViewById(R.id.browser_top_bar_layout);
        sitesGrid = view.findViewById(R.id.sites_grid);
        rlQrcode = view.findViewById(R.id.qrcode_scan);
        imgSearchIcon = view.findViewById(R.id.search_icon);
        imgSearchIcon2 = view.findViewById(R.id.search_icon2);
        rlQrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera permission is requested at run time, and ScanActivity is started only
                // when it is granted. The scan result comes back to onActivityResult under
                // REQUEST_CODE_SCAN. A denial does nothing.
                AndPermission.with(mCtx)
                        .runtime()
                        .permission("android.permission.CAMERA")
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                Intent intent = new Intent(mCtx, ScanActivity.class);
                                startActivityForResult(intent, REQUEST_CODE_SCAN);
                            }
                        })
                        .onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {

                            }
                        })
                        .start();
            }
        });
        // The adapter is given the activity's own list, so notifyDataSetChanged redraws whatever
        // the activity currently holds in it.
        shortcuts = ((MainActivity) mCtx).getShortcuts();
        shortcutAdapter = new ShortcutAdapter(mCtx, shortcuts);
        sitesGrid.setAdapter(shortcutAdapter);
        sitesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap counts only while the cell's delete badge is hidden, so taps in delete
                // mode do not navigate. The add cell opens ShortcutFragment, and a cell with an
                // empty URL is ignored.
                if (parent.getChildAt(position) != null && parent.getChildAt(position).findViewById(R.id.delete_site).getVisibility() == View.GONE) {
                    if (shortcuts.get(position).getAddBtn()) {
                        new ShortcutFragment().show(getFragmentManager(), "lose");
                    } else if (!shortcuts.get(position).getUrl().equals("")) {
                        goUrl(shortcuts.get(position).getUrl(), false);
                    }
                }
            }
        });
        shortcutAdapter.setOnItemDeleteClickListener(new ShortcutAdapter.onItemDeleteListener() {
            @Override
            public void onDeleteClick(int i) {
                // Removal is left to the activity, which owns the list. The grid is then redrawn
                // from that shared list.
                Shortcut shortcutObj = shortcuts.get(i);
                if (shortcutObj != null) {
                    ((MainActivity) mCtx).deleteShortcut(shortcutObj);
                    shortcutAdapter.notifyDataSetChanged();
                }
            }
        });
        sitesGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no item click follows it.
                Log.i("Long click", "ok");
                // Only the shown cells have views; the child index counts from the first shown.
                for (int n = parent.getFirstVisiblePosition(); n < shortcuts.size() - 1 && n <= parent.getLastVisiblePosition(); n++) {
                    parent.getChildAt(n - parent.getFirstVisiblePosition()).findViewById(R.id.delete_site).setVisibility(View.VISIBLE);
                }
                parent.setClickable(false);
                return true;
            }
        });
        pageTitle = mCtx.getString(R.string.new_tab);
        mWebLayout = view.findViewById(R.id.web_layout);
        appBarLayout = view.findViewById(R.id.appbar);
        mPageTitle = view.findViewById(R.id.txt_page_title);
        // Sends the current URL along with the input request so the activity can start from it.
        // The hint field below sends the same request without a URL.
        mPageTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putString("from", "browser_fragment");
                args.putString("action", "input_url");
                args.putString("url", mUrl);
                mListener.onFragmentInteraction(args);
            }
        });
        // The home drawable is the thumbnail until a page has loaded.
        mThumbnail = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.home);
        mRefresh = view.findViewById(R.id.browser_refresh);
        mRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAgentWeb != null) {
                    mAgentWeb.getWebCreator().getWebView().reload();
                }
            }
        });
        homeLayout = view.findViewById(R.id.home_layout);
        homeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the empty home area passes true to the adapter's setShowDelete and
                // redraws the grid.
                shortcutAdapter.setShowDelete(true);
                shortcutAdapter.notifyDataSetChanged();
            }
        });
        mInputHint = view.findViewById(R.id.input_hint);
        mInputHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Debug", "i need send msg to activity");
                Bundle args = new Bundle();
                args.putString("from", "browser_fragment");
                args.putString("action", "input_url");
                mListener.onFragmentInteraction(args);
            }
        });
        txtTabNum = view.findViewById(R.id.txt_bt_tab_num);
        updateTabNum();
        btnBtList = view.findViewById(R.id.img_bt_list);
        btnBtList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bottom-menu request is sent from the ad callback rather than straight from
                // the click, so it goes out only once AdManager calls back.
                AdManager.getInstance().showInterstitialAd(false, completed -> {
                    Bundle args = new Bundle();
                    args.putString("from", "browser_fragment");
                    args.putString("action", "pop_bottom_menu");
                    mListener.onFragmentInteraction(args);
                });
            }
        });
        imgBtTabs = view.findViewById(R.id.img_bt_tabs);
        // The tab button shows an incognito icon when that preference is on. updateTabBg repeats
        // the same check when the mode changes later.
        if (sp.getBoolean(getString(R.string.pref_key_incognito_mode), false)) {
            imgBtTabs.setImageResource(R.drawable.bt_incognito_tabs);
        } else {
            imgBtTabs.setImageResource(R.drawable.bt_tabs);
        }
        flTabLayout = view.findViewById(R.id.fl_bt_tabs);
        flTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdManager.getInstance().showInterstitialAd(false, completed -> {
                    Bundle args = new Bundle();
                    args.putString("from", "browser_fragment");
                    args.putString("action", "show_tab_manage_fragment");
                    mListener.onFragmentInteraction(args);
                });
            }
        });
        rlBtBack = view.findViewById(R.id.rl_bt_back);
        rlBtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        rlBtForward = view.findViewById(R.id.rl_bt_forward);
        rlBtForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing before a page has loaded or when there is no forward history. After
                // a step it refreshes the arrow icons.
                if (mAgentWeb != null) {
                    if (mAgentWeb.getWebCreator().getWebView().canGoForward()) {
                        mAgentWeb.getWebCreator().getWebView().goForward();
                        refreshBackForward();
                    }
                }
            }
        });
        rlBtHome = view.findViewById(R.id.rl_bt_home);
        rlBtHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goHome();
            }
        });
        bottomBarLayout = view.findViewById(R.id.bottom_bar);
        // Reads the whole raw night stylesheet into one buffer, sized by available(), and closes
        // the stream in finally whether or not the read worked.
        InputStream cssStream = mCtx.getResources().openRawResource(R.raw.night);
        byte[] buffer = new byte[0];
        try {
            buffer = new byte[cssStream.available()];
            cssStream.read(buffer);
        } catch (IOException e) {
            Log.e("io exception", e.getMessage());
        } finally {
            try {
                cssStream.close();
            } catch (IOException e) {
                Log.e("io exception", e.getMessage());
            }
        }
        // NO_WRAP keeps the base64 text on one line so it can sit inside the single-quoted
        // JavaScript string. window.atob decodes it back to CSS in the page.
        css = Base64.encodeToString(buffer, Base64.NO_WRAP);
        // The script returns early if a style element with id __night already exists. That check
        // lets it be injected on page start, on progress and on finish without stacking copies,
        // and closeNightMode removes the element by the same id.
        nightModeCode = "javascript:(function() {" +
                "if(document.getElementById('__night') != null ){" +
                "return false;" +
                "} " +
                "var parent = document.getElementsByTagName('head').item(0);" +
                "var style = document.createElement('style');" +
                "style.id='__night';" +
                "style.type = 'text/css';" +
                "style.innerHTML = window.atob('" + css + "');" +
                "parent.appendChild(style)" +
                "})();";
        // On a first creation mAgentWeb is still null here, so only the bar and home backgrounds
        // change. Pages get the style later through the client callbacks.
        if (sp.getBoolean(getString(R.string.pref_key_night_mode), false)) {
            openNightMode();
        } else {
            closeNightMode();
        }
        // Only a real starting address is loaded. An empty or about:blank argument leaves the home
        // grid showing.
        if (!TextUtils.isEmpty(mUrl) && !mUrl.equals("about:blank")) {
            goUrl(mUrl, false);
        }
        imgSearchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is placed 15 dp from the left and 70 dp from the top, converted to
                // pixels for this screen.
                showSearchEnginesPopupWindow(DensityUtils.dip2px(mCtx, 15), DensityUtils.dip2px(mCtx, 70));
            }
        });
        imgSearchIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchEnginesPopupWindow(DensityUtils.dip2px(mCtx, 15), DensityUtils.dip2px(mCtx, 70));
            }
        });
        setSearchIcon();
    }

    /**
     * The preference holds the display title chosen in the search-engine popup, defaulting to
     * "google". Lowercasing turns it into a drawable name: "DuckDuckGo" becomes "duckduckgo",
     * which resolves to R.drawable.duckduckgo. getIdentifier returns 0 when no drawable matches.
     */
    private void setSearchIcon() {
        String searchEngine = sp.getString(getString(R.string.pref_key_search_engine), "google");
        int icon = mCtx.getResources().getIdentifier(searchEngine.toLowerCase(), "drawable", mCtx.getPackageName());
        imgSearchIcon.setImageResource(icon);
        imgSearchIcon2.setImageResource(icon);
    }

    /**
     * Redraws the shortcut grid from the shared list after the activity has changed it. updateSite
     * does the same.
     */
    public void refreshUI() {
        shortcutAdapter.notifyDataSetChanged();
    }

    /**
     * KitKat and later run the removal script through evaluateJavascript, and older versions load
     * the same script as a javascript: URL. Either way the __night element added by nightModeCode
     * is removed, and the bars return to their day colors.
     */
    public void closeNightMode() {
        if (mAgentWeb != null && mAgentWeb.getWebCreator().getWebView() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mAgentWeb.getWebCreator().getWebView().evaluateJavascript(
                        "var __night = document.getElementById('__night'); __night && __night.remove();", null
                );
            } else {
                mAgentWeb.getWebCreator().getWebView().loadUrl("javascript:(function(){" + "var __night = document.getElementById('__night'); __night && __night.remove();})();");
            }
        }
        bottomBarLayout.setBackgroundResource(R.drawable.shape_bottom_bar);
        homeLayout.setBackgroundResource(R.color.main_bg);
        homeTopBarLayout.setBackgroundResource(R.color.common_top_bar_bg);
        browserTopBarLayout.setBackgroundResource(R.color.common_top_bar_bg);
    }

    /**
     * Loading nightModeCode injects the stylesheet into the current page. Later pages get it from
     * onPageStarted, onProgressChanged and onPageFinished.
     */
    public void openNightMode() {
        if (mAgentWeb != null && mAgentWeb.getWebCreator().getWebView() != null) {
            mAgentWeb.getWebCreator().getWebView().loadUrl(nightModeCode);
        }
        bottomBarLayout.setBackgroundResource(R.drawable.shape_bottom_bar_night);
        homeLayout.setBackgroundResource(R.color.main_bg_night);
        homeTopBarLayout.setBackgroundResource(R.color.common_top_bar_bg_night);
        browserTopBarLayout.setBackgroundResource(R.color.common_top_bar_bg_night);
    }

    public void updateSite() {
        shortcutAdapter.notifyDataSetChanged();
    }

    /**
     * The count is the size of the activity's fragment list. It is skipped when detached, because
     * mCtx is then null.
     */
    public void updateTabNum() {
        if (mCtx != null) {
            txtTabNum.setText("" + ((MainActivity) mCtx).getBrowserFragmentList().size());
        }
    }

    /**
     * Called when incognito mode is toggled elsewhere so this tab's button matches the stored
     * preference.
     */
    public void updateTabBg() {
        if (sp.getBoolean(getString(R.string.pref_key_incognito_mode), false)) {
            imgBtTabs.setImageResource(R.drawable.bt_incognito_tabs);
        } else {
            imgBtTabs.setImageResource(R.drawable.bt_tabs);
        }
    }

    public String getPageTitle() {
        return pageTitle;
    }

    /**
     * Returns the home drawable for an empty or about:blank URL. Otherwise it snapshots the web
     * view's drawing cache and scales it unfiltered to 400 by 600 pixels, falling back to white_bg
     * when no cache bitmap is produced. The cache is switched off again afterwards.
     */
    public Bitmap getThumbnail() {
        if (mCtx != null) {
            mThumbnail = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.home);
        }
        if (!TextUtils.isEmpty(mUrl) && !mUrl.equals("about:blank")) {
            mAgentWeb.getWebCreator().getWebView().setDrawingCacheEnabled(true);
            mAgentWeb.getWebCreator().getWebView().buildDrawingCache();
            Bitmap cache = mAgentWeb.getWebCreator().getWebView().getDrawingCache();
            if (cache != null) {
                mThumbnail = Bitmap.createScaledBitmap(cache, 400, 600, false);
                cache.recycle();
            } else {
                mThumbnail = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.white_bg);
            }
            mAgentWeb.getWebCreator().getWebView().setDrawingCacheEnabled(false);
        }
        return mThumbnail;
    }

    /**
     * Hooks ad blocking, link routing, history recording and the error flags into the web view. It
     * is created with the fragment and handed to AgentWeb in goUrl.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        // The web view asks from several threads at once.
        private Map<String, Boolean> loadedUrls = new ConcurrentHashMap<>();

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            pageSuccess = false;
            pageError = true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Ad blocking is on unless the preference is set to false. An ad URL gets AdBlocker's
            // empty resource in place of its content, and every other URL falls through to the
            // default handling.
            if (sp.getBoolean(getString(R.string.pref_key_ad_block), true)) {
                boolean ad;
                if (!loadedUrls.containsKey(url)) {
                    ad = AdBlocker.isAd(url);
                    loadedUrls.put(url, ad);
                } else {
                    ad = loadedUrls.get(url);
                }
                return ad ?
                        AdBlocker.createEmptyResource() :
                        super.shouldInterceptRequest(view, url);
            } else {
                return super.shouldInterceptRequest(view, url);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (sp.getBoolean(getString(R.string.pref_key_ad_block), true)) {
                boolean ad;
                if (!loadedUrls.containsKey(url)) {
                    ad = AdBlocker.isAd(url);
                    loadedUrls.put(url, ad);
                } else {
                    ad = loadedUrls.get(url);
                }
                return ad ?
                        AdBlocker.createEmptyResource() :
                        super.shouldInterceptRequest(view, request);
            } else {
                return super.shouldInterceptRequest(view, request);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            mUrl = url;
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (url.startsWith("http://") || url.startsWith("https://")) {
                mUrl = url;
                mUrlBak = mUrl;
                if (tabId > 0) {
                    Tab tab = LitePal.find(Tab.class, tabId);
                    if (tab != null) {
                        tab.setUrl(mUrl);
                        tab.save();
                    }
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
            Intent intent;
            try {
                // A link that cannot be parsed as an intent returns false, leaving the web view to
                // try to load it.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException ex) {
                return false;
            }
            // A page may only open apps that take browsable links, never a named component.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            try {
                // A link no installed app handles is dropped quietly.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no app handles this link, ignore it
            }
            // True tells the web view not to load the non-http link itself.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (sp.getBoolean(getString(R.string.pref_key_night_mode), false)) {
                mAgentWeb.getWebCreator().getWebView().loadUrl(nightModeCode);
            }
            refreshBackForward();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (sp.getBoolean(getString(R.string.pref_key_night_mode), false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mAgentWeb.getWebCreator().getWebView().loadUrl(nightModeCode);
                }
            }
            super.onPageFinished(view, url);
            Log.d("br2", "on page finished");
            mUrl = url;
            if (!mUrl.equals("") && !mUrl.equals("about:blank") && !pageError && !sp.getBoolean(getString(R.string.pref_key_incognito_mode), false)) {
                if (history != null && history.getUrl().equals(mUrl)) {
                    history.setTitle(pageTitle);
                    historyController.update(history);
                } else {
                    history = new History();
                    history.setTitle(pageTitle);
                    history.setUrl(mUrl);
                    historyController.add(history);
                }
            }
            if (!pageError) {
                pageSuccess = true;
            }
            pageError = false;
            refreshBackForward();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        public void onMainFrameError(AbsAgentWebUIController absAgentWebUIController, WebView webView, int errorCode, String description, String failingUrl) {
            Log.i("Debug3", "AgentWebFragment onMainFrameError == " + failingUrl);
        }
    };

    /**
     * Keeps the title bar, the Tab row and the input history in step with page titles, and
     * reapplies night mode while a page loads.
     */
    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The check runs on every progress step, and nightModeCode's __night check keeps the
            // repeats harmless.
            if (sp.getBoolean("night_mode", false)) {
                mAgentWeb.getWebCreator().getWebView().loadUrl(nightModeCode);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (mPageTitle != null) {
                mPageTitle.setText(title);
            }
            pageTitle = title;
            if (tabId > 0) {
                Tab tab = LitePal.find(Tab.class, tabId);
                if (tab != null) {
                    tab.setTitle(title);
                    tab.setUrl(view.getUrl());
                    tab.save();
                }
            }
            if (!TextUtils.isEmpty(title) && !title.equals(getString(R.string.new_tab))) {
                if (!sp.getBoolean(getString(R.string.pref_key_incognito_mode), false)) {
                    try {
                        URL urlObj = new URL(mUrl);
                        String hostStr = urlObj.getHost();
                        String historyUrl;
                        if (hostStr.indexOf("google.com") != -1 || hostStr.indexOf("bing.com") != -1 || hostStr.indexOf("baidu.com") != -1 || hostStr.indexOf("yahoo.com") != -1 || hostStr.indexOf("yandex.ru") != -1 || hostStr.indexOf("duckduckgo") != -1) {
                            historyUrl = mUrl;
                        } else {
                            historyUrl = urlObj.getProtocol() + "://" + urlObj.getHost();
                            if (urlObj.getPort() != -1) {
                                historyUrl += ":" + urlObj.getPort();
                            }
                        }
                        if (fromInput) {
                            // An existing entry for the same reduced URL only gets its title
                            // refreshed, so repeat visits to one site leave a single row.
                            InputHistory inputHistory = inputHistoryController.queryByUrl(historyUrl);
                            if (inputHistory == null) {
                                inputHistory = new InputHistory();
                                inputHistory.setTitle(title);
                                inputHistory.setUrl(historyUrl);
                                inputHistoryController.add(inputHistory);
                            } else {
                                inputHistory.setTitle(title);
                                inputHistoryController.update(inputHistory);
                            }
                            fromInput = false;
                        }
                    } catch (IOException e) {
                        // new URL throws MalformedURLException, a subclass of IOException, for an
                        // unparseable or null mUrl. The flag is still cleared so the next title
                        // does not record this visit.
                        fromInput = false;
                    }
                }
            }
        }

        @Override
        public void onReceivedIcon(WebView webView, Bitmap bitmap) {
            if (bitmap == null) {
                Log.i("icon", "is null");
            }
            super.onReceivedIcon(webView, bitmap);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == REQUEST_CODE_SCAN) {
                String result = data.getStringExtra("SCAN_RESULT");
                if (UrlUtils.isUrl(result)) {
                    goUrl(result, false);
                } else {
                    goUrl("https://www.google.com/m/products?q=" + Uri.encode(result), false);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
            mCtx = context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mCtx = null;
        mAgentWeb = null;
    }

    @Override
    public void onDestroyView() {
        if (mAgentWeb != null) {
            mAgentWeb.getWebLifeCycle().onDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        if (mAgentWeb != null) {
            mAgentWeb.getWebLifeCycle().onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Pausing the web view stops its timers and media while the tab is not in front.
        if (mAgentWeb != null) {
            mAgentWeb.getWebCreator().getWebView().onPause();
        }
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            if (mAgentWeb != null) {
                mAgentWeb.getWebCreator().getWebView().onPause();
            }
        } else {
            updateTabNum();
            if (mAgentWeb != null) {
                mAgentWeb.getWebCreator().getWebView().onResume();
            }
            setSearchIcon();
        }
    }

    /**
     * Main-frame errors set the same flags as onReceivedError, so the following onPageFinished
     * writes no history for the failed page.
     */
    public AgentWebUIControllerImplBase getAgentWebUIController() {
        return new AgentWebUIControllerImplBase() {
            @Override
            public void onMainFrameError(WebView webView, int errorCode, String description, String failingUrl) {
                Log.i("abc", description);
                pageSuccess = false;
                pageError = true;
            }
        };
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Switches to the browser view and records the URL before loading. The first call builds the
     * AgentWeb instance with both clients, the error page and the download, long-press and touch
     * listeners. Later calls reuse it and only load the new URL, so those listeners are installed
     * once per web view.
     */
    public void goUrl(String url, boolean fromInput) {
        this.fromInput = fromInput;
        showBrowser();
        mUrl = url;
        mUrlBak = mUrl;
        if (mAgentWeb != null) {
            mAgentWeb.getUrlLoader().loadUrl(mUrl);
        } else {
            // The nested-scroll web view uses AppBarLayout's ScrollingViewBehavior so the top bar
            // inside the CoordinatorLayout can scroll with the page.
            NestedScrollAgentWebView nestedScrollAgentWebView = new NestedScrollAgentWebView(mCtx);
            CoordinatorLayout.LayoutParams lp =
                    new CoordinatorLayout.LayoutParams(
                            CoordinatorLayout.LayoutParams.MATCH_PARENT,
                            CoordinatorLayout.LayoutParams.MATCH_PARENT);
            lp.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            mAgentWeb = AgentWeb.with(this)//传入Activity or Fragment
                    .setAgentWebParent(mWebLayout, -1, lp)//传入AgentWeb 的父控件 ，如果父控件为 RelativeLayout ， 那么第二参数需要传入 RelativeLayout.LayoutParams
                    .useDefaultIndicator()// 使用默认进度条
                    .setAgentWebWebSettings(new WebSettings(mCtx))//设置 自定义的 ｜WebSettings
                    .setWebView(nestedScrollAgentWebView)//设置 当前AgentWeb 的 WebView ，不需要设置使用 自定义的之后，默认会自动创建一个
                    .setWebChromeClient(mWebChromeClient)
                    .setWebViewClient(mWebViewClient)
                    .setPermissionInterceptor(mPermissionInterceptor)
                    .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                    .setMainFrameErrorView(R.layout.web_error_page, -1)
                    .setAgentWebUIController(getAgentWebUIController())
                    .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)//打开其他应用时，弹窗咨询用户是否前往其他应用
                    .createAgentWeb()
                    .ready()
                    .go(mUrl);
            mAgentWeb.getWebCreator().getWebView().setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(final String url, String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                    // Without a Content-Disposition value, an asynchronous GET that follows
                    // redirects reads the final response headers to learn the size, type and file
                    // name. The body is never used. onFailure does nothing, so no dialog appears
                    // when that request fails.
                    if (TextUtils.isEmpty(contentDisposition)) {
                        OkHttpClient client = new OkHttpClient.Builder().followRedirects(true).build();
                        Request request = new Request.Builder().url(url).get().build();
                        Call call = client.newCall(request);
                        call.enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String cntLen = response.header("content-length");
                                long contentLength = 0;
                                if (!TextUtils.isEmpty(cntLen)) {
                                    // A missing Content-Length header leaves the size at 0.
                                    contentLength = Long.valueOf(cntLen);
                                }
                                String fileType = response.header("content-type");
                                String disposition = response.header("content-disposition");
                                // Only the headers are needed; the body is not read.
                                response.close();
                                String filename = "";
                                if (!TextUtils.isEmpty(disposition)) {
                                    // Each ';'-separated part containing "filename=" supplies the
                                    // text after its first '=' with quotes removed, and the last
                                    // such part wins. Example: attachment; filename="report.pdf"
                                    // gives report.pdf. Without the header the name comes from the
                                    // URL path.
                                    String[] dispositions = disposition.split(";");
                                    for (int j = 0; j < dispositions.length; j++) {
                                        if (!TextUtils.isEmpty(dispositions[j])) {
                                            if (dispositions[j].indexOf("filename=") != -1) {
                                                int cut = dispositions[j].indexOf("=");
                                                filename = dispositions[j].substring(cut + 1).replace("\"", "");
                                            }
                                        }
                                    }
                                } else {
                                    filename = getFileName(url);
                                }
                                DownloadConfirmDialog confirm = DownloadConfirmDialog.newInstance(filename, contentLength, url, fileType);
                                // commitAllowingStateLoss lets the dialog be added even if the
                                // fragment's state has already been saved, which would otherwise
                                // throw.
                                getFragmentManager().beginTransaction().add(confirm, "dl_confirm").commitAllowingStateLoss();
                            }
                        });
                    } else {
                        // Parses the disposition the web view supplied the same way and falls back
                        // to the URL's last path segment when no name is found. The web view's own
                        // length and MIME type are passed on.
                        String[] dispositions = contentDisposition.split(";");
                        String filename = "";
                        for (int j = 0; j < dispositions.length; j++) {
                            if (dispositions[j].indexOf("filename=") != -1) {
                                int cut = dispositions[j].indexOf("=");
                                filename = dispositions[j].substring(cut + 1).replace("\"", "");
                            }
                        }
                        DownloadConfirmDialog confirm = DownloadConfirmDialog.newInstance(TextUtils.isEmpty(filename) ? getFileName(url) : filename, contentLength, url, mimetype);
                        getFragmentManager().beginTransaction().add(confirm, "dl_confirm").commitAllowingStateLoss();
                    }
                }
            });
            mAgentWeb.getWebCreator().getWebView().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Only long presses on images, plain or inside a link, open the image popup,
                    // with the image URL from getExtra. Returning false for anything else leaves
                    // the web view's default long-press behavior.
                    WebView.HitTestResult result = mAgentWeb.getWebCreator().getWebView().getHitTestResult();
                    if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        showPopupWindow(result.getExtra());
                        return true;
                    }
                    return false;
                }
            });
            mAgentWeb.getWebCreator().getWebView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Keeps the touch-down event so the popup can appear where the finger is.
                    // Returning false leaves the touch to the web view.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mEvent = event;
                    }
                    return false;
                }
            });
        }
        refreshBackForward();
        mPageTitle.setText(mUrl);
    }

    /**
     * Needs mAgentWeb to exist, so it is called only from places that run after the web view is
     * built. It picks the active or disabled arrow icon for each direction.
     */
    private void refreshBackForward() {
        if (mAgentWeb.getWebCreator().getWebView().canGoBack()) {
            imgBack.setImageResource(R.drawable.bt_return);
        } else {
            imgBack.setImageResource(R.drawable.bt_return_disabled);
        }
        if (mAgentWeb.getWebCreator().getWebView().canGoForward()) {
            imgForward.setImageResource(R.drawable.bt_next);
        } else {
            imgForward.setImageResource(R.drawable.bt_next_disabled);
        }
    }

    private String getFileName(String url) {
        int query = url.indexOf("?");
        if (query > 0) {
            url = url.substring(0, query);
        }
        int filenamePos = url.lastIndexOf("/");
        return URLDecoder.decode(url.substring(filenamePos + 1));
    }

    /**
     * Derives a file name, starts a FileDownloader task into the external Downloads folder and
     * saves a DownloadFile record that holds that task id. File.getName keeps only the last path
     * part: "a/b/c.png" becomes "c.png". Nothing starts when the fragment is detached.
     */
    public void downloadFile(String filename, String url, String mimeType, long size) {
        if (TextUtils.isEmpty(filename)) {
            filename = getFileName(url);
        }
        int query = filename.indexOf("?");
        if (query > 0) {
            filename = filename.substring(0, query);
        }
        filename = new File(filename).getName();
        String fileType;
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // The extension comes from the MIME type when one is given. Otherwise it is the text after
        // the first dot, so "archive.tar.gz" gives "tar.gz".
        if (mimeType != null && !mimeType.equals("")) {
            fileType = mime.getExtensionFromMimeType(mimeType);
        } else {
            fileType = filename.substring(filename.indexOf(".") + 1);
        }
        if (mCtx != null) {
            MainActivity mainActivity = (MainActivity) mCtx;
            int taskId = FileDownloader.getImpl().create(url)
                    .setPath(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + filename)
                    .addHeader("Connection", "close")
                    .setListener(mainActivity.getDownloadListener()).start();
            DownloadFile downloadFile = new DownloadFile();
            downloadFile.setUrl(url);
            downloadFile.setFileName(filename);
            if (size > 0) {
                downloadFile.setFileSize(size);
            }
            // The record starts with nothing saved and status -1. The activity's download listener
            // receives progress for this task id.
            downloadFile.setSavedSize(0L);
            downloadFile.setStatus(-1);
            downloadFile.setFileType(fileType);
            downloadFile.setDownloadDate(new Date());
            downloadFile.setTaskId(taskId);
            downloadFile.save();
            // The new download is posted only when something subscribes to DownloadMessage.
            if (EventBus.getDefault().hasSubscriberForEvent(DownloadMessage.class)) {
                EventBus.getDefault().post(new DownloadMessage(downloadFile));
            }
        }
    }

    /**
     * Calls goUrl with an empty URL so the web view moves off the page, then hides the web layout
     * and app bar again, since goUrl had shown them. The Tab row is reset to the home title and an
     * empty URL.
     */
    public void showHome() {
        goUrl("", false);
        homeLayout.setVisibility(View.VISIBLE);
        mWebLayout.setVisibility(View.GONE);
        appBarLayout.setVisibility(View.GONE);
        if (tabId > 0) {
            Tab tab = LitePal.find(Tab.class, tabId);
            if (tab != null) {
                tab.setTitle(getString(R.string.home));
                tab.setUrl("");
                tab.save();
            }
        }
    }

    public void showBrowser() {
        homeLayout.setVisibility(View.GONE);
        mWebLayout.setVisibility(View.VISIBLE);
        appBarLayout.setVisibility(View.VISIBLE);
    }

    public void goHome() {
        showHome();
        // mUrl is cleared here rather than inside showHome, so onBackPressedSupport sees the empty
        // URL and stops stepping back through web history.
        mUrl = "";
        pageTitle = getResources().getString(R.string.new_tab);
    }

    /**
     * Steps back only when the web view has history, then refreshes the arrow icons.
     */
    public void goBack() {
        if (mAgentWeb != null) {
            if (mAgentWeb.getWebCreator().getWebView().canGoBack()) {
                mAgentWeb.back();
                refreshBackForward();
            }
        }
    }

    /**
     * Does nothing while the popup is already open. Otherwise it builds a focusable popup that
     * closes on an outside touch, lists the six engines in a fixed order and saves the picked
     * title to preferences. setSearchIcon later turns that title into a drawable name.
     */
    private void showSearchEnginesPopupWindow(int x, int y) {
        if (mSearchPopupWindow != null && mSearchPopupWindow.isShowing()) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.search_engines_popup_window, null, false);
        // 得到视图对象
        View rootview = LayoutInflater.from(mCtx).inflate(R.layout.fragment_browser, null);
        mSearchPopupWindow = new PopupWindow(contentView, DensityUtils.dip2px(mCtx, 150), ViewGroup.LayoutParams.WRAP_CONTENT);
        mSearchPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mSearchPopupWindow.setOutsideTouchable(true);
        mSearchPopupWindow.setFocusable(true);
        mSearchPopupWindow.showAtLocation(rootview, Gravity.TOP | Gravity.START, x, y);

        final ListView searchEngineList = contentView.findViewById(R.id.search_engine_list);
        final List<SearchEngineItem> searchEngines = new ArrayList<>();
        searchEngines.add(new SearchEngineItem("Google", R.drawable.google));
        searchEngines.add(new SearchEngineItem("Bing", R.drawable.bing));
        searchEngines.add(new SearchEngineItem("Yahoo", R.drawable.yahoo));
        searchEngines.add(new SearchEngineItem("DuckDuckGo", R.drawable.duckduckgo));
        searchEngines.add(new SearchEngineItem("Baidu", R.drawable.baidu));
        searchEngines.add(new SearchEngineItem("Yandex", R.drawable.yandex));
        SearchEnginesAdapter searchEnginesAdapter = new SearchEnginesAdapter(mCtx, searchEngines);
        searchEngineList.setAdapter(searchEnginesAdapter);
        searchEngineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The icon is set straight from the picked item. The saved title is what
                // setSearchIcon lowercases when the tab is shown again.
                SearchEngineItem searchEngineItem = searchEngines.get(i);
                imgSearchIcon.setImageResource(searchEngineItem.getIcon());
                imgSearchIcon2.setImageResource(searchEngineItem.getIcon());
                SharedPreferences sp = mCtx.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(getString(R.string.pref_key_search_engine), searchEngineItem.getTitle());
                editor.apply();
                mSearchPopupWindow.dismiss();
            }
        });
    }

    /**
     * Needs the touch-down event recorded by the web view's touch listener and returns early
     * without one or while a popup is open. The popup is shifted 60 dp left of the touch, half its
     * 120 dp width, so it sits centered on the finger.
     */
    private void showPopupWindow(String imgUrl) {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            return;
        }
        if (mEvent == null) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.long_click_popup_window, null, false);
        // 得到视图对象
        View rootview = LayoutInflater.from(mCtx).inflate(R.layout.fragment_browser, null);
        mPopupWindow = new PopupWindow(contentView, DensityUtils.dip2px(mCtx, 120), DensityUtils.dip2px(mCtx, 110));
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.showAtLocation(rootview, Gravity.TOP | Gravity.START, (int) mEvent.getRawX() - DensityUtils.dip2px(mCtx, 60),
                (int) mEvent.getRawY() - contentView.getMeasuredHeight());
        TextView popupViewImg = contentView.findViewById(R.id.popup_view_img);
        TextView popupSaveImg = contentView.findViewById(R.id.popup_save_img);
        popupViewImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the image URL in this same tab.
                goUrl(imgUrl, false);
                mPopupWindow.dismiss();
            }
        });
        popupSaveImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AndPermission.with(mCtx)
                        .runtime()
                        .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                // An empty name and MIME type make downloadFile take the name from
                                // the image URL and the type from its extension. The popup closes
                                // whether or not storage access is granted.
                                downloadFile("", imgUrl, "", 0);
                                Toast.makeText(mCtx, getString(R.string.dl_start), Toast.LENGTH_SHORT).show();
                                mPopupWindow.dismiss();
                            }
                        })
                        .onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                mPopupWindow.dismiss();
                            }
                        })
                        .start();
            }
        });
    }

    @Override
    public boolean onBackPressedSupport() {
        if (mAgentWeb != null && mAgentWeb.getWebCreator().getWebView().canGoBack() && !mUrl.equals("")) {
            mAgentWeb.back();
            return true;
        } else if (homeLayout.getVisibility() == View.GONE) {
            Log.i("on back", "show home");
            goHome();
            return true;
        }
        return super.onBackPressedSupport();
    }
}
