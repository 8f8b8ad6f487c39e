package browser.fast.light.models;

import org.litepal.crud.LitePalSupport;

import java.util.Date;

/**
 * A site reached from the address input (table "inputhistory"): its title and site root URL.
 */
public class InputHistory extends LitePalSupport {
    private long id;
    private String title;
    private String url;
    private Date createdAt;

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
}
