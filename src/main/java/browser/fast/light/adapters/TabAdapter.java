/*
 * Lists open tabs through BaseQuickAdapter, which inflates the tab item layout and calls convert
 * for each bound row; DraggableModule adds that library's drag support. convert highlights the row
 * at activeIndex with the blue rounded background and shows each tab's title. It shows the tab's
 * thumbnail, or the home image when the tab has none.
 */
package browser.fast.light.adapters;

import browser.fast.light.R;
import browser.fast.light.models.Tab;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.DraggableModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class TabAdapter extends BaseQuickAdapter<Tab, BaseViewHolder> implements DraggableModule {

    private List<Tab> mTabList;
    /**
     * Position of the highlighted tab, compared against each holder's adapter position; rows must
     * be rebound after setActiveIndex for the highlight to move.
     */
    private int activeIndex = 0;

    public TabAdapter(List<Tab> tabList) {
        super(R.layout.tab_manage_item, tabList);
    }

    public void setActiveIndex(int index) {
        activeIndex = index;
    }

    public int getActiveIndex() {
        return activeIndex;
    }

    @Override
    protected void convert(BaseViewHolder holder, Tab tab) {
        // Compares the holder's current position, not the tab object, so moving tabs needs
        // activeIndex updated to follow.
        if(activeIndex == holder.getAdapterPosition()) {
            holder.setBackgroundResource(R.id.tab_item_layout, R.drawable.shape_corner_blue);
        } else {
            holder.setBackgroundResource(R.id.tab_item_layout, R.drawable.shape_corner);
        }
        holder.setText(R.id.tab_item_title, tab.getTitle());
        if(tab.getThumbnail() != null)
            holder.setImageBitmap(R.id.tab_item_thumbnail, tab.getThumbnail());
        else
            holder.setImageResource(R.id.tab_item_thumbnail, R.drawable.home);
    }
}
