/*
 * Lists DownloadFile records in a RecyclerView. Each row shows the name, the total and saved
 * sizes, and one button whose label and action depend on the download status. A tap on the button
 * reloads the record from the LitePal database by task id and acts on the stored status: it pauses
 * a running download, restarts a paused one with FileDownloader into the public Downloads folder,
 * or installs or opens a finished file, and then refreshes the whole list. In editing mode the
 * button gives way to a checkbox, and each toggle writes the check onto the DownloadFile and sends
 * UPGRADE_CHOOSED to the handler given at construction.
 */
package browser.fast.light.adapters;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import browser.fast.light.MainActivity;
import browser.fast.light.R;
import browser.fast.light.models.DownloadFile;
import browser.fast.light.utils.OpenFileUtils;
import browser.fast.light.utils.Utils;

import com.liulishuo.filedownloader.FileDownloader;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.util.List;

import org.litepal.LitePal;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder>
        implements View.OnClickListener {
    /**
     * Code of the message sent to mHandler after each checkbox change. The message carries no
     * data, so the receiver reads the check states from the list itself.
     */
    public static final int UPGRADE_CHOOSED = 1;

    /**
     * Receives the checkbox messages, so it must not be null once rows can be checked.
     */
    private Handler mHandler;
    private Context mCtx;
    /**
     * Held, not copied; the button and checkbox handlers change its DownloadFile objects in place.
     */
    private List<DownloadFile> fileList;

    public boolean isEditing() {
        return editing;
    }

    /**
     * Swaps the operate button for a checkbox; it only affects rows bound after setEditing,
     * because the setter does not refresh the list.
     */
    private boolean editing;
    private DownloadAdapter.OnItemLongClickListener longClickListener;

    public void setOnItemLongClickListener(DownloadAdapter.OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    public enum ViewName {
        EDIT,
        ITEM
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView fileTypeImg;
        private TextView fileName;
        private TextView fileSize;
        private TextView savedSize;
        private Button operateBtn;
        private CheckBox checkBox;

        public ViewHolder(View view) {
            super(view);
            fileTypeImg = view.findViewById(R.id.file_type_img);
            fileName = view.findViewById(R.id.file_name);
            fileSize = view.findViewById(R.id.file_size);
            savedSize = view.findViewById(R.id.saved_size);
            operateBtn = view.findViewById(R.id.dl_operate_btn);
            checkBox = view.findViewById(R.id.dl_item_checkbox);
        }
    }

    public interface OnItemClickListener {
        void onClick(View v, DownloadAdapter.ViewName name, int pos);
    }

    public interface OnItemLongClickListener {
        void onClick(int pos);
    }

    private OnItemClickListener listener;

    public void setOnItemClickListener(DownloadAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    public DownloadAdapter(List<DownloadFile> fileList, Context ctx, Handler handler) {
        this.mCtx = ctx;
        this.mHandler = handler;
        this.fileList = fileList;
    }

    @Override
    public DownloadAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.download_item, parent, false);
        return new DownloadAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DownloadAdapter.ViewHolder holder, final int position) {
        // Final so that the listeners below act on the record bound here.
        final DownloadFile file = fileList.get(position);
        Log.i("download", "dl");
        holder.fileName.setText(file.getFileName());
        // Raw byte counts from the record are turned into readable sizes by Utils.getPrintSize.
        holder.fileSize.setText(Utils.getPrintSize(file.getFileSize()));
        holder.savedSize.setText(Utils.getPrintSize(file.getSavedSize()));

        // Check state is restored only in editing mode, the only time the checkbox is visible. The
        // listener of the row bound before is dropped first, so it does not hear the restore.
        holder.checkBox.setOnCheckedChangeListener(null);
        if (editing) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.operateBtn.setVisibility(View.GONE);
            holder.checkBox.setChecked(file.isChecked());
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.operateBtn.setVisibility(View.VISIBLE);
        }

        if (Utils.isNightMode(mCtx)) {
            holder.operateBtn.setBackgroundResource(R.drawable.shape_primary_button_night);
            holder.fileName.setTextColor(mCtx.getResources().getColor(R.color.white));
            holder.fileSize.setTextColor(mCtx.getResources().getColor(R.color.white));
            holder.savedSize.setTextColor(mCtx.getResources().getColor(R.color.white));
        }

        // status: 0 pending, 1 downloading, 2 completed, 3 paused, 4 failed
        String btnText = mCtx.getString(R.string.dl_downloading);
        // Every branch overwrites the initial label; an unknown status shows the open label, as
        // completed does.
        switch (file.getStatus()) {
            case 0:
                btnText = mCtx.getString(R.string.dl_pending);
                break;
            case 1:
                btnText = mCtx.getString(R.string.dl_downloading);
                break;
            case 2:
                btnText = mCtx.getString(R.string.dl_open);
                break;
            case 3:
                btnText = mCtx.getString(R.string.dl_paused);
                break;
            case 4:
                btnText = mCtx.getString(R.string.dl_failed);
                break;
            default:
                btnText = mCtx.getString(R.string.dl_open);
                break;
        }
        holder.operateBtn.setText(btnText);
        holder.operateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mCtx is cast at click time, so the context must be a MainActivity; the restart
                // branch takes its download listener from it.
                MainActivity activity = (MainActivity) mCtx;
                // The stored record, not the bound copy, decides the action, and the first match
                // by task id is used. With no match the tap does nothing and the list is not
                // refreshed.
                List<DownloadFile> list = LitePal.where("taskid=?", "" + file.getTaskId())
                        .find(DownloadFile.class);
                DownloadFile archiveFile = null;
                if (!list.isEmpty()) {
                    archiveFile = list.get(0);
                }

                if (archiveFile == null) return;
                // Only statuses 1, 3 and 2 act; pending and failed records fall through with no
                // action but still reach the refresh below.
                switch (archiveFile.getStatus()) {
                    case 1:
                        // Both the bound object and the stored record are set to paused and saved
                        // before the pause call, so the refresh shows the paused label.
                        file.setStatus(3);
                        archiveFile.setStatus(3);
                        archiveFile.save();
                        FileDownloader.getImpl().pause(file.getTaskId());
                        Log.i("dl", "pause = " + archiveFile.getStatus() + "|" + file.getStatus());
                        break;
                    case 3:
                        // Resuming builds a new task from the stored URL, not from the task id.
                        // The save path is the external storage root, then Downloads, then the
                        // file name, for example root/Download/report.pdf.
                        file.setStatus(1);
                        archiveFile.setStatus(1);
                        archiveFile.save();
                        FileDownloader.getImpl().create(archiveFile.getUrl())
                                .setPath(Environment.getExternalStorageDirectory() + File.separator
                                        + Environment.DIRECTORY_DOWNLOADS + File.separator
                                        + archiveFile.getFileName())
                                .setListener(activity.getDownloadListener())
                                .start();
                        Log.i("dl", "restart = " + archiveFile.getStatus() + "|" + file.getStatus());
                        break;
                    case 2:
                        // A completed record whose file type is apk goes to the system installer
                        // through AndPermission; any other file is opened with the bound file's
                        // MIME type. Both use the Downloads path built from the bound file's name.
                        if (archiveFile.getFileType() != null &&
                                archiveFile.getFileType().equals("apk")) {
                            AndPermission.with(mCtx)
                                    .install()
                                    .file(new File(Environment.getExternalStorageDirectory()
                                            + File.separator + Environment.DIRECTORY_DOWNLOADS
                                            + File.separator + file.getFileName()))
                                    .start();
                        } else {
                            OpenFileUtils.openAndroidFile(mCtx, Environment
                                    .getExternalStorageDirectory()
                                    + File.separator + Environment.DIRECTORY_DOWNLOADS
                                    + File.separator + file.getFileName(), file.getMimeType());
                        }
                        break;
                }
                // Rebinds every row so the changed status shows up as a new label.
                notifyDataSetChanged();
            }

        });

        // position is the bound index; returning true consumes the long press, so no click follows
        // it.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null) {
                    longClickListener.onClick(position);
                }
                return true;
            }
        });

        // Attached after the checked state is restored above, so the restore does not fire it.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                file.setChecked(isChecked);
                Message msg = new Message();
                msg.what = UPGRADE_CHOOSED;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Reads the position from the clicked view's tag. The bookmark_edit id reports EDIT and any
     * other id reports ITEM; nothing is reported when no listener is set.
     */
    @Override
    public void onClick(View v) {
        int pos = (int) v.getTag();
        if (listener != null) {
            switch (v.getId()) {
                case R.id.bookmark_edit:
                    Log.i("edit bookmark", pos + "");
                    listener.onClick(v, DownloadAdapter.ViewName.EDIT, pos);
                    break;
                default:
                    listener.onClick(v, DownloadAdapter.ViewName.ITEM, pos);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return fileList.size();
    }

    /**
     * Callers refresh the list after this so that visible rows switch between the button and the
     * checkbox.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;
    }
}
