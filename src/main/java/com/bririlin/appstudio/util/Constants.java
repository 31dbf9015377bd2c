/*
 * Holds application-wide settings: a few fixed animation timings plus many build-specific flags
 * and strings, each copied once from the VariableConstants object that the running
 * AppStudioCoreApplication supplies. The copies are made in static initializers when the class
 * first loads, so that application instance must already exist by then, and afterwards the final
 * fields keep those values. The four helper methods at the end combine these values, and one of
 * them also checks the device type each time it is called.
 */
package com.bririlin.appstudio.util;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.AppStudioCoreApplication;

import java.util.GregorianCalendar;

/**
 * Here shall be the constants for the application.
 */
public class Constants {

	/**
	 * This and the other three int timings are compile-time constants, so the compiler inlines
	 * them into callers, and reading them neither loads this class nor touches the application
	 * settings.
	 */
	public static final int FAKE_PAGE_SCROLL_ANIMATION_TIME = 1000;

	/**
	 * Set 100 ms longer than the 1000 ms fake animation time (1100 - 1000).
	 */
	public static final int FAKE_PAGE_SCROLL_ANIMATION_DELAY = 1100;

	public static final int PAGE_SCROLL_ANIMATION_TIME = 300;

	/**
	 * Set 60 ms longer than the 300 ms animation time (360 - 300), the same kind of margin as the
	 * fake pair above.
	 */
	public static final int PAGE_SCROLL_ANIMATION_DELAY = 360;

	public static final String RIGHT_TO_LEFT = "rtl";

	// Build-specific settings supplied by the application
	private static final VariableConstants variableConstants = AppStudioCoreApplication.sInstance.getVariableConstants();

	/**
	 * Every initializer from here down reads variableConstants. Static initializers run in textual
	 * order, so that field must stay declared above them. If AppStudioCoreApplication.sInstance is
	 * null when the class loads, initialization fails with ExceptionInInitializerError, and any
	 * later access throws NoClassDefFoundError.
	 */
	public static final boolean USE_RETINA_BUNDLE = variableConstants.shouldUseRetinaBundle();

	public static final boolean ENABLE_IN_APP_PURCHASE = variableConstants.shouldEnableInAppPurchase();

	public static final boolean PLAY_SPLASH_VIDEO = variableConstants.shouldPlaySplashVideo();

	public static final String SWITCH_PUBLICATION_USERNAME = variableConstants.getSwitchPublicationUserName();

	public static final String SWITCH_PUBLICATION_PASSWORD = variableConstants.getSwitchPublicationPassword();

	/**
	 * Unlike most neighbours, this field and ENABLE_URBAN_AIRSHIP are not final, so other code may
	 * reassign them after load, and readers see whatever value was stored last.
	 */
	public static boolean RATE_APP = variableConstants.shouldEnableAppRating();

	public static boolean ENABLE_URBAN_AIRSHIP = variableConstants.enableUrbanAirship();

	public static final String DK = variableConstants.getUrbanAirshipDevKey();

	public static final String DS = variableConstants.getUrbanAirshipDevSecret();

	public static final String PK = variableConstants.getUrbanAirshipProductionKey();

	public static final String PS = variableConstants.getUrbanAirshipProductionSecret();

	public static final String UA_C2DM_SENDER = variableConstants.getUrbanAirshipC2DMSender();

	public static final boolean UAPM = variableConstants.urbanAirshipProductionMode();

	public static final boolean ENABLE_TABLET_SEARCH = variableConstants.enableTabletSearch();

	public static final String DATABASE_NAME = variableConstants.getDatabaseName();

	public static final boolean ENABLE_DELETE_ISSUES_NOT_IN_JSON = variableConstants.enableDeleteIssuesNotInJson();

	public static final boolean ENABLE_TABLET_SHARE = variableConstants.enableTabletShare();

	public static final boolean REFRESH_ENABLED = variableConstants.enabledRefresh();

	public static final boolean ENABLE_PHONE_PROMOTE_ISSUE = variableConstants.enablePhonePromoteIssue();

	public static final boolean ENABLE_PHONE_SCRUBBER = variableConstants.enablePhoneScrubber();

	public static final boolean DOVETAIL_ENABLED = variableConstants.enabledDovetail();

	public static final boolean BOOKMARK_POPUP_SHOWN = variableConstants.showBookmarkPopup();

	public static final String SEARCH_AUTHORITY = variableConstants.getSearchAuthority();

	public static final boolean IS_SINGLE_ISSUE = variableConstants.isSingleIssue();

	public static final String PHONE_ORIENTATION = variableConstants.getPhoneOrientation();

	public static final String TABLET_ORIENTATION = variableConstants.getTabletOrientation();

	public static final boolean ENABLE_TABLET_CONTENTS = variableConstants.enableTabletContents();

	public static final boolean ENABLE_AUTO_DOWNLOAD_LATEST_ISSUE = variableConstants.enableAutoDownloadLatestIssue();

	public static final boolean ENABLE_TABLET_PAGE_BARS_ALWAYS_SHOW = variableConstants.enableTabletPageBarsAlwaysShowEnabled();

	public static final boolean ENABLE_TABLET_HIDE_BARS_ON_ADVERT = variableConstants.enableTabletHideBarsOnAdvert();

