package browser.fast.light.models;

/**
 * One entry of the bottom menu: its title and its icon drawable resource id.
 */
public class BottomMenu {
    private final String title;
    private final int icon;

    public BottomMenu(String title, int icon) {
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
