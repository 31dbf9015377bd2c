/*
 * Holds one app build's settings as string constants and turns them into the typed values the base
 * VariableConstants exposes. Most getters run Boolean.parseBoolean on one field, a few return a
 * field as is, and some return fixed values that ignore every field. Four do more work: the
 * subscription URL getter maps one fixed http address to https, two tablet-navigation getters read
 * the same text field, and the two banner-height getters parse optional numbers. All fields are
 * final, so every result is the same for the life of the object.
 */
package com.bririlin.android;

import com.bririlin.appstudio.util.VariableConstants;

public class BoutiqueTemplateVariableConstants extends VariableConstants {
	/**
	 * Flags are stored as text; Boolean.parseBoolean gives true only for "true" in any letter
	 * case, so "false", an empty string or any other text, such as the literal on the
	 * enableUrbanAirship line, reads as false.
	 */
	public final String shouldUseRetinaBundle = "false";
	public final String shouldEnableInAppPurchase = "false";
	public final String urbanAirshipDevKey = "";
	public final String urbanAirshipDevSecret = "";
	public final String urbanAirshipProductionKey = "";
	public final String urbanAirshipProductionSecret = "";
	public final String urbanAirshipProductionMode = "false";
	public final String urbanAirshipC2DMSender = "";
    public final String enableUrbanAirship = "@ua.enabled@";
	public final String enableTabletSearch = "true";
	public final String databaseName = "com.velrezo.nursinginpractice1.data";
	public final String enableDeleteIssuesNotInJson = "true";
	public final String enableTabletShare = "true";
	public final String enablePhonePromoteIssue = "false";
	public final String enablePhoneScrubber = "false";
	public final String enableDovetail = "false";
	public final String showBookmarkPopup = "true";
	public final String searchAuthority = "com.velrezo.nursinginpractice1";
	public final String isSingleIssue = "false";
	public final String phoneOrientation = "sensor";
	public final String tabletOrientation = "portrait";
	public final String enableTabletContents = "true";
	public final String enableAutoDownloadLatestIssue = "true";
	public final String enableTabletPageBarsAlwaysShowEnabled = "false";
	public final String enableTabletHideBarsOnAdvert = "false";
	public final String enableTabletBookmark = "true";
	public final String enableTabletPromoteIssue = "true";
	public final String enablePhoneSearch = "true";
	public final String enablePhoneShare = "true";
	public final String enablePhoneBookmark = "true";
	public final String enablePhoneContentList = "false";
	public final String marketEncodedPublicKey = "";
	public final String billingManager = "google";
	public final String isInAppTest = "false";
	public final String enableSubscriptionRegister = "false";
	public final String enableSubscriptionForgotPassword = "false";
	public final String enableSubscriptionDetail = "@subs.detail.enabled@";
	public final String isKindleBuildOnly = "false";
	public final String enablePrivacyLink = "false";
	public final String enableStandardSubscription = "false";
	public final String subscriptionApiUrl = "https://qa.publisher-one.example/subscriber-api";
	public final String magazineCode = "LTL";
	public final String dovetailUrl = "http://subscriptions-webservice.example/CustomerServiceBean?wsdl";
	/**
	 * Read by both enableTabletScrubber and enableTabletPageLeftNav, so this one value selects
	 * between the two tablet navigation modes.
	 */
	public final String enableTabletPageLeftNav = "scrubber";
	public final String enableMultiPub = "false";
	public final String enableSponsorshipBanner = "false";
	/**
	 * Blank or whitespace-only makes getSponsorshipBannerHeight return null rather than a number;
	 * adTopBannerHeight behaves the same way.
	 */
	public final String sponsorshipBannerHeight = "";
	public final String googleAnalyticsSite = "web";
	public final String enableAdTopBanner = "false";
	public final String adTopBannerHeight = "";

	public boolean enableMultiPub() {
		return Boolean.parseBoolean(enableMultiPub);
	}

	public boolean shouldShowPrivacyLink() {
		return Boolean.parseBoolean(enablePrivacyLink);
	}

	public String getSearchAuthority() {
		return searchAuthority;
	}

	public boolean shouldEnableInAppPurchase(){
		return Boolean.parseBoolean(shouldEnableInAppPurchase);
	}
	
	/**
	 * Returns false whatever the fields hold; no field feeds this getter or shouldPlaySplashVideo.
	 */
	public boolean shouldEnableAppRating(){
		return Boolean.parseBoolean("false");
	}
	
	public boolean shouldPlaySplashVideo(){
		return Boolean.parseBoolean("false");
	}
	
	/**
	 * Fixed empty credentials that no field controls, unlike the other string getters.
	 */
	public String getSwitchPublicationUserName(){
		return "";
	}
	
	public String getSwitchPublicationPassword(){
		return "";
	}
	
	public String getUrbanAirshipDevKey() {
		return urbanAirshipDevKey;
	}
	
	public String getUrbanAirshipDevSecret() {
		return urbanAirshipDevSecret;
	}
	
	public String getUrbanAirshipProductionKey() {
		return urbanAirshipProductionKey;
	}
	
	public String getUrbanAirshipProductionSecret() {
		return urbanAirshipProductionSecret;
	}
	
	/**
	 * True only when urbanAirshipProductionMode parses as true; with the value above it returns
	 * false.
	 */
	public boolean urbanAirshipProductionMode() {
		return Boolean.parseBoolean(urbanAirshipProductionMode);
	}
	
	public String getUrbanAirshipC2DMSender(){
		return urbanAirshipC2DMSender;
	}
	
	public boolean enableUrbanAirship(){
		return Boolean.parseBoolean(enableUrbanAirship);
	}
	
	public String getDatabaseName() {
		return databaseName;
	}
	
