/*
 * Supplies BottomMenu entries to a ListView-style list, one row with a title and an icon per
 * entry. getView inflates a row only when it gets no recycled view, and keeps the looked-up views
 * in a ViewHolder stored as the view's tag, so recycled rows skip the lookups.
 */
package browser.fast.light.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import browser.fast.light.R;
import browser.fast.light.models.BottomMenu;
import browser.fast.light.utils.Utils;

import java.util.List;

public class BottomDialogAdapter extends BaseAdapter {

    private List<BottomMenu> menus;
    private Context mCtx;

    public BottomDialogAdapter(List<BottomMenu> menus, Context ctx) {
        this.menus = menus;
        this.mCtx = ctx;
    }

    @Override
    public int getCount() {
        return menus.size();
    }

    @Override
    public Object getItem(int position) {
        return menus.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // convertView is null when there is no row to recycle; otherwise it was made here earlier
        // and carries a ViewHolder tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mCtx).inflate(R.layout.bottom_menu_item, parent, false);
            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.bt_menu_txt);
            holder.icon = convertView.findViewById(R.id.bt_menu_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BottomMenu menu = menus.get(position);
        holder.title.setText(menu.getTitle());
        holder.icon.setImageResource(menu.getIcon());
        // Night mode turns the title white; day mode leaves the layout's own color.
        if (Utils.isNightMode(mCtx)) {
            holder.title.setTextColor(mCtx.getResources().getColor(R.color.white));
        }
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // The row's position serves as its id.
        return position;
    }

    private class ViewHolder {
        TextView title;
        ImageView icon;
    }
}
