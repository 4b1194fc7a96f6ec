/*
 * Feeds a navigation list from DrawerListItem objects that mix two row kinds: selectable entries
 * with an icon, built from drawer_item, and non-clickable sub-headers, built from sub_header,
 * which can show a divider. getView reuses each row through a ViewHolder kept in the view's tag,
 * then paints the label, icon and selection colours. After setSelected, only the chosen entry is
 * marked selected and the list redraws.
 */
package calnetix.karaoke.sing.en.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import calnetix.karaoke.sing.en.R;
import calnetix.karaoke.sing.en.object.DrawerItem;
import calnetix.karaoke.sing.en.object.DrawerListItem;
import calnetix.karaoke.sing.en.object.SubHeader;

import java.util.List;

public class DrawerAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    /**
     * The caller's list is kept by reference, not copied, so changes made to it appear here after
     * the next notifyDataSetChanged.
     */
    private List<DrawerListItem> mObject;
    private Context mContext;

    public DrawerAdapter(Context context, List<DrawerListItem> object) {
        this.mObject = object;
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        this.layoutInflater = ((Activity) context).getLayoutInflater();
        this.mContext=context;
    }

    @Override
    public int getCount() {
        return mObject.size();
    }

    @Override
    public Object getItem(int position) {
        return mObject.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever items are added or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two row kinds, so getType must return 0 or 1; ListView uses this value to index its
        // pools of recycled views.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mObject.get(position).getType();
    }

    @Override
    public boolean isEnabled(int position) {
        // Only type 0 rows respond to clicks; sub-headers are drawn but cannot be picked from the
        // list.
        return getItemViewType(position)== 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // The view type picks the layout: the drawer_item root is itself the TextView, while
            // sub_header holds a label and a divider. A recycled convertView always comes from the
            // same type, so the holder read from its tag matches.
            if (getItemViewType(position)==0) {
                convertView = layoutInflater.inflate(
                        R.layout.drawer_item, parent, false);
                holder.lblName = (TextView) convertView;
            }
            else {
                convertView = layoutInflater.inflate(
                        R.layout.sub_header, parent, false);
                holder.lblName = (TextView) convertView.findViewById(R.id.lbl_name);
                holder.viewDivider=convertView.findViewById(R.id.view_divider);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DrawerListItem item = mObject.get(position);

        holder.lblName.setText(item.getLabel());
        // Entries get their icon on the left; sub-headers have every compound drawable cleared, so
        // their rows show no icon.
        if (item instanceof DrawerItem)
            holder.lblName.setCompoundDrawablesWithIntrinsicBounds(((DrawerItem) item).getIcon(), 0, 0, 0);
        else
            holder.lblName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        if (item instanceof DrawerItem) {
            if (item.isSelected()) {
                // Index 0 of getCompoundDrawables is the left icon set just above; SRC_ATOP tints
                // its visible pixels with the accent colour, matching the label. The unselected
                // branch removes the filter because a recycled row may still carry it.
                holder.lblName.getCompoundDrawables()[0].setColorFilter(mContext.getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_ATOP);
                holder.lblName.setTextColor(mContext.getResources().getColor(R.color.accent));
            } else {
                holder.lblName.getCompoundDrawables()[0].setColorFilter(null);
                holder.lblName.setTextColor(mContext.getResources().getColor(R.color.primary_text));
            }
        }
        else {
            // Any item that is not a DrawerItem is treated as a SubHeader; INVISIBLE keeps the
            // divider's space, so a header has the same height either way.
            if (((SubHeader) item).isDivider())
                holder.viewDivider.setVisibility(View.VISIBLE);
            else
                holder.viewDivider.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Clears every flag, marks the item at position and returns its label. For position 2 in a
     * five-item list, items 0, 1, 3 and 4 end unselected and item 2's label comes back. An
     * out-of-range position throws only after all flags were cleared.
     */
    public String setSelected(int position){
        for (DrawerListItem item:mObject
             ) {
               item.setSelected(false);
        }
        mObject.get(position).setSelected(true);
        notifyDataSetChanged();
        return mObject.get(position).getLabel();
    }

    /**
     * Caches the row's child views so getView skips repeated findViewById calls; viewDivider stays
     * null in type 0 rows.
     */
    private static class ViewHolder {
        private TextView lblName;
        private View viewDivider;
    }
}
