/*
 * Wraps one DownloadFile in a final field so it travels as a single message object.
 */
package browser.fast.light.models;

public class DownloadMessage {
    public final DownloadFile file;

    public DownloadMessage(DownloadFile file) {
        this.file = file;
    }
}
