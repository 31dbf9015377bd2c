/*
 * Base screen for a list of featured items with a subscription header on top. onCreate builds the
 * layout, optional banners, column count, pull-to-refresh and the list. It then registers two
 * app-wide broadcast receivers and starts billing. While resumed, it handles config, view, store,
 * purchase, login and authorisation events from the shared EventCentre. setupListView always
 * builds the subscription header first and then calls the subclass's doSetupListView, and
 * subclasses also supply the empty-list message.
 */
package com.bririlin.appstudio.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.BillingManager;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.PageProperties;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.event.Event;
import com.bririlin.appstudio.event.EventCentre;
import com.bririlin.appstudio.event.EventListener;
import com.bririlin.appstudio.market.util.BillingHelper;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.subscription.SubscriptionInterface;
import com.bririlin.appstudio.view.FeaturedItem;
import com.bririlin.appstudio.view.FeaturedManagerAdapter;
import com.bririlin.appstudio.view.SponsorshipBannerView;
import com.bririlin.appstudio.view.SubscriptionBanner;
import com.bririlin.appstudio.view.SubscriptionLoginView;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public abstract class BaseFeaturedManagerActivity extends AppStudioFragmentActivity {
	
	private static final String TAG = BaseFeaturedManagerActivity.class.getSimpleName();

	/**
	 * Receiving this broadcast action hands the intent to BillingHelper.startStore.
	 */
	public static final String BILLING_MANAGER_PURCHASE_EVENT = AppStudioCore.getIntentNamespace ("BILLING_MANAGER_PURCHASE_EVENT");
	public static final String BM_PENDING_INTENT_EXTRA = AppStudioCore.getIntentNamespace ("BM_PENDING_INTENT_EXTRA");

	protected PullToRefreshAttacher mPullToRefreshAttacher = null;
	protected FeaturedManagerAdapter mFeaturedAdapter = null;
	protected ListView mListView = null;
	protected TextView mEmptyTextView = null;
	protected int mNumFeaturedCols = 1;
	protected LinearLayout mSubContainer = null;
	protected SubscriptionLoginView mSubsLoginSection = null;
	protected final BillingHelper mBillingHelper = new BillingHelper ();

	/**
	 * Registered on the application context in onCreate and onRestart and unregistered in onStop,
	 * so these calls must stay paired across stop and restart cycles.
	 */
	private BroadcastReceiver mBillingServiceReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive (Context context, Intent intent) {
				mBillingHelper.startStore (BaseFeaturedManagerActivity.this, intent); 
			}
		};

	/**
	 * A subscription purchase broadcast rebuilds the header and list, so a new subscription state
	 * shows at once.
	 */
	private BroadcastReceiver mSubscriptionPurchasedReceiver = new BroadcastReceiver () {
			@Override
			public void onReceive (Context context, Intent intent) {
				setupListView ();
			}
		};

	/**
	 * Runs on CONFIGS_READY. It stops the pull-to-refresh indicator, rebuilds the list, then
	 * restores transactions, asks for SKU details and checks for latest issues. It needs
	 * mPullToRefreshAttacher, which onCreate sets before onResume registers this listener.
	 */
	private EventListener mConfigsReadyListener = new EventListener () {

			public void handleEvent (Event e) {
				mPullToRefreshAttacher.setRefreshComplete();

				setupListView ();
				mBillingHelper.restoreTransactions ();
				mBillingHelper.invokeSkuDetailRequest ();
				checkingLatestIssues ();
			}
		};

	/**
	 * Does nothing when the core returns no subscription implementation for this activity.
	 */
	public void checkingLatestIssues () {
		SubscriptionInterface implementation = AppStudioCore.getInstance ().getSubscriptionImplementation (this);
		if (implementation != null) {
			implementation.handleLatestIssuesAvailability ();
		}
	}

	/**
	 * Events without an ISSUE_ID string property are ignored.
	 */
	private EventListener mViewRequestListener = new EventListener () {

			public void handleEvent (Event e) {
				String issueId = e.getStringProperty ("ISSUE_ID");
				if (issueId != null) {
					viewIssue (issueId);
				}
			}
		};

	/**
	 * Events without a CONFIG_ID long property are ignored.
	 */
	private EventListener mStoreRequestListener = new EventListener () {

			public void handleEvent (Event e) {
				Long id = e.getLongProperty ("CONFIG_ID");
				if (id != null) {
					viewStore (id);
				}
			}
		};

	/**
	 * Starts a billing purchase for the product id carried by the event; events without
	 * ISSUE_PURCHASE_ID do nothing.
	 */
	private EventListener mPurchaseRequestListener = new EventListener () {
			@Override
			public void handleEvent(Event e) {
				String productId = e.getStringProperty ("ISSUE_PURCHASE_ID");
				if (productId != null) {
					BillingManager bm = AppStudioCore.getInstance ().getBillingManager ();
					bm.requestPurchase (productId);
				}
			}
		};

	private EventListener mSubscriptionLoginSuccess = new EventListener () {
			@Override public void handleEvent (Event e) {
				handleSubsLoginEvent ();
			}
		};

	/**
	 * After issue authorisation ends, createListView looks up the views again and rebuilds the
	 * header and list.
	 */
	private EventListener mAuthoriseIssuesDone = new EventListener () {
			@Override
			public void handleEvent(Event e) {
				createListView ();
			}
		};

	/**
	 * No-op until insertSubscriptionLogin has created the login view, which happens only under
	 * Constants.underSubscription().
	 */
	public void handleSubsLoginEvent () {
		if (mSubsLoginSection != null) {
			mSubsLoginSection.setLogoutView ();
			mSubsLoginSection.invalidate ();
		}
	}

	/**
	 * The view-issue tracking call runs inside the acceleration callback, so it is recorded only
	 * when the core invokes that callback; shouldAccelerate is not used.
	 */
	public void viewIssue (final String issueId) {
		AppStudioCore.getInstance ().startPageViewActivity (this, issueId, new PageProperties.AccelerationCallback () {
				@Override	public void notifyAcceleration (boolean shouldAccelerate) {

					AppStudioCore.getInstance ().getGATracker ().
						trackViewIssueEvent ( issueId );
				
				}});
	}
		
	/**
	 * Opens the issue manager activity class configured in the core and passes the config id under
	 * "EXTRA_KEY_CONFIG_ID".
	 */
	public void viewStore (Long id) {
		
		Class cls = AppStudioCore.getInstance ().
			getIssueManagerActivityClass ();

		Intent intent = new Intent (this, cls);
		intent.putExtra ("EXTRA_KEY_CONFIG_ID", id);
		startActivity (intent);
		
	}

	/**
	 * Pixel width of each header tile, set by setupSubscriptionHeader and read by
	 * insertSubscriptionLogin; 0 means not yet computed.
	 */
	private int mSubWidth = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

		AppStudioCore.getInstance ().initializeApplication ();
		AppRater.app_launch (this);
        setContentView (R.layout.featured_page);
		if (Constants.isSponsorshipBannerEnabled ()) {
			((SponsorshipBannerView) findViewById (R.id.sponsor_banner)).initializeAdBanner ();
		}
		if (Constants.isTopAdBannerEnabled ()) {
			((SponsorshipBannerView) findViewById (R.id.ad_banner)).initializeAdBanner ();
		}

		/**
		 * for smartphone, there will always be one column.
		 */
		if ( ! AppStudioCore.getInstance ().isSmartPhone ()) {
			// Tablets get 3 columns in landscape and 2 in portrait; phones keep the default of 1.
			if (PageOrientation.getAppOrientation () == PageOrientation.LANDSCAPE) {
				mNumFeaturedCols = 3;
			} else {
				mNumFeaturedCols = 2;
			}
		}

		// Order matters: the content view must exist before both calls, and pull-to-refresh must
		// be ready before any CONFIGS_READY handler calls setRefreshComplete.
		preparePullToRefresh ();
        createListView ();

		// Because the receivers are registered on the application context, they would outlive the
		// activity unless onStop unregisters them.
		getApplicationContext ().registerReceiver( 
            mBillingServiceReceiver,  
            new IntentFilter (BILLING_MANAGER_PURCHASE_EVENT));
        
		getApplicationContext ().registerReceiver (
            mSubscriptionPurchasedReceiver,
            new IntentFilter (AppStudioCore.ACTION_SUBSCRIPTION_PURCHASED));

		mBillingHelper.initializeBillingIfEnabled ();
    }

	/**
	 * Also called from mAuthoriseIssuesDone; setupSubscriptionHeader reuses the existing header,
	 * so repeated calls add no duplicate header views.
	 */
	protected void createListView () {

        mListView = (ListView) findViewById (R.id.featured_list);
		mEmptyTextView = (TextView) findViewById (R.id.empty_message);        
		mListView.setEmptyView (mEmptyTextView);        

		setupListView ();
		setEmptyTextMessage ();
	}

	/**
	 * The margin is 15 dip on phones and 25 dip on tablets, converted to pixels and subtracted
	 * from the device width when sizing header tiles.
	 */
	public int getMargin () {

		int margin = 0;
		if (AppStudioCore.getInstance ().isSmartPhone ()) {
			margin = 15;
		} else {
			margin = 25;
		}

		margin = AppStudioCore.getInstance ().convertDipToPixels (margin);

		return margin;
	}

	@Override
	protected void onPause () {
		super.onPause ();

		// Each removal matches a registration in onResume, so these events are handled only while
		// the activity is in the foreground.
		EventCentre ec = AppStudioCore.getEventCentre ();
		ec.unregisterEventListener ("CONFIGS_READY", mConfigsReadyListener);
		ec.unregisterEventListener ("ISSUE_VIEW_REQUEST", mViewRequestListener);
		ec.unregisterEventListener ("STORE_VIEW_REQUEST", mStoreRequestListener);
		ec.unregisterEventListener ("ISSUE_PURCHASE_REQUEST", mPurchaseRequestListener);
		ec.unregisterEventListener ("ACTION_LOGIN_SUCCESS", mSubscriptionLoginSuccess);
		ec.unregisterEventListener ("AUTHORISE_ISSUES_END", mAuthoriseIssuesDone);

		saveLastSeenDate ();
	}

	@Override
	protected void onResume () {
		super.onResume ();

        // Requests a fresh application config on every resume.
        ApplicationConfigManager configManager = AppStudioCore.getInstance ().getApplicationConfigManager ();
        configManager.requestRefreshApplicationConfig ();
        
		EventCentre ec = AppStudioCore.getEventCentre ();
		ec.registerEventListener (mConfigsReadyListener, "CONFIGS_READY");
		ec.registerEventListener (mViewRequestListener, "ISSUE_VIEW_REQUEST");
		ec.registerEventListener (mStoreRequestListener, "STORE_VIEW_REQUEST");
		ec.registerEventListener (mPurchaseRequestListener, "ISSUE_PURCHASE_REQUEST");
		ec.registerEventListener (mSubscriptionLoginSuccess, "ACTION_LOGIN_SUCCESS");
		ec.registerEventListener (mAuthoriseIssuesDone, "AUTHORISE_ISSUES_END");
	}

	@Override
	protected void onStop () {

		// Undoes the registrations made in onCreate or onRestart; onRestart registers them again.
		getApplicationContext ().unregisterReceiver ( mBillingServiceReceiver );
		getApplicationContext ().unregisterReceiver ( mSubscriptionPurchasedReceiver );

		super.onStop ();
	}

	@Override
	protected void onDestroy () {

		super.onDestroy ();		
		mBillingHelper.billingCleanUp ();
	}

	@Override
	protected void onRestart () {
		super.onRestart ();

		// Skipped while mFeaturedAdapter is null; otherwise the adapter reloads when the activity
		// returns.
		if (mFeaturedAdapter != null) {
			mFeaturedAdapter.refresh ();
		}

		// Re-registers what onStop removed and reinitialises billing.
		getApplicationContext ().registerReceiver( 
            mBillingServiceReceiver,  
            new IntentFilter (BILLING_MANAGER_PURCHASE_EVENT));

		getApplicationContext ().registerReceiver (
            mSubscriptionPurchasedReceiver,
            new IntentFilter (AppStudioCore.ACTION_SUBSCRIPTION_PURCHASED));

		mBillingHelper.initializeBillingIfEnabled ();
	}

	protected abstract void setEmptyTextMessage ();

	protected abstract void doSetupListView ();

	/**
	 * Only the first adapter item saves its date; a null or empty adapter does nothing.
	 */
	public void saveLastSeenDate () {
		if (mFeaturedAdapter != null) {
			if (mFeaturedAdapter.getCount () > 0) {
				FeaturedItem vi = mFeaturedAdapter.getItem (0);
				vi.saveLastSeenDate ();
			}
		}
	}
	
    /**
     * A pull-down requests a config refresh, and mConfigsReadyListener later clears the indicator.
     */
    private void preparePullToRefresh() {
    	
        // Retrieve the PullToRefreshAttacher from the Activity so we can interact with it
       mPullToRefreshAttacher = PullToRefreshAttacher.get(this);
        
       // Retrieve the PullToRefreshLayout from the content view
       PullToRefreshLayout ptrLayout = (PullToRefreshLayout)findViewById(R.id.ptr_layout);
        
       // We can now setup the PullToRefreshLayout
       ptrLayout.setPullToRefreshAttacher(mPullToRefreshAttacher, new PullToRefreshAttacher.OnRefreshListener() {
    	   // Refresh view when the user pulls down
    	   @Override
    	   public void onRefreshStarted(View view) {
            ApplicationConfigManager configManager = AppStudioCore.getInstance ().getApplicationConfigManager ();
            configManager.requestRefreshApplicationConfig ();
    	   }
       });
    }

	/**
	 * Subclasses return false to hide the subscription header.
	 */
	protected boolean shouldPopulateHeaderContent () {
		return true;
	}

	/**
	 * The header view is inflated and added to the list only once; later calls reuse mSubContainer
	 * and clear its children. It is shown when there are subscriptions or the app is under
	 * subscription.
	 */
	protected void setupSubscriptionHeader () {
		LayoutInflater inflater = getLayoutInflater ();
		if (mSubContainer == null) {
			LinearLayout subsContainerHeader = (LinearLayout) inflater.inflate (AppStudioCore.getInstance ().isSmartPhone () ? R.layout.featured_subscription_item_container : R.layout.featured_subscription_item_container_tablet , null);
			mListView.addHeaderView (subsContainerHeader);
			mSubContainer = (LinearLayout) subsContainerHeader.findViewById (R.id.subs_header_content_container);
		}
	
		mSubContainer.removeAllViews ();

		if (! shouldPopulateHeaderContent ()) {
			mSubContainer.setVisibility (View.GONE);
		} else {
			List <Subscription> subs = getAvailableSubscriptions ();
			int numSubs = subs.size ();
			if (numSubs == 0 && ! Constants.underSubscription ()) {
				mSubContainer.setVisibility (View.GONE);
			} else {
				mSubContainer.setVisibility (View.VISIBLE);

				// Horizontal only for 3 columns with at least one subscription; otherwise
				// vertical.
				if (mNumFeaturedCols != 1 && mNumFeaturedCols != 2 && numSubs != 0) {
					mSubContainer.setOrientation (LinearLayout.HORIZONTAL);
				} else {
					mSubContainer.setOrientation (LinearLayout.VERTICAL);
				}

				// Example: device width 1280 px and margin 50 px give 1230. With 2 subscriptions
				// in 3 columns, that is 615 each; under subscription it becomes 1230 / 3 = 410,
				// leaving one slot for the login view.
				mSubWidth = AppStudioCore.getInstance ().getDeviceWidth () - getMargin ();
				if (numSubs != 0 && mNumFeaturedCols == 3) {
					mSubWidth /= numSubs;
				}
				
				if (Constants.underSubscription ()) {
					if (mNumFeaturedCols == 3) {
						// The +1 reserves a slot for the login view; with no subscriptions the
						// login view takes the full 1230-style width.
						mSubWidth = (AppStudioCore.getInstance ().getDeviceWidth () - getMargin ()) / (numSubs + 1);
					}
					insertSubscriptionLogin (mSubContainer);
				}

				for (final Subscription d : subs) {
					// In 1 or 2 columns the container is vertical, so each banner uses the
					// HORIZONTAL style; in 3 columns banners sit side by side with the VERTICAL
					// style.
					SubscriptionBanner sub = new SubscriptionBanner (((mNumFeaturedCols == 1) || (mNumFeaturedCols==2)) ? SubscriptionBanner.HORIZONTAL: SubscriptionBanner.VERTICAL);
					ViewGroup v = sub.getLayout (inflater, d.title, d.description, d.price);
				
					v.setLayoutParams (new AbsListView.LayoutParams (mSubWidth, AbsListView.LayoutParams.MATCH_PARENT));

					// A click requests a subscription purchase for this subscription's identifier.
					v.setOnClickListener ( new View.OnClickListener () {
							@Override
							public void onClick (View v) {
								AppStudioCore core = AppStudioCore.getInstance ();
								BillingManager bm = core.getBillingManager ();
								bm.requestSubscriptionPurchase ( d.identifier );
							}
						});
				
					mSubContainer.addView (v);
				}
			
			}
		}

	}

	/**
	 * By default, lists every available subscription, passing null as the argument; subclasses may
	 * override it.
	 */
	protected List <Subscription> getAvailableSubscriptions () {
		return Subscription.getAvailableSubscriptions (null);
	}

	/**
	 * Each call inflates a new login view and replaces the mSubsLoginSection reference.
	 */
	public void insertSubscriptionLogin (LinearLayout container) {

		LayoutInflater inflater = getLayoutInflater ();
		mSubsLoginSection = (SubscriptionLoginView) inflater.inflate (AppStudioCore.getInstance ().isSmartPhone () ? R.layout.phone_subscription_login_view : R.layout.tablet_subscription_login_view, null);

		// The width is applied only once it has been computed; otherwise the inflated layout's own
		// params stay.
		if (mSubWidth > 0) {
			mSubsLoginSection.setLayoutParams (new AbsListView.LayoutParams (mSubWidth, AbsListView.LayoutParams.MATCH_PARENT));
		}
		
		container.addView (mSubsLoginSection);
	}

	/**
	 * The header is built before the subclass fills the list.
	 */
	protected void setupListView () {

		setupSubscriptionHeader ();
		doSetupListView ();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper gets the result first; only unhandled results go to the superclass.
		boolean handled = mBillingHelper.handleBillingActivityResult (this, requestCode, resultCode, data);

		if (!handled) {
			// not handled by in-app billing, so pass it on
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}
}
