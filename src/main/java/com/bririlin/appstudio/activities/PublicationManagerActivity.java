/*
 * Fills the featured-list screen of the base activity with the issues of one publication, along
 * with its subscriptions and its empty-list text. Each of the three overrides reads the
 * publication's config anew through getConfig. The config id comes from the EXTRA_KEY_CONFIG_ID
 * extra when the intent has it, else from the app's own config record. A config that cannot be
 * read becomes null, and that null is passed on to the helpers.
 */
package com.bririlin.appstudio.activities;

import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.PublicationHelper;
import com.bririlin.appstudio.view.FeaturedItem;
import com.bririlin.appstudio.view.FeaturedManagerAdapter;
import com.bririlin.appstudio.view.MultiItemRowListAdapter;

import java.util.List;

/**
 * The library: every issue of one publication, the one whose config id the
 * extra EXTRA_KEY_CONFIG_ID holds, or the app's own publication.
 */
public class PublicationManagerActivity extends BaseFeaturedManagerActivity {

    private static final String TAG = PublicationManagerActivity.class.getSimpleName();

    public static final String EXTRA_KEY_CONFIG_ID = "EXTRA_KEY_CONFIG_ID";

    @Override
    protected void doSetupListView() {
        // The items are rebuilt from the config on each call, so calling this again picks up
        // issues added since.
        List<FeaturedItem> issueItems = PublicationHelper.getPublicationItems(getConfig(), false);

        // The first call builds the adapter chain, wrapping the issue adapter in a row adapter
        // that lays items mNumFeaturedCols to a row. Later calls only swap the list inside the
        // existing adapter.
        if (mFeaturedAdapter == null) {
            mFeaturedAdapter = new FeaturedManagerAdapter(this, issueItems);
            MultiItemRowListAdapter wrapperAdapter = new MultiItemRowListAdapter(this, mFeaturedAdapter,
                    mNumFeaturedCols, getMargin());
            mListView.setAdapter(wrapperAdapter);
        } else {
            mFeaturedAdapter.changeFeaturedItemList(issueItems);
        }

        setTitle(R.string.library);
    }

    /** The subscriptions on sale for this publication: its config's, as the config parser keeps them. */
    @Override
    protected List<Subscription> getAvailableSubscriptions() {
        ApplicationConfig config = getConfig();
        // A config that could not be read gives a null id here.
        return Subscription.getAvailableSubscriptions(config != null ? config._id : null);
    }

    @Override
    protected void setEmptyTextMessage() {
        mEmptyTextView.setText(R.string.library_empty);
    }

    private ApplicationConfig getConfig() {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        try {
            // The extra takes precedence over the app's own record. The default of 0 is never
            // used, since the extra is known to be present.
            if (getIntent().hasExtra(EXTRA_KEY_CONFIG_ID)) {
                return new ApplicationConfig().byId(db, getIntent().getLongExtra(EXTRA_KEY_CONFIG_ID, 0));
            }
            return ApplicationConfig.getRecord(this, db);
        } catch (DatabaseException e) {
            Log.w(TAG, "Failed to read the publication's config", e);
            return null;
        }
    }
}
