/*
 * Shows the activity's open browser tabs in a two-column grid and turns button presses, taps and
 * swipes into Bundle messages for the host activity, each tagged with "from" set to
 * tab_manage_fragment and an "action" string. The displayed list is rebuilt from MainActivity's
 * browser fragment list by refreshTabData when the view is created and when the fragment is shown
 * again. Removing a tab edits the activity's list and current index directly, deletes the stored
 * Tab record when its id is positive, and writes the new current index to shared preferences.
 * onAttach must run before any of this, because it sets both the listener and the context that
 * every handler casts to MainActivity.
 */
package browser.fast.light.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import browser.fast.light.MainActivity;
import browser.fast.light.R;
import browser.fast.light.adapters.TabAdapter;
import browser.fast.light.interfaces.OnFragmentInteractionListener;
import browser.fast.light.models.Tab;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemSwipeListener;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import org.litepal.LitePal;

public class TabManageFragment extends SupportFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private ImageView imgTabBack, imgTabAdd, imgTabTrash;
    private RecyclerView tabRecyclerView;
    private TabAdapter tabAdapter;

    /**
     * Set in onAttach and cleared in onDetach; the click handlers call it directly, so they assume
     * the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * The attached context; every handler casts it to MainActivity, so the host must be a
     * MainActivity as well as a listener.
     */
    private Context mCtx;

    /**
     * One entry per browser fragment, in the same order, so an adapter position is also an index
     * into the activity's browser list. The adapter is built over this very list object, which is
     * why it is cleared and refilled rather than replaced.
     */
    private List<Tab> mTabList = new ArrayList<>();

    /**
     * Upper bound on open browser fragments checked by the add button.
     */
    private int TAB_LIMIT = 10;

    /**
     * The two strings go into the arguments bundle, which onCreate reads back.
     */
    public static TabManageFragment newInstance(String param1, String param2) {
        TabManageFragment fragment = new TabManageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tab_manage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imgTabBack = view.findViewById(R.id.tabs_back);
        imgTabBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTabManageFragment();
            }
        });

        imgTabAdd = view.findViewById(R.id.tabs_add);
        imgTabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) mCtx;
                int browserCount = activity.getBrowserFragmentList().size();
                // With 10 tabs already open the toast reads "tabs limit 10" and no add request is
                // sent.
                if (browserCount >= TAB_LIMIT) {
                    Toast.makeText(activity, "tabs limit " + TAB_LIMIT, Toast.LENGTH_SHORT).show();
                    return;
                }

                Bundle bn = new Bundle();
                bn.putString("from", "tab_manage_fragment");
                bn.putString("action", "add_browser_fragment");
                // The activity creates the new browser fragment; this fragment only requests it.
                mListener.onFragmentInteraction(bn);
            }
        });

        imgTabTrash = view.findViewById(R.id.tabs_trash);
        imgTabTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bn = new Bundle();
                bn.putString("from", "tab_manage_fragment");
                bn.putString("action", "clear_browser_fragment");
                mListener.onFragmentInteraction(bn);
            }
        });

        // Runs before the adapter exists, so tabAdapter is still null here and only mTabList is
        // filled; the adapter below is then built over the filled list.
        refreshTabData();

        tabRecyclerView = view.findViewById(R.id.tab_list);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        tabRecyclerView.setLayoutManager(layoutManager);

        tabAdapter = new TabAdapter(mTabList);
        // Highlights the activity's current tab.
        if (mCtx != null) {
            MainActivity activity = (MainActivity) mCtx;
            int curBrowserIndex = activity.getCurBrowserIndex();
            tabAdapter.setActiveIndex(curBrowserIndex);
        }

        //滑动监听
        OnItemSwipeListener onItemSwipeListener = new OnItemSwipeListener() {
            @Override
            public void onItemSwipeStart(RecyclerView.ViewHolder viewHolder, int pos) {
            }

            @Override
            public void clearView(RecyclerView.ViewHolder viewHolder, int pos) {
            }

            @Override
            public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int pos) {
                MainActivity activity = (MainActivity) mCtx;
                int curBrowserIndex = activity.getCurBrowserIndex();
                int browserCount = activity.getBrowserFragmentList().size();
                // With only one tab left nothing is removed here; the activity is asked to clear
                // all browser fragments instead.
                if (browserCount > 1) {
                    // The swiped position indexes the activity's list directly, relying on
                    // mTabList and that list sharing the same order.
                    BrowserFragment bf = activity.getBrowserFragmentList().get(pos);
                    // Only a positive tab id has a matching stored row to delete.
                    if (bf.getTabId() > 0) {
                        LitePal.delete(Tab.class, bf.getTabId());
                    }
                    // Removed before the new index is worked out, so later positions have already
                    // shifted down by one.
                    activity.getBrowserFragmentList().remove(pos);

                    int newBrowserIndex;
                    // Example for removing a tab that is not current: current is 3 and tab 1 is
                    // removed, so the new index is 2 and the same tab stays active. A tab removed
                    // after the current one leaves the index as it is.
                    if (pos == curBrowserIndex) {
                        // 移除当前打开标签，将标签页移动到最后定位处
                        newBrowserIndex = mTabList.size() - 1;
                    } else {
                        // 移除非当前打开标签
                        newBrowserIndex = pos < curBrowserIndex ? curBrowserIndex - 1 : curBrowserIndex;
                    }
                    // The activity's current index and the stored preference are both set to the
                    // same value.
                    activity.setCurBrowserIndex(newBrowserIndex);

                    SharedPreferences preferences = activity.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(getString(R.string.pref_key_current_tab), newBrowserIndex);
                    // apply writes the preference asynchronously, without blocking the UI thread.
                    editor.apply();

                    tabAdapter.setActiveIndex(activity.getCurBrowserIndex());
                    tabAdapter.notifyDataSetChanged();
                } else {
                    Bundle bn = new Bundle();
                    bn.putString("from", "tab_manage_fragment");
                    bn.putString("action", "clear_browser_fragment");
                    mListener.onFragmentInteraction(bn);
                }
            }

            @Override
            public void onItemSwipeMoving(Canvas canvas, RecyclerView.ViewHolder viewHolder, float dX, float dY, boolean isCurrentlyActive) {

            }
        };

        // 开启滑动删除
        tabAdapter.getDraggableModule().setSwipeEnabled(true);
        tabAdapter.getDraggableModule().setOnItemSwipeListener(onItemSwipeListener);

        // Registers the remove icon as a clickable child so its taps reach onItemChildClick rather
        // than onItemClick.
        tabAdapter.addChildClickViewIds(R.id.tab_item_remove);
        tabAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if (view.getId() == R.id.tab_item_remove) {
                    MainActivity activity = (MainActivity) mCtx;
                    int curBrowserIndex = activity.getCurBrowserIndex();
                    int browserCount = activity.getBrowserFragmentList().size();
                    if (browserCount > 1) {
                        BrowserFragment bf = activity.getBrowserFragmentList().get(position);
                        if (bf.getTabId() > 0) {
                            LitePal.delete(Tab.class, bf.getTabId());
                        }
                        activity.getBrowserFragmentList().remove(position);
                        // Removing from mTabList too keeps it aligned with the activity's list and
                        // makes mTabList.size() the remaining tab count used below.
                        mTabList.remove(position);

                        int newBrowserIndex;
                        // Example: with 4 tabs and current index 2, removing tab 2 leaves 3
                        // entries, so the new index is 2, now the last tab; removing tab 0 instead
                        // gives 1.
                        if (position == curBrowserIndex) {
                            // 移除当前打开标签，将标签页移动到最后定位处
                            newBrowserIndex = mTabList.size() - 1;
                        } else {
                            // 移除非当前打开标签
                            newBrowserIndex = position < curBrowserIndex ? curBrowserIndex - 1 : curBrowserIndex;
                        }
                        activity.setCurBrowserIndex(newBrowserIndex);

                        SharedPreferences preferences = activity.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt(getString(R.string.pref_key_current_tab), newBrowserIndex);
                        editor.apply();

                        tabAdapter.setActiveIndex(activity.getCurBrowserIndex());
                        // notifyItemRemoved animates the single removal, and the range change
                        // rebinds the items after it, whose positions each dropped by one.
                        tabAdapter.notifyItemRemoved(position);
                        tabAdapter.notifyItemRangeChanged(position, tabAdapter.getItemCount());
                    } else {
                        Bundle bn = new Bundle();
                        bn.putString("from", "tab_manage_fragment");
                        bn.putString("action", "clear_browser_fragment");
                        mListener.onFragmentInteraction(bn);
                    }
                }
            }
        });

        tabAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                Bundle bn = new Bundle();
                bn.putString("from", "tab_manage_fragment");
                bn.putString("action", "change_show_browser_fragment");
                // The tapped position is sent as the index of the browser fragment to show.
                bn.putInt("tab_position", position);
                mListener.onFragmentInteraction(bn);
            }
        });
        tabRecyclerView.setAdapter(tabAdapter);
    }

    /**
     * 关闭多标签管理Fragment
     */
    public void closeTabManageFragment() {
        // The host decides how the fragment is closed; this only sends the request.
        Bundle bn = new Bundle();
        bn.putString("from", "tab_manage_fragment");
        bn.putString("action", "close_tab_manage_fragment");
        mListener.onFragmentInteraction(bn);
    }

    /**
     * 刷新标签列表数据
     */
    private void refreshTabData() {
        // Needs mCtx, so it may only run while attached.
        MainActivity activity = (MainActivity) mCtx;
        List<BrowserFragment> browserFragmentList = activity.getBrowserFragmentList();

        // Cleared in place because the adapter holds this same list.
        mTabList.clear();

        Log.i("visible", String.valueOf(browserFragmentList.size()));

        for (int i = 0; i < browserFragmentList.size(); i++) {
            BrowserFragment bf = browserFragmentList.get(i);
            Log.i("visible title", bf.getPageTitle() + " || " + bf.getUrl());
            mTabList.add(new Tab(bf.getPageTitle(), bf.getUrl(), bf.getThumbnail()));
        }

        // Null on the first call from onViewCreated, before the adapter is built.
        if (tabAdapter != null) {
            tabAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (hidden) {
            Log.i("visible", "no");
        } else {
            // Refreshes the highlighted tab before rebuilding the list, since the current tab may
            // have changed while hidden.
            if (mCtx != null) {
                MainActivity activity = (MainActivity) mCtx;
                int curBrowserIndex = activity.getCurBrowserIndex();

                tabAdapter.setActiveIndex(curBrowserIndex);
            }

            refreshTabData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            refreshTabData();
            tabAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails at once if the host cannot receive the interaction bundles.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        mCtx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping both references keeps the fragment from holding the detached activity.
        mListener = null;
        mCtx = null;
    }

    @Override
    public boolean onBackPressedSupport() {
        closeTabManageFragment();
        return true;
    }
}
