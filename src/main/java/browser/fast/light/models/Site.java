/*
 * Serializable model of a site entry: id, name, URL, icon, creation time text, and flags marking
 * an add entry, a checked box and a title row. Every constructor sets checked and isAdd to false;
 * those without an id leave it 0, and those without createdAt leave it null. The icon is
 * transient, so a Site restored through Java serialization has a null icon and must have it set
 * again.
 */
package browser.fast.light.models;

import android.graphics.Bitmap;

import java.io.Serializable;

public class Site implements Serializable {
    private int id;
    /**
     * Bitmap is not Serializable, so without transient, serializing a Site that holds an icon
     * would throw NotSerializableException.
     */
    private transient Bitmap siteIcon;
    private String siteName;
    private String siteUrl;
    private String createdAt;
    /**
     * Boxed, unlike the other flags; every constructor sets it false, but setIsAdd accepts null
     * and getIsAdd returns whatever was stored.
     */
    private Boolean isAdd;
    private boolean checked;// 复选框的状态
    /**
     * Starts false in every constructor, set either explicitly or by the field default.
     */
    private boolean isItemTitle;//代表Title

    /**
     * The no-argument constructor leaves id at 0 and all strings and the icon null.
     */
    public Site() {
        checked = false;
        isAdd = false;
        isItemTitle = false;
    }

    public Site(int id, String siteName, Bitmap siteIcon, String siteUrl) {
        this.id = id;
        this.siteName = siteName;
        this.siteIcon = siteIcon;
        this.siteUrl = siteUrl;
        checked = false;
        isAdd = false;
    }

    public Site(int id, String siteName, Bitmap siteIcon, String siteUrl, String createdAt) {
        this.id = id;
        this.siteName = siteName;
        this.siteIcon = siteIcon;
        this.siteUrl = siteUrl;
        checked = false;
        isAdd = false;
        this.createdAt = createdAt;
    }

    public Site(String siteName, Bitmap siteIcon, String siteUrl) {
        this.siteName = siteName;
        this.siteIcon = siteIcon;
        this.siteUrl = siteUrl;
        checked = false;
        isAdd = false;
    }

    public Site(String siteName, Bitmap siteIcon, String siteUrl, String createdAt) {
        this.siteName = siteName;
        this.siteIcon = siteIcon;
        this.siteUrl = siteUrl;
        checked = false;
        isAdd = false;
        this.createdAt = createdAt;
    }

    public Site(String siteName, String siteUrl) {
        this.siteName = siteName;
        this.siteUrl = siteUrl;
        checked = false;
        isAdd = false;
        this.isItemTitle = false;
    }

    public Site(String siteName, String siteUrl, String createdAt) {
        this.siteName = siteName;
        this.siteUrl = siteUrl;
        checked = false;
        isAdd = false;
        this.createdAt = createdAt;
        this.isItemTitle = false;
    }

    public Boolean getIsAdd() {
        return isAdd;
    }

    public void setIsAdd(Boolean isAdd) {
        this.isAdd = isAdd;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isItemTitle() {
        return isItemTitle;
    }

    public void setItemTitle(boolean itemTitle) {
        isItemTitle = itemTitle;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public Bitmap getSiteIcon() {
        return siteIcon;
    }

    public void setSiteIcon(Bitmap bitmap) {
        this.siteIcon = bitmap;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
