package browser.fast.light.models;

import org.litepal.crud.LitePalSupport;

import java.util.Date;

/**
 * One visited page (table "history"). checked and itemTitle are list state only (a selection
 * tick, a day header row whose title is the date) and not stored.
 */
public class History extends LitePalSupport {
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
