/*
 * Saves and reads History rows through LitePal. add and update both stamp createdAt with the
 * current time before saving, so an updated entry moves to the top of queryAll, which sorts newest
 * first. queryByUrl returns the first row with the given url.
 */
package browser.fast.light.controllers;

import browser.fast.light.models.History;

import java.util.Date;
import java.util.List;

import org.litepal.LitePal;

public class HistoryController {

    public void add(History history) {
        history.setCreatedAt(new Date());
        history.save();
    }

    public  List<History> queryAll() {
        return LitePal.order("createdat desc").find(History.class);
    }

    public void update(History history) {
        history.setCreatedAt(new Date());
        history.save();
    }

    public History queryByUrl(String url) {
        return LitePal.where("url=?", url).findFirst(History.class);
    }
}
