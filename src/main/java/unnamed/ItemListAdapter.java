/*
 * Base adapter for the media lists and grids. setData replaces the item list and refreshes the
 * view. getView inflates a row only when none can be reused, then hands it to the subclass's bind
 * to fill.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * What the media tab's lists and grids share: the items set by setData and a row inflated from
 * one layout.
 */
public abstract class ItemListAdapter<T> extends BaseAdapter {
    protected final Context context;
    /**
     * Starts empty, so the count is 0 until setData is called.
     */
    protected List<T> items = new ArrayList<>();
    private final int layout;

    protected ItemListAdapter(Context context, int layout) {
        this.context = context;
        this.layout = layout;
    }

    public void setData(List<T> data) {
        // The list is copied, so later changes to the caller's list do not reach the adapter
        // unless setData is called again. A null list throws here.
        items = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across setData calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflation happens only when no recycled row is offered.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        // bind runs on every call, whether the row is new or recycled. It must set every view it
        // uses, or a recycled row keeps the previous item's values.
        bind(convertView, items.get(position));
        return convertView;
    }

    /**
     * Shows one item in its row.
     */
    protected abstract void bind(View row, T item);
}