	public String getPhoneOrientation() {
		return phoneOrientation;
	}
	
	public String getTabletOrientation(){
		return tabletOrientation;
	}
	
	public boolean enableTabletContents(){
		return Boolean.parseBoolean(enableTabletContents);
	}
	
	public boolean enableAutoDownloadLatestIssue(){
		return Boolean.parseBoolean(enableAutoDownloadLatestIssue);
	}
	
	public boolean enableTabletPageBarsAlwaysShowEnabled(){
		return Boolean.parseBoolean(enableTabletPageBarsAlwaysShowEnabled);
	}
	
	public boolean enableTabletHideBarsOnAdvert() {
		return Boolean.parseBoolean(enableTabletHideBarsOnAdvert);
	}
	
	public boolean enableTabletBookmark(){
		return Boolean.parseBoolean(enableTabletBookmark);
	}
	
	public boolean enablePhoneSearch(){
		return Boolean.parseBoolean(enablePhoneSearch);
	}
	
	public boolean enablePhoneShare(){
		return Boolean.parseBoolean(enablePhoneShare);
	}
	
	public boolean enablePhoneBookmark(){
		return Boolean.parseBoolean(enablePhoneBookmark);
	}
	
	public boolean enablePhoneContentList(){
		return Boolean.parseBoolean(enablePhoneContentList);
	}
	
	public boolean enableTabletSearch(){
		return Boolean.parseBoolean(enableTabletSearch);
	}
	
	public boolean enableDeleteIssuesNotInJson(){
		return Boolean.parseBoolean(enableDeleteIssuesNotInJson);
	}
	
	public boolean enableTabletShare(){
		return Boolean.parseBoolean(enableTabletShare);
	}
	
	public boolean enablePhonePromoteIssue(){
		return Boolean.parseBoolean(enablePhonePromoteIssue);
	}
	
	public boolean enablePhoneScrubber() {
		return Boolean.parseBoolean(enablePhoneScrubber);
	}
	
	public boolean enableTabletPromoteIssue(){
		return Boolean.parseBoolean(enableTabletPromoteIssue);
	}
	
	public String getMarketEncodedPublicKey(){
		return marketEncodedPublicKey;
	}
	
	public String getBillingManager(){
		return billingManager;
	}
	
	/**
	 * Reads the enableDovetail field; the address itself comes separately from getDovetailUrl.
	 */
	public boolean enabledDovetail(){
		return Boolean.parseBoolean(enableDovetail);
	}

	@Override
	public boolean shouldUseRetinaBundle() {
		return Boolean.parseBoolean(shouldUseRetinaBundle);
	}
	
	@Override
	public boolean enableSubscriptionForgotPassword() {
		return Boolean.parseBoolean(enableSubscriptionForgotPassword);
	}
	
	@Override
	public boolean enableSubscriptionRegister() {
		return Boolean.parseBoolean(enableSubscriptionRegister);
	}
	
	@Override
	public boolean enableSubscriptionDetail() {
		return Boolean.parseBoolean(enableSubscriptionDetail);
	}
	
	/**
	 * Backed by the isKindleBuildOnly field.
	 */
	@Override
	public boolean isKinldeBuildOnly() {
		return Boolean.parseBoolean(isKindleBuildOnly);
	}
	
	@Override
	public boolean enableStandardSubscription() {
		return Boolean.parseBoolean(enableStandardSubscription);
	}
	
	/**
	 * Only an exact, case-sensitive match of the http address is rewritten; any other value,
	 * including the one set above, comes back unchanged.
	 */
	@Override
	public String getSubscriptionApiUrl() {
		// This endpoint is always reached over https
		return "http://auth.publisher-two.example/mobileauth".equals(subscriptionApiUrl)
				? "https://auth.publisher-two.example/mobileauth" : subscriptionApiUrl;
	}
	
	@Override
	public String getMagazineCode() {
		return magazineCode;
	}

	@Override
	public String getDovetailUrl() {
		return dovetailUrl;
	}

	@Override
	public boolean enableTabletScrubber() {
		// Case-insensitive match, so "scrubber" or "Scrubber" makes this true and
		// enableTabletPageLeftNav false, "toc" does the reverse, and any other text makes both
		// false.
		return enableTabletPageLeftNav.equalsIgnoreCase("scrubber");
	}
	
	@Override
	public boolean enableTabletPageLeftNav() {
		return enableTabletPageLeftNav.equalsIgnoreCase("toc");
	}
	
	@Override
	public boolean enableSponsorshipBanner() {
		return Boolean.parseBoolean(enableSponsorshipBanner);
	}	
	
	/**
	 * Returns null for blank text; otherwise the raw, untrimmed text is parsed, so "48" gives 48,
	 * while " 48" passes the blank check and then throws NumberFormatException, as does any
	 * non-numeric text.
	 */
	@Override
	public Integer getSponsorshipBannerHeight() {
		int height = 0;
		if(sponsorshipBannerHeight.trim().length() > 0) {
			height = Integer.parseInt(sponsorshipBannerHeight);
		} else {
			return null;
		}
		return height;
	}	
	
	@Override
	public String getGoogleAnalyticsSite() {
		return googleAnalyticsSite;
	}
	
	@Override
	public boolean enableAdTopBanner() {
		return Boolean.parseBoolean(enableAdTopBanner);
	}

	/**
	 * Same rules as getSponsorshipBannerHeight, applied to adTopBannerHeight: blank gives null,
	 * numeric text gives its value, anything else throws.
	 */
	@Override
	public Integer getAdTopBannerHeight() {
		int height = 0;
		if(adTopBannerHeight.trim().length() > 0) {
			height = Integer.parseInt(adTopBannerHeight);
		} else {
			return null;
		}
		return height;
	}	
}
