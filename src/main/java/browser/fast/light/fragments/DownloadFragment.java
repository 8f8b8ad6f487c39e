/*
 * Shows the download list stored with LitePal, newest first, with a clear button that deletes
 * either every record or only the rows chosen in a selection mode. onViewCreated loads the rows,
 * builds a DownloadAdapter with a Handler for checkbox changes, and wires the back,
 * close-selection and clear buttons. A long press turns selection on and sets deleteAll to false;
 * closeChoose turns it off again. Progress arrives as DownloadMessage events between onResume and
 * onDestroy and updates or appends rows by task id. The host must implement
 * OnFragmentInteractionListener.
 */
package browser.fast.light.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import browser.fast.light.R;
import browser.fast.light.adapters.DownloadAdapter;
import browser.fast.light.interfaces.OnFragmentInteractionListener;
import browser.fast.light.models.DownloadFile;
import browser.fast.light.models.DownloadMessage;
import browser.fast.light.utils.Utils;

import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

public class DownloadFragment extends SupportFragment {

    /**
     * Held from onAttach to onDetach; used for the layout manager, the adapter, dialogs and
     * toasts.
     */
    private Context mCtx;

    /**
     * Rows shown by the list and passed to the adapter's constructor; deletions, unchecking and
     * event updates change it before notifyDataSetChanged is called.
     */
    private List<DownloadFile> fileList;

    private RecyclerView rvDlList;
    private RelativeLayout noItemLayout;
    private Button btnClear;
    private LinearLayout topBarLayout;

    private DownloadAdapter downloadAdapter;
    private OnFragmentInteractionListener mListener;

    private RelativeLayout rlClose;
    private RelativeLayout rlBack;
    private TextView toolbarTitle;

    /**
     * True while selection mode is on; changeStatus sets it and onBackPressedSupport reads it.
     */
    private boolean editing = false;
    /**
     * True means the clear button deletes all downloads; a long press sets it to false so that
     * only checked rows go, and closeChoose sets it back.
     */
    private boolean deleteAll = true;
    /**
     * Whether files on storage are removed along with their records; set by the checkbox in the
     * clear dialog.
     */
    private boolean deleteFile = false;

    private String dlAdId = "ca-app-pub-0000000000000000/0000000000";

