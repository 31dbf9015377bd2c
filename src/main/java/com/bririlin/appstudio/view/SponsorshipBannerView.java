package com.bririlin.appstudio.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.WebViewActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.install.AppStudioAsyncTask;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.FileCacheManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extension of Webview which handles unzipping a new local banner ad
 * and showing the unzipped project.
 * 
 */
public class SponsorshipBannerView extends WebView {

	protected static final String BANNER_PREFERENCES = "BANNER_PREFERENCES";

	public SponsorshipBannerView(Context context) {
		super(context);
	}

	public SponsorshipBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SponsorshipBannerView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Initialises the banner ad if available.
	 */
	public void initializeAdBanner() {

		// Don't do anything if the ad is disabled.
		if (!isBannerEnabled()) {
			return;
		}

		// Enabled before any banner page is loaded.
		getSettings().setJavaScriptEnabled(true);
		configureLayoutParams();

		// Select the location to unzip the ad, if it does not already exist we
		// will extract the new ad.
		final String location = getLocation();
		final File unzipped = new File(location);
		boolean requiresUpgrade = requiresUpgrade();

		// Extracts when the folder is missing or the stored banner version is below the app
		// version. The view stays hidden until completeInitialize shows it, and extraction starts
		// one second after this call.
		if (!unzipped.exists() || requiresUpgrade) {
			setVisibility(View.GONE);
			postDelayed(new Runnable() {
				@Override
				public void run() {
					unzip(location, unzipped);
				}
			}, 1000);
		} else {
			completeInitialize(location, unzipped);
		}
	}

	/**
	 * Checks to see if the banner ad needs to be upgraded if a new app update
	 * has been released.
	 * 
	 * @return Whether the banner ad needs to be upgraded.
	 */
	protected boolean requiresUpgrade() {
		SharedPreferences preferences = getContext().getSharedPreferences(
				getBannerPreferencesName(), Context.MODE_PRIVATE);
		// A missing key reads as 0, so the first run needs an upgrade whenever the app version is
		// above 0.
		int bannerVersion = preferences.getInt(
				getUnzippedVersionPreferenceKey(), 0);
		int appVersion = AppStudioCore.getInstance().getAppVersion();
		return bannerVersion < appVersion;
	}

