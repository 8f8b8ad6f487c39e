/*
 * Shows Bookmark rows in a RecyclerView, either as a flat list or, when type is "history", grouped
 * under date title rows inserted before each new day. newInstance stores type in the arguments,
 * and onCreate reads it back. onViewCreated looks up the views and calls initData, which fills
 * bookmarkList through initList and wraps it in a new BookmarkAdapter with click and long-click
 * handlers. A long click starts selection mode, switches the delete button from deleting
 * everything to deleting checked rows, and tells the parent BookmarkHistoryFragment. After the
 * confirm dialog, the chosen rows are removed from both LitePal and the list. Showing the fragment
 * again reloads the rows.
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
import browser.fast.light.adapters.BookmarkAdapter;
import browser.fast.light.models.Bookmark;
import browser.fast.light.models.CheckItemMessage;
import browser.fast.light.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

public class BookmarkFragment extends Fragment {
    /**
     * Argument key under which newInstance stores type and onCreate reads it.
     */
    private static final String ARG_TYPE = "type";
    /**
     * "history" turns on date grouping and disables editing in the adapter. Any other value gives
     * the flat bookmark list, and null makes initList load nothing.
     */
    private String type;
    /**
     * Set in onAttach and cleared in onDetach; the layout manager, the adapter and the delete
     * dialog are all built with it.
     */
    private   Context mCtx;
    /**
     * The same list object is handed to the current adapter, so the click handlers can index it by
     * adapter position. In history mode it holds the title rows as well as the entries.
     */
    private List<Bookmark> bookmarkList;
    private BookmarkAdapter bookmarkAdapter;
    private RecyclerView bookmarkRView;
    private Button btnDelete; //delete button
    /**
     * Set to false by a long click and back to true by closeChoose.
     */
    private boolean deleteAll=true; //whether delete all items when user click the button
    private RelativeLayout noItemLayout;
    private boolean viewCreated=false;
    public BookmarkFragment() {
        // Required empty public constructor
    }

    public static BookmarkFragment newInstance(String type) {
        BookmarkFragment fragment = new BookmarkFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        // Passing type through the arguments Bundle lets the framework restore it when it
        // recreates the fragment with the empty constructor.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, type stays null and initList returns without loading anything.
        if (getArguments() != null) {
            type = getArguments().getString(ARG_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("bookmark","create view");
        return inflater.inflate(R.layout.fragment_bookmark, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated=true;
        bookmarkRView = view.findViewById(R.id.bookmark_list);
        // The RecyclerView must be found and given a layout manager before initData, because
        // initData sets the adapter on it.
        bookmarkRView.setLayoutManager(new LinearLayoutManager(mCtx));
        // Starts from an empty list, since initList's history branch appends to whatever
        // bookmarkList already holds.
        bookmarkList = new ArrayList<>();
        initData();
        TextView noBookmark=view.findViewById(R.id.empty_txt);
        noBookmark.setText(R.string.no_bookmark);

        btnDelete = view.findViewById(R.id.delete_bookmark);
        noItemLayout = view.findViewById(R.id.no_item_layout);
        // This check comes after initData because it depends on how many rows were loaded, title
        // rows included.
        if (bookmarkList.size() == 0) {
            noItemLayout.setVisibility(View.VISIBLE);//display the no item layout if no history or bookmark
            btnDelete.setVisibility(View.GONE);
        } else {
            noItemLayout.setVisibility(View.GONE);
            btnDelete.setVisibility(View.VISIBLE);
        }

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mCtx).setTitle(getString(R.string.delete_confirm_title))
                        .setMessage(getString(R.string.delete_confirm_msg))
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (deleteAll) {
                            // Removes every Bookmark row from the table, then empties the
                            // in-memory list to match.
                            LitePal.deleteAll(Bookmark.class);
                            bookmarkList.clear();
                        } else {
                            //delete the selected items from bookmarks and history
                            for (int i = bookmarkList.size() - 1; i >= 0; i--) {
                                // Walking from the end means each remove only shifts rows that
                                // were already visited, so no checked row is skipped.
                                Bookmark bookmark = bookmarkList.get(i);
                                if (bookmark.isChecked()) {
                                    LitePal.delete(Bookmark.class, bookmark.getId());
                                    bookmarkList.remove(bookmark);
                                }
                            }
                            //remove the redundant title item,if there's no bookmark/history under this title;
                            for (int i = bookmarkList.size() - 1; i >= 0; i--) {
                                // This second pass clears every checked flag and drops title rows
                                // left without entries: a title that is last, or one followed
                                // directly by another title. For example, if entry c is deleted
                                // from [T1, a, T2, b, T3, c], T3 becomes last and is removed at
                                // i=4. With [T1, T2, T3, c], T2 is removed at i=1 and T1 at i=0,
                                // because going backwards each next row has already been checked.
                                Bookmark bookmark = bookmarkList.get(i);
                                bookmark.setChecked(false);
                                if (i == bookmarkList.size() - 1) { //if this is the last one
                                    if (bookmark.isItemTitle()) bookmarkList.remove(bookmark);
                                } else if (bookmark.isItemTitle() && bookmarkList.get(i + 1).isItemTitle()) {
                                    bookmarkList.remove(bookmark);
                                }
                            }
                        }
                        // Leaves selection mode and redraws from the trimmed list.
                        bookmarkAdapter.setEditing(false);
                        bookmarkAdapter.notifyDataSetChanged();
                        // The delete ends selection mode: the button and the toolbar go back too.
                        BookmarkHistoryFragment fragment=(BookmarkHistoryFragment)getParentFragment();
                        // The parent is null when this fragment is not nested, and then only this
                        // fragment resets.
                        if(fragment!=null) fragment.closeChoose();
                        // Only the empty case needs handling here; a non-empty list already has
                        // the button visible and the empty layout hidden.
                        if (bookmarkList.size() == 0) {
                            noItemLayout.setVisibility(View.VISIBLE);
                            btnDelete.setVisibility(View.GONE);
                        }
                    }
                }).show();

            }
        });

        //设置夜间模式界面
        if (Utils.isNightMode(mCtx)) {
            // In night mode the button and the page background switch to their night resources.
            btnDelete.setBackgroundResource(R.drawable.shape_primary_button_night);
            LinearLayout bookmarkLayout=view.findViewById(R.id.bookmark_layout);
            bookmarkLayout.setBackgroundResource(R.color.sub_page_main_bg_night);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("bookmark","on start");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("bookmark","on resume");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("bookmark","on stop");
    }

    /**
     * Returns to the state before a long click, so the next confirm wipes the whole table again.
     * This needs onViewCreated to have run, because it uses the adapter and button set there.
     */
    public void closeChoose() {
        bookmarkAdapter.setEditing(false);
        bookmarkAdapter.notifyDataSetChanged();
        btnDelete.setText(R.string.delete_all);
        deleteAll = true;
    }

    public void refreshData(){
        // Clearing empties the list the current adapter still holds before the new list and
        // adapter are built.
        bookmarkList.clear();
        bookmarkList=new ArrayList<>();
        // A new adapter over the new list, as initList may replace the list.
        initData();
    }

    public void initList(){
        if(type==null) return;
        // History mode also reads Bookmark rows, newest first.
        List<Bookmark> bookmarks = LitePal.order("createdat desc").find(Bookmark.class);
        if (type.equals("history")) {//group items by title(createdDate)
            // The empty starting value never matches a formatted date, so the first row always
            // gets a title.
            String lastDate = "";
            Iterator<Bookmark> iter = bookmarks.iterator();
            while (iter.hasNext()) {
                Bookmark bookmark = iter.next();
                // Rows are grouped by calendar day in the default time zone. For example, two rows
                // from one day and one from the day before give [title, a, b, title, c].
                String date = new SimpleDateFormat("yyyy-MM-dd").format(bookmark.getCreatedAt());
                if (!date.equals(lastDate)) {
                    // Title rows are never saved; they carry only a createdAt for the date label
                    // and the itemTitle flag.
                    Bookmark title = new Bookmark();
                    title.setCreatedAt(bookmark.getCreatedAt());  //create time for the item title
                    title.setItemTitle(true);
                    bookmarkList.add(title);
                    lastDate = date;
                }
                bookmarkList.add(bookmark);
            }
        } else { //bookmarks
            Log.i("bookmark","bookmark s="+bookmarks.size());
            // Replaces bookmarkList with the query result, so in this branch anything the caller
            // put in the list is dropped.
            bookmarkList = bookmarks;
        }
    }

    // initial bookmark data
    public void initData() {
       // Every call builds a new adapter over the current bookmarkList and registers its listeners
       // again, so the list and adapter always belong together.
       initList();
        if (bookmarkList != null) {
            bookmarkAdapter = new BookmarkAdapter(bookmarkList, mCtx);
            //分组标题是不允许修改的
            if (type.equals("history")) {
                bookmarkAdapter.setEditable(false);
            } else {
                bookmarkAdapter.setEditable(true);
            }
            bookmarkRView.setAdapter(bookmarkAdapter);
            bookmarkAdapter.setOnItemClickListener(new BookmarkAdapter.OnItemClickListener() {
                @Override
                public void onClick(View v, BookmarkAdapter.ViewName viewName, int position) {
                    // position counts title rows too, which is why it indexes bookmarkList, the
                    // adapter's own list.
                    Bookmark bookmark = bookmarkList.get(position);
                    // Outside selection mode, tapping an entry opens its url through the parent
                    // bookmark/history screen. Title rows do nothing.
                    if (bookmarkAdapter.isEditing() == false) {
                        if (!bookmark.isItemTitle()) {
                            BookmarkHistoryFragment fragment=(BookmarkHistoryFragment)getParentFragment();
                            if(fragment!=null) {
                                Log.i("bookmark",""+fragment.getClass());
                                fragment.clickBookmark(bookmark.getUrl());
                            }
                        }
                    }
                    // The edit dialog receives the same Bookmark object the list holds.
                    if (viewName.equals(BookmarkAdapter.ViewName.EDIT)) {
                        //弹出对话框，可以编辑当前的bookmark
                        EditBookmark.newInstance(getString(R.string.edit_bookmark_title), bookmark).show(getFragmentManager(), "edit_bookmark_fragment");
                    }
                }
            });
            //长按后切换到编辑模式
            bookmarkAdapter.setOnItemLongClickListener(new BookmarkAdapter.OnItemLongClickListener() {
                @Override
                public void onClick(int position) {
                    // A long click during selection mode does nothing.
                    if (!bookmarkAdapter.isEditing()) {
                        // no row is checked yet: the title shows none selected
                        EventBus.getDefault().post(new CheckItemMessage(0));
                        bookmarkAdapter.setEditing(true);
                        bookmarkAdapter.notifyDataSetChanged();
                        BookmarkHistoryFragment fragment=(BookmarkHistoryFragment)getParentFragment();
                        if(fragment!=null) {
                            // Lets the parent screen switch into selection mode along with this
                            // list.
                            fragment.changeStatus(true);
                        }
                        // From now on, the confirm dialog deletes only the checked rows.
                        btnDelete.setText(R.string.delete);
                        deleteAll = false;
                    }
                }
            });
        }
    }

    public void update(){
        // Redraws from the current list without reading the store again.
        bookmarkAdapter.notifyDataSetChanged();
    }

    //当切换到history/bookmark后，重新加载数据
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i("bookmark","hidden changed");
        // Only becoming visible reloads. The list is reset first, because the history branch of
        // initList appends.
        if (hidden == false) {
            bookmarkList = new ArrayList<>();
            initData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only logs the new visibility; no data is reloaded here.
        Log.i("bookmark","hidden changed2 visible="+isVisibleToUser);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept until onDetach clears it, so mCtx is only valid while the fragment is attached.
        this.mCtx=context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCtx=null;
    }
}
