/*
 * Shows a URL and search entry screen over the browser, with a list of past inputs and a search
 * engine picker. When the view is created, the field is filled, the keyboard opens and the history
 * rows are loaded from the LitePal store into a list that the adapter shares. Enter, the search
 * button or a tap on a history row puts a target in mUrl, and goUrl hands a Bundle to the host
 * activity through OnFragmentInteractionListener. The back button and cancel send a close Bundle
 * the same way. onAttach must run before the view code, because it sets mCtx, sp and the listener
 * that every handler uses.
 */
package browser.fast.light.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import browser.fast.light.MainActivity;
import browser.fast.light.R;
import browser.fast.light.adapters.InputHistoryAdapter;
import browser.fast.light.adapters.SearchEnginesAdapter;
import browser.fast.light.interfaces.OnFragmentInteractionListener;
import browser.fast.light.models.InputHistory;
import browser.fast.light.models.SearchEngineItem;
import browser.fast.light.utils.DensityUtils;
import browser.fast.light.utils.UrlUtils;
import browser.fast.light.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import org.litepal.LitePal;

/**
 * Keeps one input field and a shared history list. historyList is the same list object given to
 * InputHistoryAdapter, so every change to it must be followed by notifyDataSetChanged.
 */
public class InputUrlFragment extends SupportFragment {
    private static final String ARG_URL = "url";
    private static final String ARG_PARAM2 = "param2";

    private LinearLayout mCancel;
    private LinearLayout mSearch;
    private EditText mEdtUrl;
    private ImageView mClear;
    private ImageView mLine;
    private LinearLayout mRightContainer;
    private OnFragmentInteractionListener mListener;
    /**
     * Target for goUrl, filled from the arguments, the edit box or a tapped history row just
     * before each goUrl call.
     */
    private String mUrl;
    private String mParam2;
    private RelativeLayout clearLayout;

    private Context mCtx;
    /**
     * Preferences file named by R.string.pref_file_name, opened in onAttach. The search engine
     * title is read from it and written to it.
     */
    private SharedPreferences sp;
    /**
     * Kept so a second tap on the engine icon does not open another popup while one is showing.
     */
    private PopupWindow mSearchPopupWindow;
    /**
     * Kept so a second long-press does not stack a second delete popup over the first.
     */
    private PopupWindow mDelPopupWindow;

    private ListView lvHistory;
    private List<InputHistory> historyList;
    private InputHistoryAdapter mInputHistoryAdapter;

    private LinearLayout topBarLayout;
    private ImageView imgClearHistory;
    private ImageView imgSearchIcon;
    public InputUrlFragment() {
        // Required empty public constructor
    }

