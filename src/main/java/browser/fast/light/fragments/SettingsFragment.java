/*
 * Shows the browser's settings screen: it fills each row from a private preferences file, saves
 * switch changes straight back to that file, and opens a check-list dialog for text size, search
 * engine and user agent. Requests that reach beyond this screen, such as closing it, clearing data
 * or applying the no-picture setting, go to the host as bundles with "from" and "action" keys.
 * onAttach must run before onViewCreated, because the preferences and context it stores are read
 * there. updateChecked refreshes a row's label for a given key and, for text size, also reapplies
 * settings to the current web view and reloads it.
 */
package browser.fast.light.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import browser.fast.light.MainActivity;
import browser.fast.light.R;
import browser.fast.light.interfaces.OnFragmentInteractionListener;
import browser.fast.light.models.CheckItem;
import browser.fast.light.utils.AdManager;
import browser.fast.light.utils.AdUtils;
import browser.fast.light.utils.Utils;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.Locale;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * A fragment that manages browser settings.
 */
public class SettingsFragment extends SupportFragment {
    /**
     * Value and control views, bound in onViewCreated; updateChecked later rewrites the three
     * value labels.
     */
    private TextView txtSearchEngine;
    private TextView txtUserAgent;
    private Switch switchNoPicture;
    private Switch switchAdBlock;
    private LinearLayout topBarLayout;
    private TextView txtTitle;
    private RelativeLayout rlTextSizeLayout;
    private TextView txtTextSize;

    /**
     * Set in onAttach and cleared in onDetach; the ad callbacks check it for null before use.
     */
    private Context mCtx;
    private SharedPreferences sp;
    /**
     * Option lists for the three dialogs, rebuilt by init each time a dialog opens so their
     * checked flags follow the stored preference.
     */
    private ArrayList<CheckItem> searchEngineList;
    private ArrayList<CheckItem> userAgentList;
    private ArrayList<CheckItem> textSizeList;
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * The host, cast in onAttach; it receives every request bundle and is set to null on detach.
     */
    private OnFragmentInteractionListener mListener;

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance(String param1, String param2) {
        SettingsFragment fragment = new SettingsFragment();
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

    /**
     * Holds the native ad view; its children are replaced each time an ad loads.
     */
    private FrameLayout flAdPlaceHolder;
    /**
     * Rebuilds all three option lists, marking an item checked when it matches the stored
     * preference. Text size compares values exactly, so a stored "150" checks "Large". Engines and
     * agents compare without case, so a stored "bing" still checks "Bing". If no stored value
     * matches, no item in that list is checked.
     */
    private void init() {
        searchEngineList = new ArrayList<>();
        userAgentList = new ArrayList<>();
        textSizeList = new ArrayList<>();

        String curTextSize = sp.getString(getString(R.string.pref_key_text_zoom_size), "100");
        // Titles and values are parallel arrays: index i of one goes with index i of the other, so
        // both must keep the same length and order.
        String[] textSizeTitles = {"Largest", "Large", "Normal", "Small", "Smallest"};
        String[] textSizeValues = {"200", "150", "100", "75", "50"};

        for (int i = 0; i < textSizeValues.length; i++) {
            boolean isChecked = curTextSize.equals(textSizeValues[i]);
            textSizeList.add(new CheckItem(textSizeTitles[i], textSizeValues[i], isChecked));
        }

        String curEngine = sp.getString(getString(R.string.pref_key_search_engine), "Google");
        String curUserAgent = sp.getString(getString(R.string.pref_key_user_agent), "Android");

        String[] engines = {"Google", "Bing", "Yahoo", "DuckDuckGo", "Baidu", "Yandex"};
        String[] agents = {"Android", "iPhone", "iPad", "PC"};

        for (int i = 0; i < engines.length; i++) {
            String engine = engines[i];
            boolean isChecked = engine.toLowerCase().equals(curEngine.toLowerCase());
            searchEngineList.add(new CheckItem(engine, engine, isChecked));
        }

        for (int i = 0; i < agents.length; i++) {
            String agent = agents[i];
            boolean isChecked = agent.toLowerCase().equals(curUserAgent.toLowerCase());
            userAgentList.add(new CheckItem(agent, agent, isChecked));
        }
    }

    /**
     * Maps a stored zoom value to its title by scanning textSizeList, so init must have run first.
     * Falls back to "Normal" when nothing matches: "75" gives "Small", while "120" gives "Normal".
     */
    private String getTextSizeTitle(String curTextSize) {
        String title = "Normal";
        for (CheckItem item : textSizeList) {
            if (item.getValue().equals(curTextSize)) {
                title = item.getTitle();
            }
        }
        return title;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RelativeLayout back = view.findViewById(R.id.common_topbar_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Must come before the labels below are set, because getTextSizeTitle reads the list this
        // builds.
        init();

        txtSearchEngine = view.findViewById(R.id.cur_search_engine);
        txtSearchEngine.setText(sp.getString(getString(R.string.pref_key_search_engine), "Google"));

        txtUserAgent = view.findViewById(R.id.cur_user_agent);
        txtUserAgent.setText(sp.getString(getString(R.string.pref_key_user_agent), "Android"));

        // When the keys have never been stored, no-picture defaults to off and ad blocking
        // defaults to on.
        switchNoPicture = view.findViewById(R.id.no_picture_switch);
        switchNoPicture.setChecked(sp.getBoolean(getString(R.string.pref_key_no_picture), false));

        switchAdBlock = view.findViewById(R.id.ad_block_switch);
        switchAdBlock.setChecked(sp.getBoolean(getString(R.string.pref_key_ad_block), true));

        txtTitle = view.findViewById(R.id.common_toolbar_title);
        txtTitle.setText(getString(R.string.settings_title));

        rlTextSizeLayout = view.findViewById(R.id.text_size_layout);
        txtTextSize = view.findViewById(R.id.cur_text_size);
        txtTextSize.setText(getTextSizeTitle(sp.getString(getString(R.string.pref_key_text_zoom_size), "100")));
        rlTextSizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilt on each tap so the dialog's checked item reflects any choice saved since
                // the screen opened.
                init();
                DialogCheckListFragment dlg = DialogCheckListFragment.newInstance(
                        getString(R.string.text_size),
                        textSizeList,
                        getString(R.string.pref_key_text_zoom_size)
                );
                // All three dialogs share this tag; the preference key passed in is what tells
                // them apart.
                dlg.show(getFragmentManager(), "check_list_dialog");
            }
        });

