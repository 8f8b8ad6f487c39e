/*
 * Holds one download as a LitePal row plus an unsaved selection flag. It also derives, from the
 * extension of the stored file name, the MIME type to open the file with. The getters and setters
 * only read and write fields; getMimeType is the one value worked out from them.
 */
package browser.fast.light.models;

import android.webkit.MimeTypeMap;

import org.litepal.crud.LitePalSupport;

import java.util.Date;
import java.util.Locale;

/**
 * One download (table "downloadfile"), found by its FileDownloader task id. status: -1 new,
 * 0 pending, 1 downloading, 2 completed, 3 paused, 4 failed. checked is list state only.
 */
public class DownloadFile extends LitePalSupport {
    private long id;
    private String url;
    private String fileName;
    private String fileType;
    private long fileSize;
    private long savedSize;
    private int status;
    private int taskId;
    private Date downloadDate;
    private transient boolean checked;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The extension, e.g. "apk".
     */
    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getSavedSize() {
        return savedSize;
    }

    public void setSavedSize(long savedSize) {
        this.savedSize = savedSize;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public void setDownloadDate(Date downloadDate) {
        this.downloadDate = downloadDate;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * The MIME type of the file name's extension; any type when the extension is unknown.
     */
    public String getMimeType() {
        // fileName must be set, because a null name throws here. With no dot, lastIndexOf gives
        // -1, so the whole name is taken as the extension: "Report.PDF" gives "pdf", and "README"
        // gives "readme".
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // MimeTypeMap returns null for an extension it does not know, so the wildcard type is
        // returned instead.
        return mime != null ? mime : "*/*";
    }
}