	public static final boolean ENABLE_TABLET_BOOKMARK = variableConstants.enableTabletBookmark();

	public static final boolean ENABLE_TABLET_PROMOTE_ISSUE = variableConstants.enableTabletPromoteIssue();

	public static final boolean ENABLE_PHONE_SEARCH = variableConstants.enablePhoneSearch();

	public static final boolean ENABLE_PHONE_SHARE = variableConstants.enablePhoneShare();

	public static final boolean ENABLE_PHONE_BOOKMARK = variableConstants.enablePhoneBookmark();

	public static final boolean ENABLE_PHONE_CONTENT_LIST = variableConstants.enablePhoneContentList();

	public static final String MARKET_ENCODED_PUBLIC_KEY = variableConstants.getMarketEncodedPublicKey();

	public static final String BILLING_MANAGER = variableConstants.getBillingManager();

	public static final boolean IS_INAPP_TEST_ENABLED = variableConstants.enableInAppTest();

	public static final boolean ENABLE_SUBSCRIPTION_REGISTER = variableConstants.enableSubscriptionRegister();

	public static final boolean ENABLE_SUBSCRIPTION_FORGOT_PASSWORD = variableConstants.enableSubscriptionForgotPassword();

	public static final boolean ENABLE_SUBSCRIPTION_DETAIL = variableConstants.enableSubscriptionDetail();

	public static final boolean IS_KINDLE_BUILD_ONLY = variableConstants.isKinldeBuildOnly();

	public static final boolean IS_PRIVACY_LINK_ENABLED = variableConstants.shouldShowPrivacyLink();

	public static final boolean ENABLE_CRASHLYTICS = variableConstants.crashlyticsEnabled();

	public static final boolean ENABLE_CONTENT_SCALING = variableConstants.contentScalingEnabled();

	public static final boolean BOOKMARK_CONFIRM_CHANGE_ISSUE = variableConstants.bookmarkConfirmChangeIssue();

	public static final boolean NOTE_CONFIRM_CHANGE_ISSUE = variableConstants.noteConfirmChangeIssue();

	public static final boolean ENABLE_STANDARD_SUBSCRIPTION = variableConstants.enableStandardSubscription();

	public static final String SUBSCRIPTION_API_URL = variableConstants.getSubscriptionApiUrl();

	public static final String MAGAZINE_CODE = variableConstants.getMagazineCode();

	public static final String DOVETAIL_URL = variableConstants.getDovetailUrl();

	public static final boolean ENABLE_TABLET_PAGE_SCRUBBER = variableConstants.enableTabletScrubber();

	public static final boolean ENABLE_TABLET_PAGE_LEFT_NAV = variableConstants.enableTabletPageLeftNav();

	public static final boolean ENABLE_MULTI_PUB = variableConstants.enableMultiPub();

	public static final boolean ENABLE_SPONSORSHIP_BANNER = variableConstants.enableSponsorshipBanner();

	/**
	 * This is a boxed Integer, so using it where an int is expected unboxes it, and that throws
	 * NullPointerException if the getter returned null; AD_TOP_BANNER_HEIGHT behaves the same way.
	 */
	public static final Integer SPONSORSHIP_BANNER_HEIGHT = variableConstants.getSponsorshipBannerHeight();

	public static final String GOOGLE_ANALYTICS_SITE = variableConstants.getGoogleAnalyticsSite();

	/**
	 * GregorianCalendar takes a zero-based month and uses the device's default time zone at class
	 * load, so the resulting millisecond value depends on that zone.
	 */
	public static final long HA_WIDGET_RELEASE_DATE = new GregorianCalendar(2013, 10, 10).getTimeInMillis();

	public static final boolean ENABLE_AD_TOP_BANNER = variableConstants.enableAdTopBanner();

	public static final Integer AD_TOP_BANNER_HEIGHT = variableConstants.getAdTopBannerHeight();

	public static final boolean ENABLE_WEBVIEW_DEBUG = variableConstants.enableWebViewDebug();

	/**
	 * True when either flag is set; for example, DOVETAIL_ENABLED false and
	 * ENABLE_STANDARD_SUBSCRIPTION true gives true.
	 */
	public static boolean underSubscription() {
		return DOVETAIL_ENABLED || ENABLE_STANDARD_SUBSCRIPTION;
	}

	/**
	 * The build flag is combined with the device type, which is checked on every call. When the
	 * flag is false, && short-circuits, so AppStudioCore.getInstance() is never reached.
	 */
	public static boolean isSponsorshipBannerEnabled() {
		return ENABLE_SPONSORSHIP_BANNER && !AppStudioCore.getInstance().isSmartPhone();
	}

	/**
	 * Calling equals on the literal means a null GOOGLE_ANALYTICS_SITE gives false instead of
	 * throwing. The match is exact and case-sensitive, so "App" also gives false.
	 */
	public static boolean isGAMobileAppSite() {
		return "app".equals(GOOGLE_ANALYTICS_SITE);
	}

	/**
	 * Returns the build flag unchanged; unlike isSponsorshipBannerEnabled, it does not check
	 * whether the device is a smartphone.
	 */
	public static boolean isTopAdBannerEnabled() {
		return ENABLE_AD_TOP_BANNER;
	}
}
