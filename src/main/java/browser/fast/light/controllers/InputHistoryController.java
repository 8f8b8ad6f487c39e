/*
 * Persists InputHistory rows with LitePal. Every add or update resets createdAt to now before
 * saving, which is the key queryAll sorts on, newest first. queryByUrl fetches the first row whose
 * url column matches.
 */
package browser.fast.light.controllers;

import browser.fast.light.models.InputHistory;

import java.util.Date;
import java.util.List;

import org.litepal.LitePal;

public class InputHistoryController {

    public void add(InputHistory history) {
        history.setCreatedAt(new Date());
        history.save();
    }

    public List<InputHistory> queryAll() {
        return LitePal.order("createdat desc").find(InputHistory.class);
    }

    public void update(InputHistory history) {
        history.setCreatedAt(new Date());
        history.save();
    }

    public InputHistory queryByUrl(String url) {
        return LitePal.where("url=?", url).findFirst(InputHistory.class);
    }
}
