package browser.fast.light.models;

import org.litepal.crud.LitePalSupport;

import java.util.Date;

/**
 * A home-screen shortcut (table "shortcut") with its icon as PNG bytes. addBtn marks the unsaved
 * "Add" cell at the end of the grid; it is not stored.
 */
public class Shortcut extends LitePalSupport {
    private long id;
    private String title;
    private String url;
    private byte[] icon;
    private Date createdAt;
    private transient boolean addBtn;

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

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public boolean getAddBtn() {
        return addBtn;
    }

    public void setAddBtn(boolean addBtn) {
        this.addBtn = addBtn;
    }
}
