/*
 * Dialog for editing a bookmark's name and address. It checks both fields, turns the address text
 * into a url or a search url, and saves the result into the Bookmark passed to newInstance.
 * newInstance puts the dialog title and the bookmark in the arguments; onCreate reads them back
 * and onViewCreated prefills the fields. On confirm with both fields filled, a given bookmark is
 * updated and saved and the parent BookmarkHistoryFragment leaves selection mode; without a
 * bookmark the dialog just closes.
 */
package browser.fast.light.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import browser.fast.light.R;
import browser.fast.light.models.Bookmark;
import browser.fast.light.utils.UrlUtils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class EditBookmark extends DialogFragment implements View.OnClickListener {
    private static final String ARG_TITLE = "dialog_title";
    private static final String ARG_BOOKMARK = "data";

    /**
     * Held between onAttach and onDetach; the search-engine preference lookup and the toast read
     * it.
     */
    private Context mCtx;
    private String mTitle;
    /**
     * Bookmark read back from the serialized argument; when it is null, confirm saves nothing.
     */
    private Bookmark bookmark;
    private TextView txtTitle;
    private TextView close;
    private TextView confirm;
    private TextInputEditText edtName;
    private TextInputEditText edtUrl;
    private TextInputLayout nameLayout;
    private TextInputLayout urlLayout;

    public static EditBookmark newInstance(String title, Bookmark bookmark) {
        EditBookmark fragment = new EditBookmark();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putSerializable(ARG_BOOKMARK, bookmark);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTitle = getArguments().getString(ARG_TITLE);
            bookmark = (Bookmark) getArguments().getSerializable(ARG_BOOKMARK);
        }
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MiddleDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_bookmark, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txtTitle = view.findViewById(R.id.edit_bookmark_title);
        txtTitle.setText(mTitle);
        close = view.findViewById(R.id.close_dialog);
        confirm = view.findViewById(R.id.confirm);
        edtName = view.findViewById(R.id.edt_site_name);
        edtUrl = view.findViewById(R.id.edt_site_url);
        nameLayout = view.findViewById(R.id.edt_name_layout);
        urlLayout = view.findViewById(R.id.edt_url_layout);
        // With no bookmark, both fields start empty.
        if (bookmark != null) {
            edtName.setText(bookmark.getTitle());
            edtUrl.setText(bookmark.getUrl());
        }

        close.setOnClickListener(this);
        confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so the clicked view's id picks the action.
        switch (v.getId()) {
            case R.id.close_dialog:
                dismiss();
                break;
            case R.id.confirm:
                // Each field is checked on its own, so both errors can show at once, and a filled
                // field clears an error left by an earlier tap; e.g. an empty name with the url
                // cats sets only the name error.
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

                // The fields are read again for the combined test; the dialog converts, saves and
                // closes only when both are non-empty.
                if (!TextUtils.isEmpty(edtName.getText().toString()) && !TextUtils.isEmpty(edtUrl.getText().toString())) {
                    String alterUrl = edtUrl.getText().toString();
                    String url = "";
                    // Text that UrlUtils accepts as a url is passed through checkUrl. Any other
                    // text is encoded and appended to the search url for the stored search engine
                    // ("google" if none is stored), e.g. "cats" becomes that search prefix followed
                    // by "cats".
                    if (UrlUtils.isUrl(alterUrl)) {
                        url = UrlUtils.checkUrl(alterUrl);
                    } else {
                        SharedPreferences sp = mCtx.getSharedPreferences(
                                getString(R.string.pref_file_name), Context.MODE_PRIVATE);
                        String searchUrl = UrlUtils.getSearchUrl(sp.getString(
                                getString(R.string.pref_key_search_engine),
                                "google"));
                        url = searchUrl + Uri.encode(alterUrl);
                    }
                    // The title and then the url are set before save(), so a single save writes
                    // both.
                    if (bookmark != null) {
                        bookmark.setTitle(edtName.getText().toString());
                        bookmark.setUrl(url);
                        bookmark.save();
                        // After saving, the bookmark/history screen holding the list is told to
                        // leave selection mode.
                        BookmarkHistoryFragment bookmarkHistoryFragment =
                                (BookmarkHistoryFragment) getParentFragment();
                        // getParentFragment() returns null when no fragment added this dialog, and
                        // then the list is not refreshed.
                        if (null != bookmarkHistoryFragment) {
                            bookmarkHistoryFragment.closeChoose();
                        }
                    }

                    dismiss();
                } else {
                    // With a field left empty, the dialog stays open and this fixed toast appears
                    // alongside the field errors.
                    Toast.makeText(mCtx, "Name and Url is required", Toast.LENGTH_SHORT).show();
                }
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
