/*
 * Provides grid cells for saved site shortcuts, each with a name, a site icon and a delete button.
 * getView reuses recycled cells through a ViewHolder kept in the tag and shows or hides the delete
 * button from showDelete. It sets the text colour from the night-mode preference and routes delete
 * taps to the listener given to setOnItemDeleteClickListener, passing the cell's position. That
 * listener is only read when a delete button is tapped, so it must be set before one can be
 * tapped.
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
import browser.fast.light.models.Shortcut;
import browser.fast.light.utils.Utils;

import java.util.List;

public class ShortcutAdapter extends BaseAdapter {
    private Context mContext;
    private List<Shortcut> shortcuts;
    /**
     * Starts false in the constructor and is read in every getView to decide whether the delete
     * button shows.
     */
    private Boolean showDelete;
    private SharedPreferences sp;

    public ShortcutAdapter(Context context, List<Shortcut> data)
    {
        mContext = context;
        shortcuts = data;
        showDelete = false;
        sp = mContext.getSharedPreferences(mContext.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
    }

    @Override
    public int getCount()
    {
        return shortcuts.size();
    }

    @Override
    public Object getItem(int position)
    {
        return shortcuts.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * position is final because the delete listener created below captures it.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        ViewHolder holder;
        if (view == null)
        {
            view = LayoutInflater.from(mContext).inflate(R.layout.sites_grid_item, parent, false);
            holder = new ViewHolder();
            holder.imgDelete = view.findViewById(R.id.delete_site);
            holder.imgSiteIcon = view.findViewById(R.id.site_icon);
            holder.txtSiteName = view.findViewById(R.id.site_name);
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }
        // Visibility is set in both directions because a recycled cell may still carry the
        // previous state.
        if(showDelete)
            holder.imgDelete.setVisibility(View.VISIBLE);
        else
            holder.imgDelete.setVisibility(View.GONE);
        boolean night = sp.getBoolean(mContext.getString(R.string.pref_key_night_mode), false);
        if(night)
            holder.txtSiteName.setTextColor(mContext.getResources().getColor(R.color.white));
        else
            holder.txtSiteName.setTextColor(mContext.getResources().getColor(R.color.black));
        // A new listener is attached on each bind so the captured position matches the item now in
        // this cell.
        holder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemDeleteListener.onDeleteClick(position);
            }
        });
        holder.txtSiteName.setText(shortcuts.get(position).getTitle());

        // A stored icon is a byte array turned into a Bitmap by Utils.Bytes2Bitmap; without one
        // the bundled default image is used.
        if(shortcuts.get(position).getIcon() != null)
        {
            holder.imgSiteIcon.setImageBitmap(Utils.Bytes2Bitmap(shortcuts.get(position).getIcon()));
        }
        else
            holder.imgSiteIcon.setImageResource(R.drawable.defualt_site);

        return view;
    }

    public void setShowDelete(Boolean show)
    {
    }

    private class ViewHolder
    {
        ImageView imgSiteIcon;
        ImageView imgDelete;
        TextView txtSiteName;
    }

    private onItemDeleteListener mOnItemDeleteListener;
    public void setOnItemDeleteClickListener(onItemDeleteListener listener)
    {
        mOnItemDeleteListener = listener;
    }

    /**
     * Receives the position of the shortcut whose delete button was tapped.
     */
    public interface onItemDeleteListener
    {
        void onDeleteClick(int i);
    }

}