        RelativeLayout rlSearchEngineLayout = view.findViewById(R.id.search_engine_layout);
        rlSearchEngineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                init();
                DialogCheckListFragment dlg = DialogCheckListFragment.newInstance(
                        getString(R.string.search_engine),
                        searchEngineList,
                        getString(R.string.pref_key_search_engine)
                );
                dlg.show(getFragmentManager(), "check_list_dialog");

            }
        });

        RelativeLayout rlUserAgentLayout = view.findViewById(R.id.user_agent_layout);
        rlUserAgentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                init();
                DialogCheckListFragment dlg = DialogCheckListFragment.newInstance(
                        getString(R.string.ua),
                        userAgentList,
                        getString(R.string.pref_key_user_agent)
                );
                dlg.show(getFragmentManager(), "check_list_dialog");

            }
        });

        // Listeners are attached only after setChecked above, so loading the stored state neither
        // rewrites the preference nor notifies the host.
        switchAdBlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSharedPreference(getString(R.string.pref_key_ad_block), isChecked);
            }
        });

        switchNoPicture.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSharedPreference(getString(R.string.pref_key_no_picture), isChecked);
                Bundle bundle = new Bundle();
                bundle.putString("from", "settings_fragment");
                bundle.putString("action", "upgrade_browser_setting");
                // Unlike ad blocking, this change is also sent to the host so it can update the
                // browser settings.
                mListener.onFragmentInteraction(bundle);

            }
        });

        RelativeLayout rlClearDataLayout = view.findViewById(R.id.clear_data_layout);
        rlClearDataLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("from", "settings_fragment");
                bundle.putString("action", "show_clear_data_fragment");
                // Clearing data is handled by the host, which receives this action bundle.
                mListener.onFragmentInteraction(bundle);
            }
        });

        flAdPlaceHolder = view.findViewById(R.id.fl_ad_placeholder);

        // The ad is requested only while attached; the callback checks mCtx again because the
        // fragment may detach before the ad arrives.
        if (mCtx != null) {
            AdManager.getInstance().loadNativeAd(mCtx, "YOUR_ADMOB_NATIVE_AD_UNIT_ID", new AdManager.AdMobNativeAdLoaderListener() {
                @Override
                public void onUnifiedAdLoad(final UnifiedNativeAd unifiedNativeAd) {
                    if (mCtx != null) {
                        UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(mCtx).inflate(R.layout.ad_unified, null);
                        AdUtils.populateUnifiedNativeAdView(unifiedNativeAd, adView);
                        // Removing earlier children keeps at most one ad in the placeholder when
                        // ads load more than once.
                        flAdPlaceHolder.removeAllViews();
                        flAdPlaceHolder.addView(adView);
                    }
                    Log.d("admob", "ad loaded");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Failures are only logged; the placeholder keeps whatever it showed before.
                    Log.d("admob", "error code=" + errorCode);
                }

                @Override
                public void onAdOpened() {

                }
            });
        }

        LinearLayout linearLayout = view.findViewById(R.id.settings_layout);

        topBarLayout = view.findViewById(R.id.common_top_bar_layout);
        RelativeLayout rlNoPictureLayout = view.findViewById(R.id.no_picture_layout);

        // Night mode recolors the bars and backgrounds, then casts the first child of four rows to
        // TextView to whiten it, so those rows must keep their label as child 0.
        if (Utils.isNightMode(mCtx)) {
            topBarLayout.setBackgroundResource(R.color.common_top_bar_bg_night);
            linearLayout.setBackgroundResource(R.color.sub_page_main_bg_night);
            ((TextView) rlSearchEngineLayout.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
            ((TextView) rlUserAgentLayout.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
            ((TextView) rlClearDataLayout.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
            ((TextView) rlNoPictureLayout.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
        }

        RelativeLayout feedbackLayout = view.findViewById(R.id.feedback_layout);
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a mail draft whose body carries the device model, brand, Android version
                // and country.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:feedback@mail.example"));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Browser Feedback");
                Locale loc;
                // API 24 added the locale list; older versions read the single locale field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    loc = getResources().getConfiguration().getLocales().get(0);
                } else {
                    loc = getResources().getConfiguration().locale;
                }

                emailIntent.putExtra(Intent.EXTRA_TEXT, "---- Information below is helpful for us to fix bugs ---- Model: "
                        + Build.MODEL
                        + " Band: "
                        + Build.BRAND
                        + " Android version: "
                        + Build.VERSION.RELEASE
                        + " Country: "
                        + loc.getCountry());

                // Starts the mail app only when some activity can handle the intent, so a device
                // without one does nothing instead of throwing.
                if (mCtx.getPackageManager().queryIntentActivities(emailIntent, 0).size() > 0) {
                    mCtx.startActivity(emailIntent);
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    /**
     * Forwards the bundle to the host while attached; after detach it does nothing.
     */
    public void onButtonPressed(Bundle data) {
        if (mListener != null) {
            mListener.onFragmentInteraction(data);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A context that is not a listener fails here at once, not later on the first callback.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // Same file and mode that updateSharedPreference writes to, so reads here see those
        // writes.
        sp = context.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        mCtx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping both references means the fragment no longer holds the activity after detach.
        mListener = null;
        mCtx = null;
    }

    /**
     * Closing is left to the host; this fragment does not remove itself.
     */
    private void close() {
        Bundle bundle = new Bundle();
        bundle.putString("from", "settings_fragment");
        bundle.putString("action", "close_settings_fragment");
        mListener.onFragmentInteraction(bundle);
    }

    @Override
    public boolean onBackPressedSupport() {
        // Returning true consumes the back press, so only the host's close handling runs.
        close();
        return true;
    }
    /**
     * Updates the label for whichever of the three keys matches; any other key is ignored. For
     * text size it also reapplies the AgentWeb settings to the current tab's WebView and reloads
     * it, casting the context to MainActivity.
     */
    public void updateChecked(String key, String value) {
        if (key.equals(getString(R.string.pref_key_user_agent))) {
            txtUserAgent.setText(value);
        } else if (key.equals(getString(R.string.pref_key_search_engine))) {
            txtSearchEngine.setText(value);
        } else if (key.equals(getString(R.string.pref_key_text_zoom_size))) {
            txtTextSize.setText(value);
            if (mCtx != null) {
                MainActivity ac = (MainActivity) mCtx;
                if (ac.getCurrentBrowserFragment() != null && ac.getCurrentBrowserFragment().getAgentWeb() != null) {
                    ac.getCurrentBrowserFragment().getAgentWeb().getAgentWebSettings().toSetting(ac.getCurrentBrowserFragment().getAgentWeb().getWebCreator().getWebView());
                    ac.getCurrentBrowserFragment().getAgentWeb().getWebCreator().getWebView().reload();
                }
            }
        }
    }

    /**
     * apply writes to disk in the background, but reads through the same preferences object see
     * the new value at once.
     */
    private void updateSharedPreference(String key, String value) {
        SharedPreferences sharedPref = mCtx.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Boolean variant, used by the ad-block and no-picture switches.
     */
    private void updateSharedPreference(String key, Boolean value) {
        SharedPreferences sharedPref = mCtx.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
}
