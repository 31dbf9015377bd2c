package com.bririlin.appstudio.smartphone.view;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Aggregates an arbitrary number of {@link ListAdapter}s into a single {@link ListAdapter}
 */
public class AggregateListAdapter extends BaseAdapter {

    protected List<ListAdapter> adapters = new ArrayList<ListAdapter>();

    /**
     * Forwards data set changes of the aggregated adapters to this adapter.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    /**
     * All methods read the adapters through this method, so a subclass can supply another list.
     */
    protected List<ListAdapter> getCurrentAdapters() {
        return adapters;
    }

    /**
     * Adds an adapter to the list.
     * @param adapter source.
     */
    public void addAdapter(ListAdapter adapter) {
        List<ListAdapter> adapters = getCurrentAdapters();
        // An observer may only be registered once per adapter
        boolean alreadyAdded = adapters.contains(adapter);
        adapters.add(adapter);
        if (!alreadyAdded) {
            adapter.registerDataSetObserver(observer);
        }
        // The aggregated count and positions change, so attached views must refresh.
        notifyDataSetChanged();
    }

    /**
     * Remove an adapter from the list, if any.
     * The adapter will no longer be notifying of data set changes to this adapters.
     *
     * @param adapter adapter to be removed.
     */
    public void removeAdapter(ListAdapter adapter) {
        List<ListAdapter> adapters = getCurrentAdapters();
        // The same adapter can be in the list more than once, so the observer stays registered
        // until its last copy is removed.
        if (adapters.remove(adapter) && !adapters.contains(adapter)) {
            adapter.unregisterDataSetObserver(observer);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter where the {@code position} is in their count range.
     * @param position position in the aggregated list.
     * @return the adapter holding that position, or null if none does.
     */
    protected ListAdapter adapterForPosition(int position) {
        ListAdapter result = null;
        List<ListAdapter> adapters = getCurrentAdapters();
        int totalForAdaptersSeen = 0;
        // Adapters with a count of zero never satisfy the check and are skipped. With counts 3, 0,
        // 4, position 5 lands in the third adapter.
        for (int i = 0; i < adapters.size() && result == null; i++) {
            ListAdapter adapter = adapters.get(i);
            totalForAdaptersSeen += adapter.getCount();
            if (totalForAdaptersSeen > position) {
                result = adapter;
            }
        }
        return result;
    }

    /**
     * Returns the number of positions before the adapter copy holding {@code position}
     * @param position position in the aggregated list.
     * @return integer value.
     */
    private int offsetForPosition(int position) {
        // This must skip adapters the same way adapterForPosition does. With counts 3, 0, 4,
        // position 5 gives offset 3 and a local index of 2.
        int result = 0;
        List<ListAdapter> adapters = getCurrentAdapters();
        for (int i = 0; i < adapters.size(); i++) {
            int count = adapters.get(i).getCount();
            if (result + count > position) {
                break;
            }
            result += count;
        }
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        // Each adapter's view types are shifted past the types of all adapters before it, keeping
        // every result below getViewTypeCount(). With type counts 2 and 3, the second adapter's
        // type 1 is reported as 3.
        ListAdapter adapter = adapterForPosition(position);
        int offset = offsetForPosition(position);
        int realIndex = position - offset;
        int totalTypesBeforeThis = 0;
        List<ListAdapter> adapters = getCurrentAdapters();
        // indexOf finds the first copy of an adapter added twice, so all its copies share one type
        // range.
        int indexOfAdapter = adapters.indexOf(adapter);
        for (int i = 0; i < indexOfAdapter; i++) {
            ListAdapter otherAdapter = adapters.get(i);
            totalTypesBeforeThis += otherAdapter.getViewTypeCount();
        }
        return adapter.getItemViewType(realIndex) + totalTypesBeforeThis;
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        List<ListAdapter> adapters = getCurrentAdapters();
        for (ListAdapter adapter : adapters) {
            count += adapter.getViewTypeCount();
        }
        // The view type count has to be non-zero even without any adapters
        if (count == 0) count++;
        return count;
    }

    @Override
    public boolean isEnabled(int position) {
        // The position must be below getCount(); otherwise no adapter is found.
        ListAdapter adapter = adapterForPosition(position);
        int offset = offsetForPosition(position);
        int realIndex = position - offset;
        return adapter.isEnabled(realIndex);
    }

    @Override
    public int getCount() {
        int count = 0;
        List<ListAdapter> adapters = getCurrentAdapters();
        for (ListAdapter adapter : adapters) {
            count += adapter.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        ListAdapter adapter = adapterForPosition(position);
        int offset = offsetForPosition(position);
        int realIndex = position - offset;
        return adapter.getItem(realIndex);
    }

    @Override
    public long getItemId(int position) {
        ListAdapter adapter = adapterForPosition(position);
        int offset = offsetForPosition(position);
        int realIndex = position - offset;
        return adapter.getItemId(realIndex);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ListAdapter adapter = adapterForPosition(position);
        int offset = offsetForPosition(position);
        int realIndex = position - offset;
        return adapter.getView(realIndex, view, viewGroup);
    }

}
