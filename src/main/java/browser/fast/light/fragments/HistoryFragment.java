/*
 * Shows stored History rows from LitePal, newest first, either as a date-grouped history list with
 * added title rows or, for any other type, as a flat list. initData loads the rows through
 * initList, builds a new HistoryAdapter over historyList and wires the tap and long-press
 * handlers. It runs when the view is created, on refreshData and whenever the fragment is shown
 * again. A long press enters choose mode, where the delete button removes only checked rows;
 * outside it the button wipes the whole History table. The parent BookmarkHistoryFragment receives
 * taps and is told when choose mode starts.
 */
package browser.fast.light.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import browser.fast.light.R;
import browser.fast.light.adapters.HistoryAdapter;
import browser.fast.light.controllers.HistoryController;
import browser.fast.light.models.CheckItemMessage;
import browser.fast.light.models.History;
import browser.fast.light.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

public class HistoryFragment extends Fragment {
    private static final String ARG_TYPE = "type";

    /**
     * Read from the arguments; "history" selects date grouping, and any other non-null value the
     * flat list.
     */
    private String type;

    private HistoryAdapter historyAdapter;
    /**
     * Shared by the adapter and the click handlers, which index it by adapter position, so it must
     * stay the list the current adapter was built on.
     */
    private List<History> historyList;

    /**
     * Set in onAttach and cleared in onDetach, so it is valid only while attached; the layout
     * manager, adapter and dialogs all use it.
     */
    private Context mCtx;

    private Button btnDelete;

    private RecyclerView historyRView;

    /**
     * True outside choose mode. It decides whether a confirmed delete wipes the table or removes
     * only checked rows, and it changes together with the button label.
     */
    private boolean deleteAll = true;

    private HistoryController historyController;

    private boolean viewCreated = false;

    private RelativeLayout noItemLayout;

    public HistoryFragment() {
        // Required empty public constructor
    }