	/**
	 * Sets the version preference used to indicate that the zip has been
	 * upgraded.
	 */
	protected void setVersionPreference() {
		int appVersion = AppStudioCore.getInstance().getAppVersion();
		SharedPreferences preferences = getContext().getSharedPreferences(
				getBannerPreferencesName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(getUnzippedVersionPreferenceKey(), appVersion);
		// commit writes synchronously, so the version is stored before completeInitialize runs.
		editor.commit();
	}

	/**
	 * Load the local banner ad into the web view.
	 * 
	 * @param location
	 *            the location of the location unzipped banner zip.
	 * @param unzipped
	 *            the unzipped location directory.
	 */
	private void completeInitialize(String location, File unzipped) {
		// Loads index.html from the first top-level folder that has one, skipping __MACOSX. If no
		// folder has one, nothing loads but the view is still shown.
		setVisibility(View.VISIBLE);
		if (unzipped.isDirectory()) {
			String[] folders = unzipped.list();
			if (folders != null) {
				for (String folder : folders) {
					if (!folder.equalsIgnoreCase("__MACOSX")) {
						File f = new File(location + folder
								+ File.separator, "index.html");
						boolean check = f.exists();
						if (check) {
							loadUrl("file://" + location + folder
									+ "/index.html");
							break;
						}
					}
				}
			}
		}
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link tap is intercepted and returns true, so the banner itself never
				// navigates. It opens the ad when connected and shows a toast otherwise.
				if (AppStudioCore.getInstance().isConnected()) {
					openAd(url);
				} else {
					showToastMessage();
				}
				return true;
			}
		});
	}

	/**
	 * Returns the directory where the unzipped banner ad is to be placed. Don't
	 * over-ride this unless you have a very good reason, as the banner file
	 * directory is cleared when the banner file is unzipped.
	 * 
	 * @return The path in which the banner file will reside.
	 */
	public String getLocation() {
		// The trailing separator is required because callers append folder and entry names
		// directly. This directory is deleted entirely before each extraction.
		return AppStudioCore.getInstance().getAppStudioFilesDirectory(null)
				+ File.separator
				+ "unzipped"
				+ File.separator 
				+ "bottomAd"
				+ File.separator;
	}

	/**
	 * @return true if the advertising banner should be shown, false otherwise.
	 */
	public boolean isBannerEnabled() {
		return Constants.ENABLE_SPONSORSHIP_BANNER;
	}

	/**
	 * Used to configure the size of the Ad view, by default the ad view will be
	 * at the bottom of the screen with a height of
	 * Constants.SPONSORSHIP_BANNER_HEIGHT.
	 */
	public void configureLayoutParams() {
		// When no height is configured, the layout params from XML are left unchanged.
		if (Constants.SPONSORSHIP_BANNER_HEIGHT != null) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					AppStudioCore.getInstance().convertDipToPixels(
							Constants.SPONSORSHIP_BANNER_HEIGHT.intValue()));
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			setLayoutParams(layoutParams);
		}
	}

	/**
	 * @return the name of the preferences set used to store the banner version.
	 */
	public String getBannerPreferencesName() {
		return BANNER_PREFERENCES;
	}

	/**
	 * @return the shared preferences key to store the version of the app the
	 *         unzipped banner file pertains to.
	 */
	public String getUnzippedVersionPreferenceKey() {
		return "BOTTOM_ADVERT_VERSION";
	}

	/**
	 * Can be overridden by sub classes to implement custom ad functionality,
	 * defaults to opening a webview activity.
	 * 
	 * @param url
	 *            The url to be loaded by the ads web view.
	 */
	public void openAd(String url) {
		Intent launchNextActivity;
		launchNextActivity = new Intent(getContext(), WebViewActivity.class);
		launchNextActivity.putExtra(
				"com.bririlin.appstudio.activities.WebViewActivity.url", url);
		// The context must be an Activity for the transition override.
		getContext().startActivity(launchNextActivity);
		((Activity) getContext()).overridePendingTransition(
				R.anim.slide_in_up, R.anim.slide_out_up);
	}

	/**
	 * Shows a toast message if the Ad is not available.
	 */
	public void showToastMessage() {
		Toast.makeText(getContext(), R.string.sponsor_ad_unavialable,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Unzips the banner file from the assets folder.
	 * 
	 * @param unzipLocation
	 *            - The location in which the banner file is to be unzipped to.
	 * @param unzipped
	 *            - The file object for the unzip location.
	 */
	public void unzip(final String unzipLocation, final File unzipped) {
		final AppStudioAsyncTask asyncTask = new AppStudioAsyncTask(19) {
			@Override
			protected Object doInBackground(Object[] params) {
				try {
					if (getContext() != null) {
						if (unzipped.exists()) {
							// Clears the previous extraction so files absent from the new zip do
							// not linger.
							FileCacheManager.deleteRecursive(unzipped);
						}
						ZipInputStream zin = new ZipInputStream(getContext()
								.getAssets().open(getAdAssets()));
						ZipEntry ze = null;
						byte[] buf = new byte[16384];
						while ((ze = zin.getNextEntry()) != null) {
							if (ze.isDirectory()) {
								dirChecker(unzipLocation, ze.getName());
							} else {
								// Entry names are appended to unzipLocation. A file's parent
								// folder must already exist, created by an earlier directory
								// entry.
								FileOutputStream fout = new FileOutputStream(
										unzipLocation + ze.getName());
								int read;
								while ((read = zin.read(buf)) != -1) {
									fout.write(buf, 0, read);
								}
								zin.closeEntry();
								fout.close();
							}
						}
						zin.close();
					}
				} catch (Exception e) {
					// Errors are only logged. onPostExecute still records the version and shows
					// the view, so a failed extraction is not retried until the app version rises.
					Log.e("Decompress", "unzip", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object obj) {
				// Posting queues the completion on the view's UI thread.
				post(new Runnable() {
					@Override
					public void run() {
						setVersionPreference();
						completeInitialize(unzipLocation, unzipped);
					}
				});
			}
		};
		asyncTask.execute();
	}

	/**
	 * Creates the unzip directory if it does not exist.
	 * 
	 * @param unzipLocation
	 *            - base location for the banner to be unzipped to.
	 * @param dir
	 *            - directory to be unzipped.
	 */
	public void dirChecker(String unzipLocation, String dir) {
		File f = new File(unzipLocation + dir);
		if (!f.isDirectory()) {
			// mkdirs also creates any missing parent folders.
			f.mkdirs();
		}
	}

	/**
	 * Returns the asset name of the advertising zip file, override if
	 * necessary.
	 * 
	 * @return the path to the advertising assets.
	 */
	public String getAdAssets() {
		return "htmlad.zip";
	}

}
