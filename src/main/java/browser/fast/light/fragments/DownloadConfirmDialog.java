/*
 * Asks the user to confirm a download, showing an editable file name and a readable size, and
 * starts the download once storage write permission is granted. newInstance stores the name, url,
 * size and MIME type in the arguments; onCreate copies them to fields, and onViewCreated fills the
 * views and routes both buttons to onClick. Confirm runs an AndPermission runtime request. Its
 * granted callback passes the possibly edited name and the other fields to the current browser
 * fragment of MainActivity, while denial only logs and closes.
 */
package browser.fast.light.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import browser.fast.light.MainActivity;
import browser.fast.light.R;
import browser.fast.light.utils.Utils;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

public class DownloadConfirmDialog extends DialogFragment implements View.OnClickListener {

    private static final String ARG_FNAME = "file_name";
    private static final String ARG_URL = "url";
    private static final String ARG_FSIZE = "file_size";
    private static final String ARG_MIMETYPE = "mime_type";

    /**
     * Held from onAttach to onDetach; the null checks in onClick and in the permission callbacks
     * use it to tell whether the dialog is still attached.
     */
    private Context mCtx;
    private String fileName;
    private String url;
    /**
     * Size as given to newInstance; getLong yields 0 when the arguments lack the key.
     */
    private long fileSize;
    private String mimeType;

    /**
     * Kept as a field because the granted callback reads its current text, not the original
     * fileName.
     */
    private EditText edtFileName;

    public static DownloadConfirmDialog newInstance(String fileName, long fileSize, String url, String mimeType) {
        DownloadConfirmDialog downloadConfirmDialog = new DownloadConfirmDialog();
        Bundle args = new Bundle();
        args.putString(ARG_FNAME, fileName);
        args.putString(ARG_URL, url);
        args.putLong(ARG_FSIZE, fileSize);
        args.putString(ARG_MIMETYPE, mimeType);
        downloadConfirmDialog.setArguments(args);
        return downloadConfirmDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fileName = getArguments().getString(ARG_FNAME);
            url = getArguments().getString(ARG_URL);
            fileSize = getArguments().getLong(ARG_FSIZE);
            mimeType = getArguments().getString(ARG_MIMETYPE);
        }
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MiddleDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_download_confirm_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        edtFileName = view.findViewById(R.id.dl_file_name);
        edtFileName.setText(fileName);
        TextView txtFileSize = view.findViewById(R.id.dl_file_size);
        // Utils.getPrintSize turns the numeric size into the text shown to the user.
        txtFileSize.setText(Utils.getPrintSize(fileSize));
        TextView btnClose = view.findViewById(R.id.close_dialog);
        TextView btnConfirm = view.findViewById(R.id.confirm);
        btnClose.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so the clicked view's id picks the action.
        switch (v.getId()) {
            case R.id.close_dialog:
                dismiss();
                break;
            case R.id.confirm:
                // A click that arrives while the dialog is detached does nothing, because the
                // later steps need a host context.
                if (mCtx == null) break;
                // 申请写权限
                AndPermission.with(this)
                        .runtime()
                        .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                // The permission result can arrive after the dialog has detached,
                                // so mCtx is checked again: a detached dialog has no host to
                                // download, toast or dismiss with. The host is cast to
                                // MainActivity. The name is read from the field at this point, so
                                // any edit the user made is used.
                                if (mCtx != null) {
                                    ((MainActivity) mCtx).getCurrentBrowserFragment().downloadFile(
                                            edtFileName.getText().toString(), url, mimeType, fileSize);

                                    Toast.makeText(mCtx, R.string.dl_start, Toast.LENGTH_SHORT).show();

                                    dismiss();
                                }
                            }
                        })
                        .onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                // Denial writes a log line and closes the dialog if it is still
                                // attached; no download starts and no message is shown.
                                Log.i("dl", "deny permission + ");
                                if (mCtx != null) dismiss();
                            }
                        })
                        .start();
                break;
        }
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

}
