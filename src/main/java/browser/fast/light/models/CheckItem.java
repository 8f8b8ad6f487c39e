package browser.fast.light.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of a single-choice list: the shown title, the value stored when it is picked, and
 * whether it is the current choice. Parcelable so a list of them rides in fragment arguments.
 */
public class CheckItem implements Parcelable {
    private String title;
    private String value;
    private boolean checked;

    public CheckItem(String title, String value, boolean checked) {
        this.title = title;
        this.value = value;
        this.checked = checked;
    }

    protected CheckItem(Parcel in) {
        title = in.readString();
        value = in.readString();
        checked = in.readByte() != 0;
    }

    public static final Creator<CheckItem> CREATOR = new Creator<CheckItem>() {
        @Override
        public CheckItem createFromParcel(Parcel in) {
            return new CheckItem(in);
        }

        @Override
        public CheckItem[] newArray(int size) {
            return new CheckItem[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(value);
        dest.writeByte((byte) (checked ? 1 : 0));
    }
}
