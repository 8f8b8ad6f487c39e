/*
 * Shows CheckItem entries as rows with a title and a checkbox in a ListView-style list. getView
 * reuses recycled rows through a ViewHolder kept in the view's tag and sets each checkbox from the
 * item's checked state. The adapter adds no checkbox listener, so keeping CheckItem in step with
 * taps is left to its caller.
 */
package browser.fast.light.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import browser.fast.light.R;
import browser.fast.light.models.CheckItem;

import java.util.ArrayList;

public class CheckListAdapter extends BaseAdapter {
    private ArrayList<CheckItem> checkList;
    private Context mContext;

    public CheckListAdapter(Context ctx, ArrayList<CheckItem> list) {
        this.mContext = ctx;
        this.checkList = list;
    }

    @Override
    public int getCount() {
        return checkList.size();
    }

    @Override
    public Object getItem(int position) {
        return checkList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position serves as its id.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.checklist_item, parent, false);
            holder = new ViewHolder();
            holder.txtTitle = v.findViewById(R.id.check_item_title);
            holder.checkbox = v.findViewById(R.id.check_item_checkbox);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        CheckItem item = checkList.get(position);
        holder.txtTitle.setText(item.getTitle());
        // Reset on every bind, since a recycled row still shows the previous item's check.
        holder.checkbox.setChecked(item.isChecked());
        return v;
    }

    private class ViewHolder {
        private TextView txtTitle;
        private CheckBox checkbox;
    }
}
