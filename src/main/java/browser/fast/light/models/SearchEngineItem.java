package browser.fast.light.models;

/**
 * One search engine of the picker: its name (also the saved preference value) and its icon
 * drawable resource id.
 */
public class SearchEngineItem {
    private final String title;
    private final int icon;

    public SearchEngineItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
