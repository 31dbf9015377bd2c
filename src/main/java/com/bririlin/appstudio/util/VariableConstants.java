/*
 * Each setting is a no-argument method that returns a constant. There are no fields and no shared
 * state, so any number of calls, in any order, give the same answer unless a subclass overrides
 * that one method.
 */
package com.bririlin.appstudio.util;

/**
 * The build settings that {@link Constants} reads. A build supplies its own
 * subclass (AppStudioCoreApplication.getVariableConstants()); what the subclass
 * leaves alone keeps the default given here.
 */
public class VariableConstants {

	/**
	 * These four switches default to false, so a build that overrides none of them gets none of
	 * these features.
	 */
	public boolean shouldUseRetinaBundle() { return false; }
	public boolean shouldEnableInAppPurchase() { return false; }
	public boolean shouldPlaySplashVideo() { return false; }
	public boolean shouldEnableAppRating() { return false; }
	/**
	 * Both credentials default to empty strings, so a build that needs them has to override both
	 * methods.
	 */
	public String getSwitchPublicationUserName() { return ""; }
	public String getSwitchPublicationPassword() { return ""; }

	/**
	 * Every push-notification setting here defaults to false or to an empty string, including both
	 * key and secret pairs and the production-mode switch.
	 */
	public boolean enableUrbanAirship() { return false; }
	public String getUrbanAirshipDevKey() { return ""; }
	public String getUrbanAirshipDevSecret() { return ""; }
	public String getUrbanAirshipProductionKey() { return ""; }
	public String getUrbanAirshipProductionSecret() { return ""; }
	public String getUrbanAirshipC2DMSender() { return ""; }
	public boolean urbanAirshipProductionMode() { return false; }

	/**
	 * The database name is one of the few string settings with a non-empty default, so a build
	 * that never overrides it still gets a usable file name.
	 */
	public String getDatabaseName() { return "appstudio.data"; }
	public String getSearchAuthority() { return ""; }
	public boolean enableDeleteIssuesNotInJson() { return false; }
	/**
	 * enabledRefresh, showBookmarkPopup, contentScalingEnabled and the two confirm-change-issue
	 * switches default to true, unlike the rest of this group; a subclass turns them off by
	 * overriding them to return false.
	 */
	public boolean enabledRefresh() { return true; }
	public boolean enabledDovetail() { return false; }
	public boolean showBookmarkPopup() { return true; }
	public boolean isSingleIssue() { return false; }
	public boolean enableInAppTest() { return false; }
	public boolean enableAutoDownloadLatestIssue() { return false; }
	public boolean isKinldeBuildOnly() { return false; }
	public boolean shouldShowPrivacyLink() { return false; }
	public boolean crashlyticsEnabled() { return false; }
	public boolean contentScalingEnabled() { return true; }
	public boolean bookmarkConfirmChangeIssue() { return true; }
	public boolean noteConfirmChangeIssue() { return true; }
	public boolean enableMultiPub() { return false; }
	public boolean enableWebViewDebug() { return false; }

	/**
	 * Both orientations default to "sensor", and every phone and tablet feature switch below
	 * defaults to false. PhoneContentsDrawerTest overrides exactly one of them to turn the phone
	 * contents list on.
	 */
	public String getPhoneOrientation() { return "sensor"; }
	public boolean enablePhoneSearch() { return false; }
	public boolean enablePhoneShare() { return false; }
	public boolean enablePhoneBookmark() { return false; }
	public boolean enablePhoneContentList() { return false; }
	public boolean enablePhonePromoteIssue() { return false; }
	public boolean enablePhoneScrubber() { return false; }

	public String getTabletOrientation() { return "sensor"; }
	public boolean enableTabletSearch() { return false; }
	public boolean enableTabletShare() { return false; }
	public boolean enableTabletBookmark() { return false; }
	public boolean enableTabletContents() { return false; }
	public boolean enableTabletPromoteIssue() { return false; }
	public boolean enableTabletPageBarsAlwaysShowEnabled() { return false; }
	public boolean enableTabletHideBarsOnAdvert() { return false; }
	public boolean enableTabletScrubber() { return false; }
	public boolean enableTabletPageLeftNav() { return false; }

	public String getMarketEncodedPublicKey() { return ""; }
	/**
	 * The billing manager is the only purchase setting with a non-empty default, "google"; the
	 * key, URLs and codes default to empty strings.
	 */
	public String getBillingManager() { return "google"; }
	public boolean enableStandardSubscription() { return false; }
	public boolean enableSubscriptionRegister() { return false; }
	public boolean enableSubscriptionForgotPassword() { return false; }
	public boolean enableSubscriptionDetail() { return false; }
	public String getSubscriptionApiUrl() { return ""; }
	public String getMagazineCode() { return ""; }
	public String getDovetailUrl() { return ""; }

	public boolean enableSponsorshipBanner() { return false; }
	/**
	 * The banner heights are boxed Integer values that default to null, not 0. Code that unboxes
	 * them without a null check would throw a NullPointerException on these defaults, even while
	 * the matching enable switch is false.
	 */
	public Integer getSponsorshipBannerHeight() { return null; }
	public boolean enableAdTopBanner() { return false; }
	public Integer getAdTopBannerHeight() { return null; }
	public String getGoogleAnalyticsSite() { return "web"; }
}
