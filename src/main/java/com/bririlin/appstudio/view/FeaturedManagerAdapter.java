package com.bririlin.appstudio.view;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.FeaturedManagerActivity;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;

import java.util.List;

/**
 * The issues of the featured list and of a publication's library, each shown
 * by a {@link FeaturedItemView}.
 */
public class FeaturedManagerAdapter extends BaseAdapter {

    private final Activity mActivity;
    private List<FeaturedItem> mFeaturedItems;

    public FeaturedManagerAdapter(Activity activity, List<FeaturedItem> featuredItems) {
        mActivity = activity;
        mFeaturedItems = featuredItems;
    }

    /**
     * Shows a new list; the items of the old one stop listening to events.
     */
    public void changeFeaturedItemList(List<FeaturedItem> featuredItems) {
        for (FeaturedItem item : mFeaturedItems) {
            item.cleanUp();
        }
        mFeaturedItems = featuredItems;
        notifyDataSetChanged();
    }

    /**
     * Reloads the issues from the database, whose state may have changed
     * while another screen was shown.
     */
    public void refresh() {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        for (FeaturedItem item : mFeaturedItems) {
            item.refresh(db);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFeaturedItems.size();
    }

    @Override
    public FeaturedItem getItem(int position) {
        return mFeaturedItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getItemId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean isSmartPhone = AppStudioCore.getInstance().isSmartPhone();
        FeaturedItemView itemView;
        if (convertView instanceof FeaturedItemView) {
            itemView = (FeaturedItemView) convertView;
        } else {
            int layout = isSmartPhone ? R.layout.featured_item : R.layout.featured_item_tablet;
            itemView = (FeaturedItemView) LayoutInflater.from(mActivity).inflate(layout, parent, false);
        }
        // The featured list holds the latest issue of each publication, so it
        // names the publication (a tap opens its library); a library doesn't.
        boolean showPublication = mActivity instanceof FeaturedManagerActivity;
        // A long press on an issue offers to delete it.
        itemView.setFeaturedItem(getItem(position), PageOrientation.getAppOrientation(),
                showPublication, true, isSmartPhone);
        return itemView;
    }
}
