/*
 * Binds a list of Bookmark entries to a RecyclerView in which date section headers and bookmark
 * rows share one list. getItemViewType picks the header or row layout from isItemTitle, and
 * onCreateViewHolder builds the matching holder. onBindViewHolder then fills it and attaches
 * click, long-click and checkbox listeners keyed by the bound position. Two flags shape the rows:
 * editable decides whether rows get an edit button at all, and editing shows checkboxes for
 * selection. Each checkbox change stores the check on the Bookmark and posts the new count of
 * checked entries on the default EventBus.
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

import androidx.recyclerview.widget.RecyclerView;

import browser.fast.light.R;
import browser.fast.light.models.Bookmark;
import browser.fast.light.models.CheckItemMessage;
import browser.fast.light.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.ViewHolder>
    implements View.OnClickListener{

    /**
     * Held, not copied, so callers change this same list and then notify the adapter.
     */
    private List<Bookmark> data;
    private OnItemClickListener listener;
    private OnItemLongClickListener longClickListener;
    private Context mCtx;
    /**
     * Read when a ContentHolder is built, so it must be set before rows are created. Holders built
     * while it is false never look up the edit button and keep edit null, which is why every use
     * of edit checks this flag.
     */
    private boolean editable = false;
    /**
     * Shows checkboxes on bookmark rows. Like editable, it only affects rows bound after it
     * changes, because the setters below do not refresh the list.
     */
    private boolean editing;

    public boolean isEditing() {
        return editing;
    }

    public enum ViewName {
        EDIT,
        ITEM
    }

    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder.
     */
    private final static int ITEM_TITLE = 0;
    private final static int ITEM_CONTENT = 1;

    public BookmarkAdapter(List<Bookmark> data, Context context) {
        this.data = data;
        this.mCtx = context;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setEditing(boolean isEditing) {
        this.editing = isEditing;
    }

    /**
     * Header holder: only sectionTitle is filled and the row fields stay null, so binding must not
     * touch them for headers.
     */
    public class TitleHolder extends ViewHolder {
        public TitleHolder(View view) {
            super(view);
            sectionTitle = view.findViewById(R.id.section_title);
        }
    }

    /**
     * Row holder: it registers the adapter itself as the edit button's click listener, and that
     * listener reads the position from the button's tag set during binding.
     */
    public class ContentHolder extends ViewHolder {
        public ContentHolder(View view) {
            super(view);
            title = view.findViewById(R.id.bookmark_title);
            icon =  view.findViewById(R.id.history_site_icon);
            checkBox = view.findViewById(R.id.checkbox);
            if (editable) {
                edit = view.findViewById(R.id.bookmark_edit);
                edit.setOnClickListener(BookmarkAdapter.this);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (data.get(position).isItemTitle()) {
            return ITEM_TITLE;
        }
        return ITEM_CONTENT;
    }

    public interface OnItemClickListener {
        void onClick(View v, ViewName name, int pos);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemLongClickListener {
        void onClick(int pos);
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * Handles the edit button. The tag holds the position stored in onBindViewHolder; the
     * bookmark_edit id reports EDIT and any other id reports ITEM. With no listener set, the click
     * is dropped.
     */
    @Override
    public void onClick(View v) {
        int pos = (int) v.getTag();
        if (listener != null) {
            switch (v.getId()) {
                case R.id.bookmark_edit:
                    Log.i("edit bookmark", pos+"");
                    listener.onClick(v, ViewName.EDIT, pos);
                    break;
                default:
                    listener.onClick(v, ViewName.ITEM, pos);
                    break;
            }
        }
    }

    /**
     * Common base so one adapter type covers both layouts; each subclass fills only the fields its
     * own layout has.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView edit;
        ImageView icon;
        TextView sectionTitle;
        CheckBox checkBox;

        public ViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public BookmarkAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BookmarkAdapter.ViewHolder holder;
        if (viewType == ITEM_TITLE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.bookmark_section_title, parent, false);
            holder = new BookmarkAdapter.TitleHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.bookmark_item, parent, false);
            holder = new BookmarkAdapter.ContentHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        Bookmark item = data.get(position);
        if (item.isItemTitle()) {
            // Headers show only the day of getCreatedAt, in year-month-day form; a new formatter
            // is made on each bind.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            holder.sectionTitle.setText(sdf.format(item.getCreatedAt()));
        } else {
            // Night mode uses white title text and the night globe icon; day mode only sets the
            // day icon.
            if (Utils.isNightMode(mCtx)) {
                holder.title.setTextColor(mCtx.getResources().getColor(R.color.white));
                holder.icon.setBackgroundResource(R.drawable.earth_night);
            } else {
                holder.icon.setBackgroundResource(R.drawable.earth);
            }
            holder.title.setText(item.getTitle());


            // The edit icon shows only when both editing and editable are true. Checkboxes depend
            // on editing alone. The listener of the row bound before is dropped first, so
            // restoring the check state does not write to that row.
            holder.checkBox.setOnCheckedChangeListener(null);
            if (editing) {
                if (editable) {
                    holder.edit.setVisibility(View.VISIBLE);
                }
                holder.checkBox.setVisibility(View.VISIBLE);
                if (!item.isItemTitle()) {
                    holder.checkBox.setChecked(item.isChecked());
                }
            } else {
                if (editable) {
                    holder.edit.setVisibility(View.GONE);
                }
                holder.checkBox.setVisibility(View.GONE);
            }

            if (editable) {
                // The tag lets the adapter-level onClick recover this row's position.
                holder.edit.setTag(position);
            }
            // position is captured when the row is bound. Each change recounts checks over the
            // whole list, headers included, and posts that count: for example, three bookmarks
            // with two checked posts 2.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    data.get(position).setChecked(isChecked);
                    int checkedNum = 0;
                    for (int i=0; i<data.size(); i++) {
                        if (data.get(i).isChecked()) {
                            checkedNum++;
                        }
                    }
                    EventBus.getDefault().post(new CheckItemMessage(checkedNum));
                }
            });
        }
        // Clicks on the whole row, header or bookmark, go to the item listener with the bound
        // position. The id checked here is the row view's own id.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    switch (v.getId()) {
                        case R.id.bookmark_edit:
                            listener.onClick(v, ViewName.EDIT, position);
                            break;
                        default:

                                listener.onClick(v, ViewName.ITEM, position);

                            break;
                    }
                }
            }
        });

        // Returning true consumes the long press even when no listener is set, so no click follows
        // it.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null) {
                    longClickListener.onClick(position);
                }
                return true;
            }
        });

    }


    @Override
    public int getItemCount() {
        return data.size();
    }
}
