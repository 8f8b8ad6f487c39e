/*
 * Shows a RecyclerView list of History entries. Entries flagged as titles render as section
 * headers, and the rest render as rows with an icon, a title, a checkbox and, when editable, an
 * edit icon. getItemViewType picks the layout for each entry, onCreateViewHolder inflates the
 * matching holder, and onBindViewHolder fills it and wires its clicks. Row taps and edit-icon taps
 * go to the registered OnItemClickListener tagged ITEM or EDIT, and long presses go to
 * OnItemLongClickListener. Each checkbox change updates that entry and posts the new checked total
 * on the default EventBus.
 */
package browser.fast.light.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import browser.fast.light.R;
import browser.fast.light.models.CheckItemMessage;
import browser.fast.light.models.History;
import browser.fast.light.utils.Utils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> implements View.OnClickListener
{
    /**
     * View-type codes returned by getItemViewType and tested in onCreateViewHolder: 0 selects the
     * section header layout and 1 selects the row layout.
     */
    private static final int ITEM_TITLE = 0;
    private static final int ITEM_CONTENT = 1;
    private List<History> data;
    private Context mCtx;
    /**
     * Read both when a ContentHolder is built and on every bind, so changing it after holders
     * exist leaves those holders with no edit view; call setEditable before the list is first
     * shown.
     */
    private boolean editable = false;
    /**
     * Checked only during binding to show or hide checkboxes and edit icons, so rows need to be
     * rebound after setEditing for the change to appear.
     */
    private boolean editing;

    public boolean isEditing()
    {
        return editing;
    }

    public void setEditing(boolean editing)
    {
        this.editing = editing;
    }

    public HistoryAdapter(List<History> data, Context context)
    {
        this.data = data;
        mCtx = context;
    }

    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Headers and rows share one data list, so the view type follows each entry's own title
        // flag.
        if (data.get(position).isItemTitle())
            return ITEM_TITLE;
        return ITEM_CONTENT;
    }


    // Define listener member variable
    private OnItemClickListener listener;
    private OnItemLongClickListener longClickListener;

    // Define the listener interface
    public interface OnItemClickListener
    {
        void onClick(View v, ViewName view,int position);
    }

    public interface OnItemLongClickListener
    {
        void onClick(int position);
    }

    // Define the method that allows the parent activity or fragment to define the listener
    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.listener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener)
    {
        this.longClickListener = listener;
    }

    /**
     * Handles taps on the edit icon registered in ContentHolder; the position is read back from
     * the Integer tag that onBindViewHolder put on that view.
     */
    @Override
    public void onClick(View view)
    {
        // Passes the click on to the listener
        int position = (Integer) view.getTag();
        if (listener != null)
        {
            // check current click on which view?
            if(view.getId()==R.id.bookmark_edit)
            {
                Log.i("edit bookmark", position + "");
                listener.onClick(view, ViewName.EDIT, position);
            }
            else
            {
                listener.onClick(view,ViewName.ITEM, position);
            }
        }
    }

    /**
     * Header holder; only sectionTitle is looked up, so the row fields stay null.
     */
    public class TitleHolder extends ViewHolder
    {
        public TitleHolder(@NonNull View itemView)
        {
            super(itemView);
            sectionTitle = itemView.findViewById(R.id.section_title);
        }
    }

    /**
     * Row holder; the edit view is looked up and wired to the adapter's onClick only if editable
     * is true when the holder is built, otherwise it stays null.
     */
    public class ContentHolder extends ViewHolder
    {
        public ContentHolder(@NonNull View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.bookmark_title);
            icon = itemView.findViewById(R.id.history_site_icon);
            checkBox = itemView.findViewById(R.id.checkbox);
            if(editable)
            {
                edit = itemView.findViewById(R.id.bookmark_edit);
                edit.setOnClickListener(HistoryAdapter.this);
            }
        }
    }

    /**
     * Holds every field either layout may use, so binding works with one type and branches on the
     * entry.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView title;
        TextView sectionTitle;
        ImageView edit;
        ImageView icon;
        CheckBox checkBox;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View v;
        ViewHolder viewHolder;
        if (viewType == ITEM_TITLE)
        {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_section_title, parent, false);
            viewHolder = new TitleHolder(v);
        }
        else
        {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_item, parent, false);
            viewHolder = new ContentHolder(v);
        }
        return viewHolder;
    }



    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position)
    {
        final History item = data.get(position);
        if (item.isItemTitle())
        {
            // Night mode changes only the header background; in day mode the layout's own
            // background stays.
            holder.sectionTitle.setText(item.getTitle());
            if(Utils.isNightMode(mCtx))
                holder.sectionTitle.setBackgroundResource(R.color.sub_page_main_bg_night);
        }
        else
        {
            // A holder without a title view cannot show a row, so binding stops here rather than
            // touching views that were never looked up.
            if (holder.title == null)
            {
                Log.d("history", "holder title is null");
                return;
            }
            if (Utils.isNightMode(mCtx))
            {
                holder.title.setTextColor(mCtx.getResources().getColor(R.color.white));
                holder.icon.setBackgroundResource(R.drawable.earth_night);
            }
            else
            {
                holder.icon.setBackgroundResource(R.drawable.earth);
            }
            holder.title.setText(item.getTitle());
            if (editing)
            {
                if (editable)
                {
                    holder.edit.setVisibility(View.VISIBLE);
                }
                holder.checkBox.setVisibility(View.VISIBLE);

                if (!item.isItemTitle())
                {
                    // Detach the listener of a recycled holder so it does not update another item
                    holder.checkBox.setOnCheckedChangeListener(null);
                    holder.checkBox.setChecked(item.isChecked());
                }
            }
            else
            {
                if (editable)
                {
                    holder.edit.setVisibility(View.GONE);
                }
                holder.checkBox.setVisibility(View.GONE);
            }

            // This tag is the position that onClick reads back when the edit icon is tapped.
            if (editable)
                holder.edit.setTag(position);
            // Stores the new state on the entry at this position, then recounts every checked
            // entry; for example, with one entry already checked, checking a second posts
            // CheckItemMessage(2).
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    data.get(position).setChecked(isChecked);
                    int num = 0;
                    for (int i = 0; i < data.size(); i++)
                    {
                        if (data.get(i).isChecked())
                        {
                            num++;
                        }
                    }
                    EventBus.getDefault().post(new CheckItemMessage(num));
                }
            });
        }
        // Taps on the whole item, headers included, are forwarded with the bound position; nothing
        // is sent while no listener is registered.
        holder.itemView.setOnClickListener (new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Passes the click on to the listener
                if (listener != null)
                {
                    if(v.getId()==R.id.bookmark_edit)
                    {
                        listener.onClick(v, ViewName.EDIT,position);
                    }
                    else
                    {
                        listener.onClick(v,ViewName.ITEM, position);
                    }
                }
            }
        });

        // Long presses are reported for headers and rows alike; returning true consumes the event,
        // so no normal click follows.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                // Passes the long click on to the listener
                if (longClickListener != null)
                {
                    longClickListener.onClick(position);
                }
                return true;
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return data.size();
    }

    /**
     * Tells the click listener whether the edit icon or the item itself was tapped.
     */
    public enum ViewName{
        EDIT,
        ITEM;
    }

}
