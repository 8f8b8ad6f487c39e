/*
 * A settings sub-page with three checkboxes (history, cookies, cache) and a clear button that
 * wipes whichever items are checked and then shows a toast with the outcome. Cache and cookies are
 * cleared through AgentWebConfig. History clearing deletes every History and InputHistory row
 * through LitePal. The toolbar back button and the system back button both call goBack, which asks
 * the host listener to close the page.
 */
package browser.fast.light.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import browser.fast.light.R;
import browser.fast.light.interfaces.OnFragmentInteractionListener;
import browser.fast.light.models.History;
import browser.fast.light.models.InputHistory;
import browser.fast.light.utils.Utils;

import com.just.agentweb.AgentWebConfig;

import me.yokeyword.fragmentation.SupportFragment;

import org.litepal.LitePal;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ClearDataFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ClearDataFragment extends SupportFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private Context mCtx;
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private CheckBox checkBoxHistory;
    private CheckBox checkBoxCookie;
    private CheckBox checkBoxCache;
    private LinearLayout topBarLayout;

    public ClearDataFragment() {
        // Required empty public constructor
    }

    public static ClearDataFragment newInstance() {
        // No arguments are set, so onCreate finds getArguments null and leaves mParam1 and mParam2
        // null.
        ClearDataFragment fragment = new ClearDataFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This branch runs only when a caller attaches a Bundle itself, because newInstance
        // attaches none.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_clear_data, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RelativeLayout backBt = view.findViewById(R.id.common_topbar_back);
        backBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        TextView toolbarTitle = view.findViewById(R.id.common_toolbar_title);
        toolbarTitle.setText(getString(R.string.clear_data));
        // These checkbox fields are read only when the clear button is clicked, so they hold the
        // state at that moment, not at view creation.
        checkBoxHistory = view.findViewById(R.id.checkbox_clear_history);
        checkBoxCookie = view.findViewById(R.id.checkbox_clear_cookies);
        checkBoxCache = view.findViewById(R.id.checkbox_clear_cache);
        Button clearBt = view.findViewById(R.id.clear_history);
        clearBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // noneChecked stays true only when no box is checked, and it picks the toast.
                // Each checked item is cleared independently of the others.
                boolean noneChecked = true;
                if (checkBoxCache.isChecked()) {
                    AgentWebConfig.clearDiskCache(mCtx);
                    noneChecked = false;
                }
                if (checkBoxCookie.isChecked()) {
                    AgentWebConfig.removeAllCookies();
                    noneChecked = false;
                }
                if (checkBoxHistory.isChecked()) {
                    // Both the visited-page table and the typed-input table are emptied, so
                    // "history" covers both kinds of record.
                    LitePal.deleteAll(History.class);
                    LitePal.deleteAll(InputHistory.class);
                    noneChecked = false;
                }
                if (noneChecked) {
                    Toast.makeText(mCtx, getString(R.string.you_need_check_one_item), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mCtx, getString(R.string.clear_history_success), Toast.LENGTH_SHORT).show();
                }
            }
        });
        topBarLayout = view.findViewById(R.id.common_top_bar_layout);
        LinearLayout clearDataLayout = view.findViewById(R.id.clear_data_layout);
        RelativeLayout historyLayout = view.findViewById(R.id.history_layout);
        RelativeLayout cacheLayout = view.findViewById(R.id.cache_layout);
        RelativeLayout cookiesLayout = view.findViewById(R.id.cookies_layout);
        // In night mode the top bar, the page background, the three row labels and the button are
        // all switched to night colours.
        if (Utils.isNightMode(mCtx)) {
            topBarLayout.setBackgroundResource(R.color.common_top_bar_bg_night);
            clearDataLayout.setBackgroundResource(R.color.sub_page_main_bg_night);
            ((TextView) historyLayout.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
            ((TextView) cacheLayout.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
            ((TextView) cookiesLayout.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
            clearBt.setBackgroundResource(R.drawable.shape_primary_button_night);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener fails at attach time; mCtx is stored only after this check
        // passes.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        mCtx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mListener = null;
        this.mCtx = null;
    }

    @Override
    public boolean onBackPressedSupport() {
        // Returning true consumes the back press, so the host closes this page through goBack
        // instead of the default back handling.
        goBack();
        return true;
    }

    private void goBack() {
        // The request is identified by the from value "settings_fragment" and the action
        // "close_clear_data_fragment"; the host acts on that pair.
        Bundle data = new Bundle();
        data.putString("from", "settings_fragment");
        data.putString("action", "close_clear_data_fragment");
        mListener.onFragmentInteraction(data);
    }
}
