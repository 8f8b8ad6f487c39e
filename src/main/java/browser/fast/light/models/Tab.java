package browser.fast.light.models;

import android.graphics.Bitmap;

import org.litepal.crud.LitePalSupport;

/**
 * An open tab (table "tab"): its title and URL are stored; the thumbnail is only carried for the
 * tab manager's list and is not stored.
 */
public class Tab extends LitePalSupport {
    private long id;
    private String title;
    private String url;
    private transient Bitmap thumbnail;

    public Tab() {
    }

    public Tab(String title, String url, Bitmap thumbnail) {
        this.title = title;
        this.url = url;
        this.thumbnail = thumbnail;
    }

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

    public Bitmap getThumbnail() {
        return thumbnail;
    }
}
