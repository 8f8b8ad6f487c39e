/*
 * Feeds a list widget with search engine entries, each row showing the engine's title and an icon
 * from the resource id the item returns. getView inflates a row only when no recycled view is
 * passed in; otherwise it reuses the ViewHolder stored in that view's tag. Every call rewrites
 * both title and icon for the requested position.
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
import browser.fast.light.models.SearchEngineItem;

import java.util.List;

/**
 * An adapter of available search engine list.
 */
public class SearchEnginesAdapter extends BaseAdapter
{
    private Context mContext;
    private List<SearchEngineItem> searchEngineList;

    public SearchEnginesAdapter(Context context, List<SearchEngineItem> data)
    {
        mContext = context;
        searchEngineList = data;
    }

    @Override
    public int getCount()
    {
        return searchEngineList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return searchEngineList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Positions double as ids, so an id is only valid for the current list order.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        ViewHolder holder;
        if (view == null)
        {
            view = LayoutInflater.from(mContext).inflate(R.layout.search_engine_item, parent, false);
            holder = new ViewHolder();
            holder.txtTitle = view.findViewById(R.id.search_engine_title);
            holder.imgIcon = view.findViewById(R.id.search_engine_icon);
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }
        // Title and icon are reset on every bind because a recycled row still shows its previous
        // entry.
        SearchEngineItem searchEngineItem = searchEngineList.get(position);
        holder.txtTitle.setText(searchEngineItem.getTitle());
        holder.imgIcon.setImageResource(searchEngineItem.getIcon());
        return view;
    }

    /**
     * Cached child views of one row, stored in the row's tag so they are looked up only once.
     */
    private class ViewHolder
    {
        TextView txtTitle;
        ImageView imgIcon;
    }
}
