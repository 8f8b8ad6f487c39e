package browser.fast.light.models;

import org.litepal.crud.LitePalSupport;

import java.io.Serializable;
import java.util.Date;

/**
 * A saved bookmark (table "bookmark"). Serializable so EditBookmark can take it as an argument.
 * checked and itemTitle are list state only (a selection tick, a day header row) and not stored.
 */
public class Bookmark extends LitePalSupport implements Serializable {
    private long id;
    private String title;
    private String url;
    private Date createdAt;
    private transient boolean checked;
    private transient boolean itemTitle;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(boolean itemTitle) {
        this.itemTitle = itemTitle;
    }
}
