/* Replacement for android.support.v4.app.ExpandableListFragment, which is in no support library (apps
 * kept their own copy under this package). A small working version written from BookmarksListFragment
 * and ShowBookmarkListFragment: a v4 Fragment whose view holds an ExpandableListView with the id
 * android.R.id.list (one is made when onCreateView is not overridden); the adapter and the child-click
 * callback are handed to that list. */
package android.support.v4.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class ExpandableListFragment extends Fragment implements ExpandableListView.OnChildClickListener {

    private ExpandableListAdapter mAdapter;
    private ExpandableListView mList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ExpandableListView list = new ExpandableListView(getActivity());
        list.setId(android.R.id.list);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View list = view.findViewById(android.R.id.list);
        if (!(list instanceof ExpandableListView)) {
            throw new RuntimeException("The fragment's view has no ExpandableListView with the id android.R.id.list");
        }
        mList = (ExpandableListView) list;
        mList.setOnChildClickListener(this);
        if (mAdapter != null) {
            mList.setAdapter(mAdapter);
        }
    }

    @Override
    public void onDestroyView() {
        mList = null;
        super.onDestroyView();
    }

    /**
     * Sets the adapter of the list; kept for the list when the view is not made yet.
     */
    public void setListAdapter(ExpandableListAdapter adapter) {
        mAdapter = adapter;
        if (mList != null) {
            mList.setAdapter(adapter);
        }
    }

    /**
     * @return the fragment's list, or {@code null} before its view is made.
     */
    public ExpandableListView getExpandableListView() {
        return mList;
    }

    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        return false;
    }
}
