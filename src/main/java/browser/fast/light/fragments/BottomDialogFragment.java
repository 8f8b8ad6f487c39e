/*
 * Shows a bottom-sheet menu of eight icon entries laid out in a grid. Each tap either sends an
 * action Bundle to the host through OnFragmentInteractionListener and dismisses the sheet, or, for
 * the share entry, opens the system share chooser. onAttach stores the listener and the
 * SharedPreferences. onCreateDialog inflates the content, takes the BottomSheetBehavior from the
 * sheet container and calls initView, which builds the menu from the night-mode and incognito
 * preferences. onStart opens the sheet fully, and the down arrow hides it through the same
 * behavior.
 */
package browser.fast.light.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import browser.fast.light.MainActivity;
import browser.fast.light.R;
import browser.fast.light.adapters.BottomDialogAdapter;
import browser.fast.light.interfaces.OnFragmentInteractionListener;
import browser.fast.light.models.BottomMenu;
import browser.fast.light.utils.AppUtils;
import browser.fast.light.utils.Utils;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class BottomDialogFragment extends BottomSheetDialogFragment {
    /**
     * Assigned in onCreateDialog and used by onStart and the down button, so both depend on the
     * dialog having been created first.
     */
    private BottomSheetBehavior mBehavior;
    private OnFragmentInteractionListener mListener;
    private GridView menuGrid;
    private BottomDialogAdapter bottomMenuAdapter;
    private List<BottomMenu> menus;
    private RelativeLayout mBtMenuDown;
    /**
     * Loaded in onAttach and read by initView and initMenu for the night-mode and incognito flags.
     */
    private SharedPreferences sp;

    /**
     * Builds eight entries. menuTitles, menuImgs and menuNightImgs are parallel arrays, and each
     * index is the position the click switch in initView acts on, so reorder all three and the
     * switch together. This needs sp set (onAttach) and menus created (initView) first.
     */
    public void initMenu() {
        int menuImgs[] = {R.drawable.bt_bookmark, R.drawable.ic_bt_history, R.drawable.ic_bt_download,
                R.drawable.ic_bt_settings, R.drawable.ic_bt_night, R.drawable.ic_bt_incognito, R.drawable.ic_bt_share, R.drawable.bt_quit};
        int menuNightImgs[] = {R.drawable.bt_bookmark_white, R.drawable.ic_bt_history_white, R.drawable.ic_bt_download_white,
                R.drawable.ic_bt_settings_white, R.drawable.ic_bt_night_on, R.drawable.ic_bt_incognito_white, R.drawable.ic_bt_share_white, R.drawable.ic_bt_quit_white};
        int imgs[] = menuImgs;
        String[] menuTitles = {getString(R.string.add_to), getString(R.string.bm_history),
                getString(R.string.download), getString(R.string.settings), getString(R.string.night), getString(R.string.incognito), getString(R.string.share), getString(R.string.quit)};
        // The night preference swaps the whole icon set at once; the titles do not change.
        if (sp.getBoolean(getString(R.string.pref_key_night_mode), false)) {
            imgs = menuNightImgs;
        }
        // The loop runs over the eight icons, so menuTitles must hold at least as many entries as
        // imgs.
        for (int i = 0; i < imgs.length; i++) {
            int img = imgs[i];
            // Index 5 is the incognito entry. When incognito is on, its "on" icon replaces the day
            // or night icon: for example, night mode plus incognito gives seven white icons and
            // ic_bt_incognito_on.
            if (i == 5 && sp.getBoolean(getString(R.string.pref_key_incognito_mode), false)) {
                img = R.drawable.ic_bt_incognito_on;
            }
            menus.add(new BottomMenu(menuTitles[i], img));
        }
    }

    private Context mCtx;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mCtx = context;
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // onAttach runs before onCreateDialog, so the preferences are ready when initView and
        // initMenu read them.
        sp = context.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mCtx = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast holds because BottomSheetDialogFragment builds a BottomSheetDialog.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        View contentView = View.inflate(getContext(), R.layout.dialog_bottom_sheet, null);
        dialog.setContentView(contentView);
        // setContentView places contentView inside the sheet container that carries the behavior,
        // so this lookup must come after setContentView.
        mBehavior = BottomSheetBehavior.from((View) contentView.getParent());
        initView(contentView);
        return dialog;
    }

    public void initView(View view) {
        LinearLayout gridMenuWrap = view.findViewById(R.id.bt_grid_wrap);
        // The grid background follows the stored night-mode preference, while the down arrow below
        // uses Utils.isNightMode.
        if (sp.getBoolean(mCtx.getString(R.string.pref_key_night_mode), false)) {
            gridMenuWrap.setBackgroundResource(R.color.bottom_bar_bg_night);
        } else {
            gridMenuWrap.setBackgroundResource(R.color.bottom_bar_bg);
        }
        menuGrid = view.findViewById(R.id.bt_menu_grid);
        // A fresh list is made each time the dialog is built, so initMenu does not append a second
        // set of eight entries.
        menus = new ArrayList<>();
        initMenu();
        bottomMenuAdapter = new BottomDialogAdapter(menus, mCtx);
        menuGrid.setAdapter(bottomMenuAdapter);
        menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle data = new Bundle();
                // Positions follow the order built in initMenu: 0 bookmark, 1 history, 2 download,
                // 3 settings, 4 night, 5 incognito, 6 share, 7 quit. Every case except share sends
                // from and action to the host and then dismisses.
                switch (position) {
                    case 0:
                        data.putString("from", "bottom_dialog_fragment");
                        data.putString("action", "add_bookmark");
                        mListener.onFragmentInteraction(data);
                        dismiss();
                        break;
                    case 1:
                        data.putString("from", "bottom_dialog_fragment");
                        data.putString("action", "show_bookmark");
                        mListener.onFragmentInteraction(data);
                        dismiss();
                        break;
                    case 2:
                        data.putString("from", "bottom_dialog_fragment");
                        data.putString("action", "show_download_fragment");
                        mListener.onFragmentInteraction(data);
                        dismiss();
                        break;
                    case 3:
                        data.putString("from", "bottom_dialog_fragment");
                        data.putString("action", "show_settings_fragment");
                        mListener.onFragmentInteraction(data);
                        dismiss();
                        break;
                    case 4:
                        data.putString("from", "bottom_dialog_fragment");
                        data.putString("action", "switch_night_mode");
                        mListener.onFragmentInteraction(data);
                        dismiss();
                        break;
                    case 5:
                        data.putString("from", "bottom_dialog_fragment");
                        data.putString("action", "switch_incognito_mode");
                        mListener.onFragmentInteraction(data);
                        dismiss();
                        break;
                    case 6:
                        // Shares plain text. If the current browser page has a non-empty url, that
                        // url is the body and the chooser title is "Share url". Otherwise the body
                        // is share_text plus a store link built from the package name. This branch
                        // does not dismiss the sheet.
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        String shareBody = "";
                        String title = "Share browser";
                        MainActivity activity = (MainActivity) mCtx;
                        // mCtx is null after onDetach, and then this check skips sharing.
                        if (activity != null) {
                            BrowserFragment fragment = activity.getCurrentBrowserFragment();
                            if (fragment != null && !fragment.getUrl().equals("")) {
                                shareBody += fragment.getUrl();
                                title = "Share url";
                            } else {
                                shareBody += activity.getResources().getString(R.string.share_text) + " https://play.google.com/store/apps/details?id=" + AppUtils.getPackageName(activity);
                            }
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                            Intent shareIntent = Intent.createChooser(sendIntent, title);
                            startActivity(shareIntent);
                        }
                        break;
                    case 7:
                        data.putString("from", "bottom_dialog_fragment");
                        data.putString("action", "exit_app");
                        mListener.onFragmentInteraction(data);
                        dismiss();
                        break;
                }
            }
        });

        mBtMenuDown = view.findViewById(R.id.bt_menu_down);
        mBtMenuDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the sheet through its behavior instead of calling dismiss().
                mBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
        ImageView imgMenuDown = view.findViewById(R.id.img_menu_down);
        if (Utils.isNightMode(mCtx)) {
            imgMenuDown.setImageResource(R.drawable.bt_down_white);
        } else {
            imgMenuDown.setImageResource(R.drawable.bt_down);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Opens the sheet fully so that all eight entries show without any dragging.
        mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public void doclick(View view) {

    }
}