    /**
     * The adapter sends UPGRADE_CHOOSED when a checkbox changes. The count is rebuilt from
     * fileList each time rather than tracked step by step, e.g. 3 of 5 rows checked gives a title
     * built from selected_num with 3.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == DownloadAdapter.UPGRADE_CHOOSED) {
                int num = 0;
                for (DownloadFile downloadFile : fileList) {
                    if (downloadFile.isChecked()) {
                        num++;
                    }
                }
                setChoosedNum(num);
            }
        }
    };

    public DownloadFragment() {
        // Required empty public constructor
    }

    public static DownloadFragment newInstance() {
        DownloadFragment fragment = new DownloadFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_download, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rlClose = view.findViewById(R.id.common_close_choose);
        rlClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeChoose();
            }
        });

        btnClear = view.findViewById(R.id.dl_clear);
        toolbarTitle = view.findViewById(R.id.common_toolbar_title);
        toolbarTitle.setText(R.string.dl_title);
        rlBack = view.findViewById(R.id.common_topbar_back);
        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("test", "click close");
                close();
            }
        });
        noItemLayout = view.findViewById(R.id.no_item_layout);
        rvDlList = view.findViewById(R.id.dl_list);
        rvDlList.setLayoutManager(new LinearLayoutManager(mCtx));
        // Rows are sorted by downloaddate descending. The adapter is created only when this first
        // query returns rows, which is why closeChoose and onMessageEvent check it for null.
        fileList = LitePal.order("downloaddate desc").find(DownloadFile.class);
        if (fileList.isEmpty()) {
            btnClear.setVisibility(View.GONE);
            rvDlList.setVisibility(View.GONE);
            noItemLayout.setVisibility(View.VISIBLE);
        } else {
            downloadAdapter = new DownloadAdapter(fileList, mCtx, mHandler);
            rvDlList.setAdapter(downloadAdapter);
            // A long press enters selection mode: the adapter shows checkboxes, the toolbar swaps
            // back for close, and the title reads selected_none until a box changes.
            downloadAdapter.setOnItemLongClickListener(new DownloadAdapter.OnItemLongClickListener() {
                @Override
                public void onClick(int position) {
                    downloadAdapter.setEditing(true);
                    changeStatus(true);
                    setChoosedNum(0);
                    downloadAdapter.notifyDataSetChanged();
                    deleteAll = false;
                }
            });
            noItemLayout.setVisibility(View.GONE);
            rvDlList.setVisibility(View.VISIBLE);
        }

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One-element array backing the dialog's single checkbox item, which starts
                // unchecked.
                final boolean[] items = new boolean[]{false};
                // the checkbox starts unchecked, so the flag must match it
                deleteFile = false;
                new AlertDialog.Builder(mCtx)
                        .setTitle(getString(R.string.delete_confirm_msg))
                        .setMultiChoiceItems(new String[]{getString(R.string.delete_file_same_time)}, items, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                                deleteFile = isChecked;
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clear-all branch: FileDownloader task data is wiped, then each
                                // record's file if asked, then every DownloadFile row, and the
                                // in-memory list is emptied.
                                if (deleteAll) {
                                    FileDownloader.getImpl().clearAllTaskData();
                                    if (deleteFile) {
                                        for (DownloadFile downloadFile : fileList) {
                                            // Paths are built from the external storage root, the
                                            // Downloads directory name and the stored file name;
                                            // only existing regular files are deleted, so missing
                                            // files are skipped.
                                            File file = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + downloadFile.getFileName());
                                            if (file.exists() && file.isFile()) {
                                                file.delete();
                                            }
                                        }
                                    }
                                    LitePal.deleteAll(DownloadFile.class);
                                    fileList.clear();
                                } else {
                                    int num = 0;
                                    // The loop runs from the end because checked rows are removed
                                    // as it goes; e.g. with rows 1 and 3 of 0..4 checked, removing
                                    // 3 first leaves row 1 at index 1 when it is reached.
                                    for (int j = fileList.size() - 1; j >= 0; j--) {
                                        DownloadFile downloadFile = fileList.get(j);
                                        if (downloadFile.isChecked()) {
                                            num++;
                                            String path = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + downloadFile.getFileName();
                                            if (deleteFile) {
                                                // With file deletion on, the FileDownloader task for
                                                // this id and path is cleared before the file itself
                                                // is deleted; otherwise only the record is removed.
                                                FileDownloader.getImpl().clear(downloadFile.getTaskId(), path);
                                                File file = new File(path);
                                                if (file.exists() && file.isFile()) {
                                                    file.delete();
                                                }
                                            }
                                            // The database row is deleted by task id whether or
                                            // not the file is kept.
                                            LitePal.deleteAll(DownloadFile.class, "taskid=?", String.valueOf(downloadFile.getTaskId()));
                                            fileList.remove(downloadFile);
                                        }
                                    }
                                    if (null != mCtx) {
                                        // num counts the deleted rows, so pressing OK with nothing
                                        // checked deletes nothing and shows dl_at_least_one.
                                        if (num == 0) {
                                            Toast.makeText(mCtx, getString(R.string.dl_at_least_one), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(mCtx, getString(R.string.dl_delete_success), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                                // When no rows remain, the clear button hides and the empty view
                                // appears.
                                if (fileList.isEmpty()) {
                                    btnClear.setVisibility(View.GONE);
                                    noItemLayout.setVisibility(View.VISIBLE);
                                }
                                // Both branches end by leaving selection mode, which restores
                                // deleteAll and refreshes the adapter if it exists.
                                closeChoose();
                            }
                        })
                        .show();

            }
        });
        topBarLayout = view.findViewById(R.id.common_top_bar_layout);
        LinearLayout downloadLayout = view.findViewById(R.id.dl_layout);
        // Night mode swaps only the backgrounds of the top bar, the clear button and the page.
        if (Utils.isNightMode(mCtx)) {
            topBarLayout.setBackgroundResource(R.color.common_top_bar_bg_night);
            btnClear.setBackgroundResource(R.drawable.shape_long_button_night);
            downloadLayout.setBackgroundResource(R.color.sub_page_main_bg_night);
        }
    }

    /**
     * Runs on the main thread, so it can change the list and the adapter directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadMessage downloadMessage) {
        DownloadFile newFile = downloadMessage.file;

        boolean isExist = false;
        for (int i = 0; i < fileList.size(); i++) {
            DownloadFile downloadFile = fileList.get(i);
            // Rows match on task id. A match copies the saved size and status, and copies the file
            // size only when the row still has 0 and the event carries a positive size, so a known
            // size is never replaced.
            if (newFile.getTaskId() == downloadFile.getTaskId()) {
                isExist = true;
                downloadFile.setSavedSize(newFile.getSavedSize());
                downloadFile.setStatus(newFile.getStatus());
                if (downloadFile.getFileSize() == 0 && newFile.getFileSize() > 0) {
                    downloadFile.setFileSize(newFile.getFileSize());
                }
                if (downloadAdapter != null) downloadAdapter.notifyDataSetChanged();
                break;
            }
        }
        // An unknown task id is appended at the end, after the newest-first rows loaded at start.
        if (!isExist) {
            fileList.add(downloadMessage.file);
            if (downloadAdapter != null) downloadAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Leaves selection mode on the adapter and in the toolbar, and sets deleteAll back to true,
     * so the next clear deletes everything again.
     */
    public void closeChoose() {
        // The adapter is null when the screen opened with no rows, so in that case only the flag
        // and the toolbar are reset.
        if (downloadAdapter != null) {
            downloadAdapter.setEditing(false);
            downloadAdapter.notifyDataSetChanged();
        }
        deleteAll = true;
        changeStatus(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement OnFragmentInteractionListener fails at attach with a
        // RuntimeException.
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
        mListener = null;
        mCtx = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The guard matters because onResume runs again after every pause, while unregistering
        // waits for onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Asks the host to close this screen with a bundle whose from is download_fragment and whose
     * action is close_download_fragment; mListener is non-null only while attached.
     */
    private void close() {
        Bundle bundle = new Bundle();
        bundle.putString("from", "download_fragment");
        bundle.putString("action", "close_download_fragment");
        mListener.onFragmentInteraction(bundle);
    }

    /**
     * Entering selection shows the close control instead of back; leaving it also restores the
     * dl_title title and unchecks every row.
     */
    public void changeStatus(boolean status) {
        editing = status;
        if (editing) {
            rlClose.setVisibility(View.VISIBLE);
            rlBack.setVisibility(View.GONE);
        } else {
            rlClose.setVisibility(View.GONE);
            rlBack.setVisibility(View.VISIBLE);
            toolbarTitle.setText(R.string.dl_title);
            for (DownloadFile downloadFile : fileList) {
                downloadFile.setChecked(false);
            }
        }
    }

    /**
     * Any positive count fills the selected_num format string with that number; 0 or less shows
     * selected_none.
     */
    public void setChoosedNum(int num) {
        if (num > 0) {
            toolbarTitle.setText(getString(R.string.selected_num, num));
        } else {
            toolbarTitle.setText(getString(R.string.selected_none));
        }
    }

    /**
     * Back is always consumed: in selection mode it leaves selection, otherwise it asks the host
     * to close.
     */
    @Override
    public boolean onBackPressedSupport() {
        if (editing) {
            closeChoose();
        } else {
            close();
        }
        return true;
    }
}