    /**
     * Puts type in the arguments Bundle so onCreate can read it back, including after the system
     * recreates the fragment.
     */
    public static HistoryFragment newInstance(String type) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            type = getArguments().getString(ARG_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("bookmark", "create view");

        // The history screen reuses the bookmark layout and its ids, changing only the empty-state
        // text.
        return inflater.inflate(R.layout.fragment_bookmark, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewCreated = true;

        btnDelete = view.findViewById(R.id.delete_bookmark);
        historyRView = view.findViewById(R.id.bookmark_list);
        // mCtx is already set here because onAttach runs before the view is created.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mCtx);
        historyRView.setLayoutManager(layoutManager);

        historyList = new ArrayList<>();

        // Fills historyList and attaches the adapter; the empty-state check below depends on it
        // having run.
        initData();

        TextView noHistory = view.findViewById(R.id.empty_txt);
        noHistory.setText(R.string.no_browsing_history);
        noItemLayout = view.findViewById(R.id.no_item_layout);
        if (historyList.size() == 0) {
            noItemLayout.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.GONE);
        } else {
            noItemLayout.setVisibility(View.GONE);
        }

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(mCtx)
                        .setTitle(getString(R.string.delete_confirm_title))
                        .setMessage(getString(R.string.delete_confirm_msg))
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // not in choose mode, delete all items
                                        if (deleteAll) {
                                            // Deletes every History row in the database, not just
                                            // the rows listed here.
                                            LitePal.deleteAll(History.class);
                                            historyList.clear();
                                        } else {
                                            // Walks backwards so removing a row does not shift the
                                            // rows not yet visited; each checked row goes from the
                                            // database by id, then from the list.
                                            for (int j = historyList.size() - 1; j >= 0; j--) {
                                                History history = historyList.get(j);
                                                if (history.isChecked()) {
                                                    LitePal.delete(History.class, history.getId());
                                                    historyList.remove(history);
                                                }
                                            }

                                            // remove item title, if there is no item under it
                                            for (int j = historyList.size() - 1; j >= 0; j--) {
                                                History history = historyList.get(j);
                                                // Clears every remaining check, so rows start
                                                // unchecked the next time choose mode opens.
                                                history.setChecked(false);
                                                // A title in the last position has nothing under it,
                                                // and elsewhere a title followed directly by another
                                                // title is empty. Removing at j only moves rows from
                                                // j on, so j+1 still points at the right row.
                                                // Example: title A, row, title B left after B's rows
                                                // go: B is removed as last, and A stays because a
                                                // row follows it.
                                                if (j == historyList.size() - 1) {
                                                    if (history.isItemTitle()) {
                                                        historyList.remove(history);
                                                    }
                                                } else if (history.isItemTitle()) {
                                                    if (historyList.size() == 1) {
                                                        historyList.remove(history);
                                                    } else if (j < historyList.size() - 1 &&
                                                            historyList.get(j + 1).isItemTitle()) {
                                                        historyList.remove(history);
                                                    }
                                                }
                                            }
                                        }

                                        // Leaves selection mode after either kind of delete, with
                                        // the button and the toolbar, and redraws because both
                                        // removals and cleared checks changed the rows.
                                        historyAdapter.setEditing(false);
                                        historyAdapter.notifyDataSetChanged();
                                        // A null parent is skipped, so choose mode still ends here
                                        // without one.
                                        BookmarkHistoryFragment fragment = (BookmarkHistoryFragment) getParentFragment();
                                        if (fragment != null) fragment.closeChoose();

                                        // After the last rows are deleted, this shows the empty
                                        // state and hides the button, as on first load.
                                        if (historyList.size() == 0) {
                                            noItemLayout.setVisibility(View.VISIBLE);

                                            btnDelete.setVisibility(View.GONE);
                                        }
                                    }
                                })
                        .show();
            }
        });

        // Only night mode changes backgrounds; in day mode the layout's own ones stay.
        if (Utils.isNightMode(mCtx)) {
            btnDelete.setBackgroundResource(R.drawable.shape_primary_button_night);

            LinearLayout bookmarkLayout = view.findViewById(R.id.bookmark_layout);
            bookmarkLayout.setBackgroundResource(R.color.sub_page_main_bg_night);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.i("bookmark", "on start");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i("bookmark", "on resume");
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.i("bookmark", "on stop");
    }

    /**
     * Leaves choose mode without deleting: it stops editing, redraws, and restores the delete-all
     * label and mode, so the next confirmed delete wipes the table again. It needs the view and
     * adapter to exist.
     */
    public void closeChoose() {
        historyAdapter.setEditing(false);
        historyAdapter.notifyDataSetChanged();

        btnDelete.setText(R.string.delete_all);
        deleteAll = true;
    }

    public void refreshData() {
        // The old list is emptied before the field gets a new one, and initData then fills that
        // new list.
        historyList.clear();
        historyList = new ArrayList<>();
        // A new adapter over the new list, as initList may replace the list.
        initData();
    }

    /**
     * In the history branch it appends to historyList rather than replacing it, so callers pass a
     * new or cleared list first, or rows repeat. With a null type the list is left as it is.
     */
    public void initList() {
        if (type == null) return;

        // Newest first, which the grouping needs: rows from one day sit next to each other, so a
        // title is added only when the day changes.
        List<History> historyAll = LitePal.order("createdat desc").find(History.class);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        if (type.equals("history")) {
            String previousTitle = "";
            for (History history : historyAll) {
                // Example: two rows from one day, then one from an earlier day, give title, row,
                // row, title, row. A row with no creation time gets no title and falls under the
                // group before it.
                if (history.getCreatedAt() != null &&
                        !dateFormat.format(history.getCreatedAt()).equals(previousTitle)) {
                    History title = new History();
                    title.setCreatedAt(history.getCreatedAt());
                    title.setItemTitle(true);
                    previousTitle = dateFormat.format(history.getCreatedAt());
                    title.setTitle(previousTitle);
                    historyList.add(title);
                }

                historyList.add(history);
            }
        } else {
            Log.i("bookmark", "bookmark s=" + historyAll.size());
            // The flat list becomes the query result itself, with no title rows.
            historyList = historyAll;
        }
    }

    public void initData() {
        initList();

        for(History history : historyList) {
            Log.d("history", "url=" + history.getUrl());
        }

        // Each call builds a new adapter and sets both listeners on it again.
        if (historyList != null) {
            historyAdapter = new HistoryAdapter(historyList, mCtx);

            // Bookmarks are marked editable and history is not; what that changes is decided in
            // the adapter.
            if (type.equals("history")) {
                historyAdapter.setEditable(false);
            } else {
                historyAdapter.setEditable(true);
            }

            historyRView.setAdapter(historyAdapter);

            historyAdapter.setOnItemClickListener(new HistoryAdapter.OnItemClickListener() {
                @Override
                public void onClick(View view, HistoryAdapter.ViewName viewName, int pos) {
                    History history = historyList.get(pos);
                    // Taps on title rows, and any tap during choose mode, do nothing here.
                    if (!historyAdapter.isEditing() && !history.isItemTitle()) {
                        // The tap goes to the parent screen. Without one, it is ignored.
                        BookmarkHistoryFragment fragment =
                                (BookmarkHistoryFragment) getParentFragment();
                        Log.i("bookmark", "" + (fragment != null ? fragment.getClass() : null));
                        if (fragment != null) fragment.clickBookmark(history.getUrl());
                    }
                }
            });

            historyAdapter.setOnItemLongClickListener(new HistoryAdapter.OnItemLongClickListener() {
                @Override
                public void onClick(int pos) {
                    // Only a long press outside choose mode enters it; later long presses while
                    // editing are ignored.
                    if (!historyAdapter.isEditing()) {
                        // Posts CheckItemMessage(0) on the default EventBus for its subscribers
                        // before editing starts.
                        EventBus.getDefault().post(new CheckItemMessage(0));

                        historyAdapter.setEditing(true);
                        historyAdapter.notifyDataSetChanged();

                        BookmarkHistoryFragment fragment =
                                (BookmarkHistoryFragment) getParentFragment();
                        if (fragment != null) fragment.changeStatus(true);

                        btnDelete.setText(R.string.delete);
                        // From here on, a confirmed delete removes only checked rows.
                        deleteAll = false;
                    }
                }
            });
        }
    }

    public void update() {
        // Redraws the current rows without reloading from the database.
        historyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        Log.i("bookmark", "hidden changed");

        // Each time the fragment is shown again, it reloads from the database into a new list, so
        // changes made while it was hidden appear.
        if (!hidden) {
            historyList = new ArrayList<>();
            initData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only logs; loading happens in onViewCreated and onHiddenChanged.
        Log.i("bookmark", "hidden changed2 visible=" + isVisibleToUser);
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        this.mCtx = ctx;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCtx = null;
    }
}
