/*
 * Stores and reads Bookmark rows through LitePal. Both add methods and update set createdAt to the
 * current time before saving, so queryAll, sorted by createdat descending, lists the most recently
 * added or updated bookmark first. queryByUrl returns the first row whose url equals the argument.
 */
package browser.fast.light.controllers;

import browser.fast.light.models.Bookmark;

import java.util.Date;
import java.util.List;

import org.litepal.LitePal;

public class BookmarkController {

    public void add(Bookmark bookmark) {
        bookmark.setCreatedAt(new Date());
        bookmark.save();
    }

    public void add(String title, String url) {
        Bookmark bm = new Bookmark();
        bm.setTitle(title);
        bm.setUrl(url);
        bm.setCreatedAt(new Date());
        bm.save();
    }

    public  List<Bookmark> queryAll() {
        return LitePal.order("createdat desc").find(Bookmark.class);
    }

    public void update(Bookmark bookmark) {
        bookmark.setCreatedAt(new Date());
        bookmark.save();
    }

    public Bookmark queryByUrl(String url) {
        return LitePal.where("url=?", url).findFirst(Bookmark.class);
    }
}
