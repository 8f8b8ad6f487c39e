/*
 * Supplies rows for a list widget from InputHistory entries, each shown as its title next to an
 * earth icon. getView reuses recycled rows through a ViewHolder kept in the row's tag. It reads
 * the night-mode preference on every call, so a change in that setting shows on the next redraw
 * without recreating the adapter.
 */
package browser.fast.light.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import browser.fast.light.R;
import browser.fast.light.models.InputHistory;

import java.util.List;

public class InputHistoryAdapter extends BaseAdapter
{
    private Context mContext;
    private List<InputHistory> historyList;
    private SharedPreferences sp;

    public InputHistoryAdapter(Context context, List<InputHistory> data)
    {
        mContext = context;
        historyList = data;
        // The preferences file is opened once here, and the night-mode key is then read from it on
        // each getView.
        sp = mContext.getSharedPreferences(mContext.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
    }

    @Override
    public int getCount()
    {
        return historyList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return historyList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are just positions, so they do not stay with an entry across inserts or removals.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        ViewHolder holder;
        // A null view means nothing was recycled, so a row is inflated and its child views are
        // cached in the tag, letting later calls skip findViewById.
        if (view == null)
        {
            view = LayoutInflater.from(mContext).inflate(R.layout.input_url_history_item, parent, false);
            holder = new ViewHolder();
            holder.txtTitle = view.findViewById(R.id.history_title);
            holder.icon = view.findViewById(R.id.input_history_icon);
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }
        InputHistory his = historyList.get(position);
        holder.txtTitle.setText(his.getTitle());
        boolean night = sp.getBoolean(mContext.getString(R.string.pref_key_night_mode), false);
        if(night)
        {
            holder.txtTitle.setTextColor(mContext.getResources().getColor(R.color.white));
            holder.icon.setBackgroundResource(R.drawable.earth_night);
        }
        else
        {
            holder.txtTitle.setTextColor(mContext.getResources().getColor(R.color.black));
            holder.icon.setBackgroundResource(R.drawable.earth);
        }
        return view;
    }

    private class ViewHolder
    {
        TextView txtTitle;
        ImageView icon;
    }
}
