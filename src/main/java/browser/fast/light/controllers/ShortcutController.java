/*
 * Saves, reads and deletes Shortcut rows through LitePal, and keeps a Context only to build the
 * extra add-button entry. add and update stamp createdAt with the current time before saving.
 * queryAll lists the newest first. queryAllWithAdd lists the oldest first and appends an unsaved
 * Shortcut flagged as the add button, titled from R.string.add, whose icon is R.drawable.add2
 * encoded through Utils.Bitmap2Bytes.
 */
package browser.fast.light.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import browser.fast.light.R;
import browser.fast.light.models.Shortcut;
import browser.fast.light.utils.Utils;

import java.util.Date;
import java.util.List;

import org.litepal.LitePal;

public class ShortcutController {
    Context context;

    public ShortcutController(Context context) {
        this.context = context;
    }

    public void add(Shortcut shortcut) {
        shortcut.setCreatedAt(new Date());
        shortcut.save();
    }

    public void add(String title, String url, Bitmap bitmap) {
        Shortcut shortcut = new Shortcut();
        shortcut.setUrl(url);
        shortcut.setTitle(title);
        // With a null bitmap the icon is left unset rather than encoded.
        if (bitmap != null) shortcut.setIcon(Utils.Bitmap2Bytes(bitmap));
        shortcut.setCreatedAt(new Date());
        shortcut.save();
    }

    public List<Shortcut> queryAll() {
        return LitePal.order("createdat desc").find(Shortcut.class);
    }

    public List<Shortcut> queryAllWithAdd() {
        // Ascending order puts the newest shortcut last, just before the add button that is
        // appended below.
        List<Shortcut> shortcuts = LitePal.order("createdat").find(Shortcut.class);
        Shortcut addbtn = new Shortcut();
        addbtn.setTitle(context.getString(R.string.add));
        addbtn.setIcon(Utils.Bitmap2Bytes(BitmapFactory.decodeResource(context.getResources(), R.drawable.add2)));
        // This entry is never saved, so it exists only in the returned list and is rebuilt on
        // every call.
        addbtn.setAddBtn(true);

        shortcuts.add(addbtn);
        return shortcuts;
    }

    public void update(Shortcut shortcut) {
        shortcut.setCreatedAt(new Date());
        shortcut.save();
    }

    public Shortcut queryByUrl(String url) {
        return LitePal.where("url=?", url).findFirst(Shortcut.class);
    }

    public void delete(Shortcut shortcut) {
        // Deletes by the row's id, so the passed object must be one that was loaded or saved with
        // an id.
        LitePal.delete(Shortcut.class, shortcut.getId());
    }

    public void delete(long id) {
        LitePal.delete(Shortcut.class, id);
    }
}
