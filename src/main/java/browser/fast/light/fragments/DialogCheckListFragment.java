/*
 * Shows a titled single-choice list dialog and writes the picked item's value to the app's shared
 * preferences file under a given key. newInstance packs the title, items and key into the
 * arguments, onCreate reads them back, and onViewCreated binds the items to a CheckListAdapter on
 * the list view. A tap clears every check, marks the tapped row, saves its value, refreshes the
 * list, and reports the row's title to the settings screen found by tag before closing.
 */
package browser.fast.light.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import browser.fast.light.R;
import browser.fast.light.adapters.CheckListAdapter;
import browser.fast.light.models.CheckItem;

import java.util.ArrayList;

public class DialogCheckListFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_DATA = "data";
    private static final String ARG_KEY = "sp_key";

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the dialog is
     * attached; the adapter and the preference write both use it.
     */
    private Context mCtx;
    private String mTitle;
    /**
     * Items unparceled from the arguments; the adapter shows them, and taps change their checked
     * flags directly.
     */
    private ArrayList<CheckItem> mList;
    private String spKey;

    private TextView txtTitle;
    private ListView lvCheck;
    private CheckListAdapter checkListAdapter;
    private ArrayList<CheckItem> checkList;

    public static DialogCheckListFragment newInstance(String title, ArrayList<CheckItem> checkList, String spKey) {
        DialogCheckListFragment fragment = new DialogCheckListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putParcelableArrayList(ARG_DATA, checkList);
        args.putString(ARG_KEY, spKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTitle = getArguments().getString(ARG_TITLE);
            mList = getArguments().getParcelableArrayList(ARG_DATA);
            spKey = getArguments().getString(ARG_KEY);
        }
        // STYLE_NO_FRAME drops the standard dialog frame, so the dialog's look comes from the
        // MiddleDialogStyle theme and the layout.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MiddleDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txtTitle = view.findViewById(R.id.check_list_title);
        txtTitle.setText(mTitle);

        lvCheck = view.findViewById(R.id.check_list);
        checkListAdapter = new CheckListAdapter(mCtx, mList);
        lvCheck.setAdapter(checkListAdapter);
        lvCheck.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Every row is unchecked first so that exactly one item ends up checked; e.g.
                // tapping row 2 after row 0 leaves only row 2 checked.
                for (CheckItem checkItem : mList) {
                    checkItem.setChecked(false);
                }
                CheckItem checkItem = mList.get(i);
                checkItem.setChecked(true);
                updatePreference(spKey, checkItem.getValue());
                checkListAdapter.notifyDataSetChanged();
                // The settings screen is looked up by the tag settings_fragment; the dialog
                // updates it and dismisses itself only when that lookup finds it.
                SettingsFragment settingsFragment =
                        (SettingsFragment) getFragmentManager().findFragmentByTag("settings_fragment");
                if (null != settingsFragment) {
                    settingsFragment.updateChecked(spKey, checkItem.getTitle());
                    dismiss();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCtx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCtx = null;
    }

    /**
     * Nothing is written when the key or value is empty or null, so an item with no value never
     * overwrites the stored choice; apply() saves asynchronously.
     */
    private void updatePreference(String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        SharedPreferences sp = mCtx.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
