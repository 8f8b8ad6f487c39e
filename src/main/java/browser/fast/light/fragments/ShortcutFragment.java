/*
 * Shows a frameless dialog that collects a name and either an address or search text, builds a
 * Shortcut with the bundled default icon, and passes it to MainActivity.addShortcut. Both buttons
 * route through onClick. Confirm validates both fields, flags each empty one with an error, and
 * stops with a toast if either is empty. The context comes from onAttach and is cleared on detach,
 * and the host must be a MainActivity for the final cast.
 */
package browser.fast.light.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;

import browser.fast.light.MainActivity;
import browser.fast.light.R;
import browser.fast.light.models.Shortcut;
import browser.fast.light.utils.UrlUtils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebChromeClient;

import java.io.ByteArrayOutputStream;

public class ShortcutFragment extends DialogFragment implements View.OnClickListener {
    private Context mCtx;
    private TextView close;
    private TextView confirm;
    private TextInputEditText edtName;
    private TextInputEditText edtUrl;
    private TextInputLayout nameLayout;
    private TextInputLayout urlLayout;
    private AgentWeb mAgentWeb;
    private CoordinatorLayout hiddenWebview;

    /**
     * Logs when a received icon is null, then defers to the base class.
     */
    private WebChromeClient mWebChromeClient = new com.just.agentweb.WebChromeClient() {
        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            if (icon == null) {
                Log.i("icon", "is null");
            }
            super.onReceivedIcon(view, icon);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the default dialog frame and applies MiddleDialogStyle, so the layout draws its
        // own look.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MiddleDialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shortcut, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        close = view.findViewById(R.id.close_dialog);
        confirm = view.findViewById(R.id.confirm);

        edtName = view.findViewById(R.id.edt_site_name);
        edtUrl = view.findViewById(R.id.edt_site_url);

        nameLayout = view.findViewById(R.id.edt_name_layout);
        urlLayout = view.findViewById(R.id.edt_url_layout);

        close.setOnClickListener(this);
        confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_dialog:
                dismiss();
                break;
            case R.id.confirm:
                // Both fields are checked before returning, so every empty field shows its own
                // error at once, and a filled field clears any earlier error.
                if (TextUtils.isEmpty(edtName.getText().toString())) {
                    nameLayout.setError(getString(R.string.name_required));
                    nameLayout.setErrorEnabled(true);
                } else {
                    nameLayout.setErrorEnabled(false);
                }

                if (TextUtils.isEmpty(edtUrl.getText().toString())) {
                    urlLayout.setError(getString(R.string.url_required));
                    urlLayout.setErrorEnabled(true);
                } else {
                    urlLayout.setErrorEnabled(false);
                }

                if (TextUtils.isEmpty(edtName.getText().toString()) || TextUtils.isEmpty(edtUrl.getText().toString())) {
                    Toast.makeText(mCtx, "Name and Url is required", Toast.LENGTH_SHORT).show();
                    return;
                }

                String url = edtUrl.getText().toString();

                // Text that is not a URL becomes a search with the chosen engine
                if (UrlUtils.isUrl(url)) {
                    url = UrlUtils.checkUrl(url);
                } else {
                    SharedPreferences sp = mCtx.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
                    // The encoded text is appended to the engine's search prefix. The default engine
                    // here is lowercase "google".
                    url = UrlUtils.getSearchUrl(sp.getString(getString(R.string.pref_key_search_engine), "google")) + Uri.encode(url);
                }

                // Every new shortcut gets the bundled default site icon rather than the page's
                // own.
                Bitmap bitmap = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.defualt_site);

                Shortcut item = new Shortcut();
                item.setTitle(edtName.getText().toString());
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 has no effect; the bytes are
                // what the Shortcut stores.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] icon = stream.toByteArray();
                item.setIcon(icon);
                // The finished shortcut then goes to the host, which must be MainActivity, and the
                // dialog closes.
                item.setUrl(url);
                ((MainActivity) mCtx).addShortcut(item);
                dismiss();
                break;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for the toast, preference lookup, icon decoding and host cast in onClick; set to
        // null again on detach.
        mCtx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCtx = null;
    }
}
