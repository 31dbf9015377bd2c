/*
 * Groups the item views of a wrapped list adapter into horizontal LinearLayout rows, so that a
 * ListView can show them as a grid. Row count and row contents are worked out from the wrapped
 * adapter's count each time they are asked for. Observers are registered on the wrapped adapter,
 * so its change notifications reach the list directly. Each row hands its current children back to
 * the wrapped adapter as convert views, so item views are reused.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Lays out the views of a wrapped adapter in rows of a given number of
 * items, like a grid, so that a ListView can show them with its headers.
 * Gaps of {@code spacing} pixels separate the items and the list's edges.
 */
public class MultiItemRowListAdapter implements WrapperListAdapter {

    private final Context mContext;
    private final ListAdapter mAdapter;
    private final int mItemsPerRow;
    private final int mSpacing;

    public MultiItemRowListAdapter(Context context, ListAdapter adapter, int itemsPerRow, int spacing) {
        mContext = context;
        mAdapter = adapter;
        mItemsPerRow = itemsPerRow;
        mSpacing = spacing;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mAdapter;
    }

    @Override
    public int getCount() {
        // Ceiling division: 7 items at 3 per row give (7 + 2) / 3 = 3 rows, the last holding one
        // item; mItemsPerRow must be positive.
        return (mAdapter.getCount() + mItemsPerRow - 1) / mItemsPerRow;
    }

    @Override
    public Object getItem(int position) {
        // A row stands for its first item: row 2 at 3 per row returns wrapped item 6.
        return mAdapter.getItem(position * mItemsPerRow);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, which is why hasStableIds answers false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row is a LinearLayout of the one type, which is what lets getView cast
        // convertView.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * A row is not selectable as a whole: its items handle their own clicks.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // A change in the wrapped adapter thus makes the list redraw its rows.
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Each child has weight 1, so it takes an equal share even in a short row: at 3 per
            // row a lone item takes a third of the width.
            row.setWeightSum(mItemsPerRow);
            // Half the spacing as row padding plus half as child margin gives full spacing between
            // neighbouring items and at the row's edges: spacing 10 gives 5 + 5 both ways.
            row.setPadding(mSpacing / 2, mSpacing / 2, mSpacing / 2, mSpacing / 2);
            row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
        }

        int first = position * mItemsPerRow;
        // The last row may be short: 7 items at 3 per row give row 2 first = 6 and count = min(3,
        // 1) = 1.
        int count = Math.min(mItemsPerRow, mAdapter.getCount() - first);
        for (int i = 0; i < count; i++) {
            View oldChild = row.getChildAt(i);
            // The child now at this slot, or null if the row has fewer children, is offered as the
            // convert view.
            View child = mAdapter.getView(first + i, oldChild, row);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            params.setMargins(mSpacing / 2, mSpacing / 2, mSpacing / 2, mSpacing / 2);
            child.setLayoutParams(params);
            // When the wrapped adapter returned a different view, it replaces the one at index i
            // so the row keeps item order.
            if (child != oldChild) {
                if (oldChild != null) {
                    row.removeViewAt(i);
                }
                row.addView(child, i);
            }
        }
        // A reused row that held more items than this one, such as a full row reused for the short
        // last row, drops its extra children.
        if (row.getChildCount() > count) {
            row.removeViews(count, row.getChildCount() - count);
        }
        return row;
    }
}