    /**
     * Both values go into the arguments Bundle, so they survive the fragment being recreated and
     * are read back in onCreate.
     */
    public static InputUrlFragment newInstance(String url, String param2) {
        InputUrlFragment fragment = new InputUrlFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, mUrl stays null until the user types or taps a history row.
        if (getArguments() != null) {
            mUrl = getArguments().getString(ARG_URL);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_input_url, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCancel = view.findViewById(R.id.ll_back);
        mSearch = view.findViewById(R.id.ll_search);
        mEdtUrl = view.findViewById(R.id.edt_url);
        mClear = view.findViewById(R.id.img_clear);
        mLine = view.findViewById(R.id.img_line);
        mRightContainer = view.findViewById(R.id.ly_url_r_container);
        clearLayout = view.findViewById(R.id.input_url_clear_layout);
        imgSearchIcon = view.findViewById(R.id.input_search_icon);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeInputFragment();
            }
        });

        mClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEdtUrl.setText("");
            }
        });

        // The search button is only visible while the field has text, as set by the TextWatcher
        // below.
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mUrl = mEdtUrl.getText().toString();
                goUrl();
            }
        });

        // Only ACTION_DOWN of Enter triggers navigation, so the matching ACTION_UP does not send a
        // second request. Returning false lets the EditText still handle the key itself.
        mEdtUrl.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event != null) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                        mUrl = mEdtUrl.getText().toString();
                        goUrl();
                    }
                }
                return false;
            }
        });

        mEdtUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Switches the right side between two states. An empty field shows only cancel. Any
            // text shows clear, divider and search instead.
            @Override
            public void afterTextChanged(Editable editable) {
                String input = editable.toString();
                if (TextUtils.isEmpty(input)) {
                    mClear.setVisibility(View.GONE);
                    mLine.setVisibility(View.GONE);
                    mCancel.setVisibility(View.VISIBLE);
                    mSearch.setVisibility(View.GONE);
                } else {
                    mClear.setVisibility(View.VISIBLE);
                    mLine.setVisibility(View.VISIBLE);
                    mSearch.setVisibility(View.VISIBLE);
                    mCancel.setVisibility(View.GONE);
                }
            }
        });

        // Needs mCtx from onAttach and assumes the host is MainActivity with a current browser
        // fragment.
        String url = ((MainActivity) mCtx).getCurrentBrowserFragment().getUrl();
        setUrl(url);
        // Runs after setUrl, so the field ends up holding the argument url in mUrl, not the
        // browser url that setUrl wrote.
        mEdtUrl.setText(mUrl);
        if (!TextUtils.isEmpty(mUrl)) {
            mEdtUrl.selectAll();
        }
        // Focus must be granted before showSoftInput, or the keyboard has no target view to open
        // for.
        mEdtUrl.setFocusable(true);//确保当前input_url可以获取输入焦点
        mEdtUrl.setFocusableInTouchMode(true);
        mEdtUrl.requestFocus();

        // 自动打开键盘
        InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(mCtx.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEdtUrl, 0);

        //历史记录
        historyList = LitePal.order("createdat desc").find(InputHistory.class);
        for (InputHistory h : historyList) {
            Log.i("input url", h.getCreatedAt() + "||" + h.getTitle());
        }
        mInputHistoryAdapter = new InputHistoryAdapter(mCtx, historyList);
        lvHistory = view.findViewById(R.id.input_url_history);
        lvHistory.setAdapter(mInputHistoryAdapter);
        // The clear-history bar starts hidden and is only shown here when rows exist.
        if (historyList.size() > 0) {
            clearLayout.setVisibility(View.VISIBLE);
        }

        lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                InputHistory h = historyList.get(i);
                mUrl = h.getUrl();
                goUrl();
            }
        });

        // Returns true to consume the long-press, so the normal item click does not also navigate.
        lvHistory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                int[] location = new int[2];
                // Window coordinates of the pressed row set where the delete popup will appear.
                view.getLocationInWindow(location);
                int x = location[0];
                int y = location[1];

                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                //popup window各个参数的定义
                int popupHeight = DensityUtils.dip2px(mCtx, 110);
                int margin = DensityUtils.dip2px(mCtx, 50);
                // With density 2, popupHeight is 220 and margin is 100. On a 1920px screen with
                // y 1700, 1700+220+100 = 2020 > 1920, so y becomes 1700-220-100 = 1380.
                // showDelPopupWindow then adds another 50dp (100px), giving 1480.
                int downOffset = y + popupHeight + margin;
                if (downOffset > screenHeight) {
                    y = y - popupHeight - margin;
                }
                showDelPopupWindow(i, x, y);
                return true;
            }
        });


        //dark mode
        topBarLayout = view.findViewById(R.id.input_top_bar_layout);
        imgClearHistory = view.findViewById(R.id.input_url_clear_history);
        imgClearHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes every stored row, then empties the shared list so the adapter shows
                // nothing and the clear bar hides.
                LitePal.deleteAll(InputHistory.class);
                historyList.clear();
                mInputHistoryAdapter.notifyDataSetChanged();
                clearLayout.setVisibility(View.GONE);
            }
        });
        if (Utils.isNightMode(mCtx)) {
            topBarLayout.setBackgroundResource(R.color.common_top_bar_bg_night);
            lvHistory.setBackgroundResource(R.color.bottom_bar_bg_night);
            clearLayout.setBackgroundResource(R.color.bottom_bar_bg_night);
            imgClearHistory.setBackgroundResource(R.drawable.delete_night);
        } else {
            imgClearHistory.setBackgroundResource(R.drawable.delete);
        }

        //搜索Engine
        String search = sp.getString(getString(R.string.pref_key_search_engine), "google");
        // Maps the title to a drawable by name. For example, "DuckDuckGo" lowercases to
        // "duckduckgo", which names R.drawable.duckduckgo. A title with no matching drawable makes
        // getIdentifier return 0.
        int iconId = mCtx.getResources().getIdentifier(search.toLowerCase(), "drawable", mCtx.getPackageName());
        imgSearchIcon.setImageResource(iconId);
        imgSearchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the picker 15dp from the left and 70dp from the top of the screen.
                showSearchEnginesPopupWindow(DensityUtils.dip2px(mCtx, 15.0f),
                        DensityUtils.dip2px(mCtx, 70.0f));

            }
        });

    }


    /**
     * Builds the navigation request from mUrl. Both the button and Enter copy the field text into
     * mUrl before calling here, and history taps copy the row url.
     */
    private void goUrl() {
        //软键盘隐藏
        InputMethodManager inputManager = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the activity decor view token, so the keyboard is hidden whichever view in the
        // window holds focus.
        inputManager.hideSoftInputFromWindow(((MainActivity) mCtx).getWindow().getDecorView().getWindowToken(), 0);

        Bundle bundle = new Bundle();
        bundle.putString("from", "input_url_fragment");
        bundle.putString("action", "go_url");
        // Text that UrlUtils accepts as a URL is passed through checkUrl. Anything else becomes a
        // search.
        if (UrlUtils.isUrl(mUrl)) {
            bundle.putString("url", UrlUtils.checkUrl(mUrl));
        } else {
            // Reads the key "search_engine" directly, while the icon code uses the key string
            // resource.
            String search = sp.getString("search_engine", "google");
            Log.i("search", search + "||" + UrlUtils.getSearchUrl(search));
            // Input that is not taken as a URL is encoded and appended to the chosen engine's
            // search prefix.
            bundle.putString("url", UrlUtils.getSearchUrl(search) + Uri.encode(mUrl));
        }
        // The host reads "from" and "action" to decide what to do with this Bundle.
        mListener.onFragmentInteraction(bundle);
    }

    /**
     * Also called from onBackPressedSupport. It hides the keyboard with the field's own token,
     * then asks the host to close this screen.
     */
    public void closeInputFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("from", "input_url_fragment");
        bundle.putString("action", "close_input_url");
        //软键盘隐藏
        InputMethodManager inputManager = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(mEdtUrl.getWindowToken(), 0);
        }
        mListener.onFragmentInteraction(bundle);
    }


    /**
     * A null url or "about:blank" leaves the field empty.
     */
    public void setUrl(String url) {
        if (url == null) {
            mEdtUrl.setText("");
        } else if (url.equals("about:blank")) {
            mEdtUrl.setText("");
        } else {
            mEdtUrl.setText(url);
        }
        // The test is on the argument, not the field. For "about:blank" the field is empty, but
        // selectAll and the keyboard still run.
        if (!TextUtils.isEmpty(url)) {
            mEdtUrl.selectAll();
            // 自动打开键盘
            InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(mCtx.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEdtUrl, 0);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Clearing the text while hidden fires the TextWatcher, so on return the bar shows cancel
        // only until a url is set.
        if (hidden) {
            //隐藏
            mEdtUrl.setText("");
        } else {
            // 展示

            mEdtUrl.setFocusable(true);//确保当前input_url可以获取输入焦点
            mEdtUrl.setFocusableInTouchMode(true);
            // When shown again, focus and keyboard are restored the same way as in onViewCreated.
            mEdtUrl.requestFocus();
            // 自动打开键盘
            InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(mCtx.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEdtUrl, 0);

            Log.i("history", "show hidden");

            // refill the list the adapter holds
            historyList.clear();
            historyList.addAll(LitePal.order("createdat desc").find(InputHistory.class));
            mInputHistoryAdapter.notifyDataSetChanged();
            // The clear bar is only ever shown here, so if the history is now empty it keeps
            // whatever visibility it had before.
            if (historyList.size() > 0) {
                clearLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    // 搜索引擎的popup window
    private void showSearchEnginesPopupWindow(int x, int y) {
        // Ignores repeat taps while the picker is on screen. A dismissed popup is replaced by a
        // new one.
        if (mSearchPopupWindow != null && mSearchPopupWindow.isShowing()) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(mCtx.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.search_engines_popup_window, null, false);
        View rootview = LayoutInflater.from(mCtx).inflate(R.layout.fragment_browser, null);
        mSearchPopupWindow = new PopupWindow(popupView, DensityUtils.dip2px(mCtx, 150.0f), ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so that, together with setOutsideTouchable, a tap outside
        // the popup dismisses it.
        mSearchPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mSearchPopupWindow.setOutsideTouchable(true);
        mSearchPopupWindow.setFocusable(true);
        mSearchPopupWindow.showAtLocation(rootview, Gravity.TOP | Gravity.START, x, y);

        ListView listView = popupView.findViewById(R.id.search_engine_list);
        // Six engines are listed in fixed order. Each title is later lowercased to find its
        // drawable.
        List<SearchEngineItem> searchEnginesList = new ArrayList<>();
        searchEnginesList.add(new SearchEngineItem("Google", R.drawable.google));
        searchEnginesList.add(new SearchEngineItem("Bing", R.drawable.bing));
        searchEnginesList.add(new SearchEngineItem("Yahoo", R.drawable.yahoo));
        searchEnginesList.add(new SearchEngineItem("DuckDuckGo", R.drawable.duckduckgo));
        searchEnginesList.add(new SearchEngineItem("Baidu", R.drawable.baidu));
        searchEnginesList.add(new SearchEngineItem("Yandex", R.drawable.yandex));

        SearchEnginesAdapter searchEnginesAdapter = new SearchEnginesAdapter(mCtx, searchEnginesList);
        listView.setAdapter(searchEnginesAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list is captured by the listener, so position indexes the same six items the
                // adapter shows.
                SearchEngineItem item = searchEnginesList.get(position);
                imgSearchIcon.setImageResource(item.getIcon());

                // apply writes the choice in the background. The icon updates at once and the next
                // onViewCreated reads the saved title.
                SharedPreferences.Editor editor = mCtx.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE).edit();
                editor.putString(getString(R.string.pref_key_search_engine), item.getTitle());
                editor.apply();

                mSearchPopupWindow.dismiss();
            }
        });

    }

    // 删除record的popup window
    private void showDelPopupWindow(int position, int x, int y) {
        if (mDelPopupWindow != null && mDelPopupWindow.isShowing()) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(mCtx.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.delete_popup_window, null, false);
        View rootview = LayoutInflater.from(mCtx).inflate(R.layout.fragment_input_url, null);
        // 120 by 100 dp. The long-press handler subtracts its 110dp popup height and 50dp margin
        // when the row sits near the bottom.
        mDelPopupWindow = new PopupWindow(popupView, DensityUtils.dip2px(mCtx, 120.0f), DensityUtils.dip2px(mCtx, 100.0f));
        mDelPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mDelPopupWindow.setOutsideTouchable(true);
        mDelPopupWindow.setFocusable(true);
        // The extra 50dp offset places the popup below the touched row rather than over it.
        mDelPopupWindow.showAtLocation(rootview, Gravity.CENTER_HORIZONTAL | Gravity.TOP,
                x, y + DensityUtils.dip2px(mCtx, 50.0f));

        TextView delete = popupView.findViewById(R.id.popup_delete);
        TextView copyLink = popupView.findViewById(R.id.popup_copy_link);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes the database row by id before removing it from the list, since the id is
                // read from the list entry.
                LitePal.delete(InputHistory.class, historyList.get(position).getId());
                historyList.remove(position);
                mInputHistoryAdapter.notifyDataSetChanged();
                mDelPopupWindow.dismiss();
            }
        });
        copyLink.setOnClickListener(v -> {
            InputHistory history = historyList.get(position);
            ClipboardManager clipboard = (ClipboardManager) mCtx.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label and content are both the stored url, so pasting gives the plain url
            // text.
            ClipData clipData = ClipData.newRawUri(history.getUrl(), Uri.parse(history.getUrl()));
            clipboard.setPrimaryClip(clipData);
            Toast.makeText(mCtx, getString(R.string.copy_link_success), Toast.LENGTH_SHORT).show();
            mDelPopupWindow.dismiss();
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time instead of at the first
        // navigation.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        mCtx = context;
        // sp is opened here because onViewCreated reads it and needs a context.
        sp = mCtx.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the context and listener on detach means no handler may run after this point.
        mListener = null;
        mCtx = null;
    }

    @Override
    public boolean onBackPressedSupport() {
        closeInputFragment();
        return true;
    }
}
