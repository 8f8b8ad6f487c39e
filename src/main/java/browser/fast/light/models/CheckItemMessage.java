package browser.fast.light.models;

/**
 * EventBus message with the number of rows now selected in a list being edited.
 */
public class CheckItemMessage {
    private final int number;

    public CheckItemMessage(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
