/*
 * Fills the featured screen's list with PublicationHelper's featured items, arranged several per
 * row.
 */
package com.bririlin.appstudio.activities;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.PublicationHelper;
import com.bririlin.appstudio.view.FeaturedItem;
import com.bririlin.appstudio.view.FeaturedManagerAdapter;
import com.bririlin.appstudio.view.MultiItemRowListAdapter;

import java.util.List;

public class FeaturedManagerActivity extends BaseFeaturedManagerActivity {

    /**
     * The first call builds the adapter and wraps it in a multi-column row adapter. Later calls
     * only hand the fresh list to the existing adapter.
     */
    @Override
    protected void doSetupListView() {
        List<FeaturedItem> featuredItems = PublicationHelper.getFeaturedItems();
        
        if (mFeaturedAdapter == null) {
            mFeaturedAdapter = new FeaturedManagerAdapter(this, featuredItems);
            MultiItemRowListAdapter wrapperAdapter = new MultiItemRowListAdapter(this, mFeaturedAdapter,
                    mNumFeaturedCols, getMargin());
            mListView.setAdapter(wrapperAdapter);
        } else {
            mFeaturedAdapter.changeFeaturedItemList(featuredItems);
        }
        
        setTitle(R.string.featured);
    }

    @Override
    protected void setEmptyTextMessage() {
        // Nothing to do here
    }

}
