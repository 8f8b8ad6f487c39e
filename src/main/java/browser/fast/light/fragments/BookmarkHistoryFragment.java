/*
 * Shows history and bookmarks as two tabs of a ViewPager, each tab backed by a child fragment. It
 * reports closing, or a picked URL, to the host activity as a Bundle keyed by "from" and "action"
 * sent through OnFragmentInteractionListener. onViewCreated builds the tab titles and the two
 * pages in matching order, attaches the pager adapter, and only then links the TabLayout to the
 * pager. changeStatus toggles edit mode by swapping the close and back buttons; while editing,
 * back or close calls closeChoose on both pages and restores the title. Between onStart and onStop
 * it listens on the EventBus for CheckItemMessage and shows the selected count in the toolbar.
 */
package browser.fast.light.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import browser.fast.light.R;
import browser.fast.light.interfaces.OnFragmentInteractionListener;
import browser.fast.light.models.CheckItemMessage;
import browser.fast.light.utils.Utils;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BookmarkHistoryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BookmarkHistoryFragment extends SupportFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private Context mCtx;
    /**
     * tabIndicators and tabFragments are parallel lists: the title at index i labels the page at
     * index i. getCount reads only the title list, so both lists must keep the same length.
     */
    private List<String> tabIndicators;  //tab标题
    private List<Fragment> tabFragments; //tab对应的Fragment
    private BookmarkPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private HistoryFragment historyFragment;
    private BookmarkFragment bookmarkFragment;
    /**
     * Set only by changeStatus. onBackPressedSupport reads it to choose between leaving selection
     * mode and closing the whole page.
     */
    private boolean editing = false;
    private TextView toolbarTitle;
    private RelativeLayout rlClose;
    private RelativeLayout rlBack;
    private LinearLayout topBarLayout;
    private OnFragmentInteractionListener mListener;

    public BookmarkHistoryFragment() {
        // Required empty public constructor
    }

    /**
     * An empty Bundle is attached, so getArguments in onCreate returns a non-null object that
     * holds no values.
     */
    public static BookmarkHistoryFragment newInstance() {
        BookmarkHistoryFragment fragment = new BookmarkHistoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mCtx = context;
        // A host that does not implement the listener fails here at attach time, not later on the
        // first click.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // After this the listener and context are null, so the click, back and event paths all
        // depend on the fragment being attached.
        super.onDetach();
        this.mCtx = null;
        this.mListener = null;
        this.bookmarkFragment = null;
        this.historyFragment = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("bookmark", "bookmarkhistory paused");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("bookmark", "bookmarkhistory destroy");
        // The adapter takes its pages from this list, so it has none to return until initContent
        // runs again and rebuilds the list.
        tabFragments.clear();
        historyFragment = null;
        bookmarkFragment = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("bookmark", "bookmarkhistory resume");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.i("bookmark", "setUserVisibleHint" + toString() + ";   isVisibleToUser:" + isVisibleToUser);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i("bookmark", "hidden=" + hidden);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is balanced by the unregister in onStop, so selection-count events
        // only arrive while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bookmark_history, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = view.findViewById(R.id.bookmark_tab);
        viewPager = view.findViewById(R.id.bookmark_viewpager);
        toolbarTitle = view.findViewById(R.id.common_toolbar_title);
        rlClose = view.findViewById(R.id.common_close_choose);
        toolbarTitle.setText(getString(R.string.bookmark_title));
        // initContent must run before initTab, because setupWithViewPager builds its tabs from the
        // adapter that initContent attaches.
        initContent();
        initTab();
        rlBack = view.findViewById(R.id.common_topbar_back);
        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same close request that the system back button sends outside edit mode; it
                // carries no url.
                Bundle data = new Bundle();
                data.putString("from", "bookmark_history_fragment");
                data.putString("action", "close_bookmark");
                mListener.onFragmentInteraction(data);
            }
        });

        rlClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeChoose();
            }
        });
        topBarLayout = view.findViewById(R.id.common_top_bar_layout);
        LinearLayout topLayout = view.findViewById(R.id.bookmark_top_layout);
        // Only the night case is handled here; the day colours come from the layout itself.
        if (Utils.isNightMode(mCtx)) {
            topBarLayout.setBackgroundResource(R.color.common_top_bar_bg_night);
            topLayout.setBackgroundResource(R.color.common_top_bar_bg_night);
        }
    }

    /**
     * With editing set to true the close button replaces the back button, and the reverse happens
     * with false. The same flag then routes the back press.
     */
    public void changeStatus(boolean editing) {
        this.editing = editing;
        if (editing) {
            rlClose.setVisibility(View.VISIBLE);
            rlBack.setVisibility(View.GONE);
        } else {
            rlClose.setVisibility(View.GONE);
            rlBack.setVisibility(View.VISIBLE);
        }
    }

    public void clickBookmark(String url) {
        // Same close action as the back button, with the chosen url added under "url".
        Bundle data = new Bundle();
        data.putString("from", "bookmark_history_fragment");
        data.putString("action", "close_bookmark");
        data.putString("url", url);
        mListener.onFragmentInteraction(data);
    }

    private void initTab() {
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Normal and selected text share one colour, so the white indicator line is what marks the
        // selected tab.
        tabLayout.setTabTextColors(ContextCompat.getColor(mCtx, R.color.white), ContextCompat.getColor(mCtx, R.color.white));
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(mCtx, R.color.white));
        ViewCompat.setElevation(tabLayout, 10);
        // Tabs are built from the adapter's page titles: history first, then bookmark.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Serves pages and titles from the outer fragment's two lists, so it must not be used before
     * initContent has filled them.
     */
    public class BookmarkPagerAdapter extends FragmentStatePagerAdapter {
        public BookmarkPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return tabFragments.get(position);
        }

        @Override
        public int getCount() {
            return tabIndicators.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabIndicators.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes each notifyDataSetChanged treat every page as changed, so the
            // pager drops its pages and asks getItem again.
            return POSITION_NONE;
        }
    }

    private void initContent() {
        Log.i("bookmark", "init content");
        tabIndicators = new ArrayList<>();
        tabIndicators.add(mCtx.getString(R.string.history));
        tabIndicators.add(mCtx.getString(R.string.bookmark));
        tabFragments = new ArrayList<>();
        // History goes at index 0 and bookmark at index 1, matching the order of the titles added
        // above.
        historyFragment = HistoryFragment.newInstance("history");
        tabFragments.add(historyFragment);
        bookmarkFragment = BookmarkFragment.newInstance("bookmark");
        tabFragments.add(bookmarkFragment);
        // Pages are added to this fragment's child fragment manager, so they go with it.
        pagerAdapter = new BookmarkPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
    }

    public void closeChoose() {
        // Both pages leave selection mode, whichever tab is visible. The title then replaces any
        // "N selected" text set by onMessageEvent. This needs initContent to have created both
        // pages.
        historyFragment.closeChoose();
        bookmarkFragment.closeChoose();
        changeStatus(false);
        toolbarTitle.setText(getString(R.string.bookmark_title));
    }

    @Override
    public boolean onBackPressedSupport() {
        // Returning true below consumes the back press in every case, whether it ends editing or
        // asks the host to close the page.
        if(editing) {
            closeChoose();
        }else {
            Bundle data = new Bundle();
            data.putString("from", "bookmark_history_fragment");
            data.putString("action", "close_bookmark");
            mListener.onFragmentInteraction(data);
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CheckItemMessage event) {
        // A count of 3 shows the selected_num string formatted with 3; zero or a negative count
        // shows selected_none.
        if (event.getNumber() > 0) {
            toolbarTitle.setText(getString(R.string.selected_num, event.getNumber()));
        } else {
            toolbarTitle.setText(getString(R.string.selected_none));
        }
    }

}
