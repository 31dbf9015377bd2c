/*
 * Shows a splash image chosen by orientation and device type, then, after about two seconds on a
 * background thread, starts the next screen. The next screen is a fixed featured-manager activity
 * when multi-publication is enabled, or the issue-manager class supplied by the core otherwise.
 * The splash closes one second after the next activity is started. In a build flagged as limited
 * to one device family, it shows a warning dialog on any other device and never starts the timer.
 */
package com.bririlin.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.velrezo.nursinginpractice1.R;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.AppStudioActivity;
import com.bririlin.appstudio.activities.FeaturedManagerActivity;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.util.Constants;

public class SplashActivity extends AppStudioActivity {

	private static final String TAG = "SplashActivity";

	private static int runCounter = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		// This is how we handle the orientation on the splash screen
		final ImageView imageView = (ImageView) findViewById(R.id.splash_image);

		// PORTRAIT gets portrait art and every other orientation value falls to the landscape
		// branch; in each branch isSmartPhone is checked before isKindlePhone, and the tablet
		// image is the fallback.
		final PageOrientation orientationType = getOrientation();
		int id = 0;
		switch (orientationType) {
		case PORTRAIT:
			if (AppStudioCore.getInstance().isSmartPhone()) {
				id = R.drawable.phone_portrait_splash;
			} else if (AppStudioCore.getInstance().isKindlePhone()) {
				id = R.drawable.kindle_portrait_splash;
			} else {
				id = R.drawable.tablet_portrait_splash;
			}
			break;
		default:
			if (AppStudioCore.getInstance().isSmartPhone()) {
				id = R.drawable.phone_landscape_splash;
			} else if (AppStudioCore.getInstance().isKindlePhone()) {
				id = R.drawable.kindle_landscape_splash;
			} else {
				id = R.drawable.tablet_landscape_splash;
			}
			break;
		}

		imageView.setImageResource(id);

		/**** Create thread that will sleep for 2 seconds *************/
		Thread splashThread = new Thread() {

			@Override
			public void run() {
				try {
					// Twenty 100 ms sleeps make the two-second pause; an interrupt ends the wait
					// early.
					int waited = 0;
					// Splash screen pause time
					while (waited < 2000) {
						sleep(100);
						waited += 100;
					}
				} catch (InterruptedException e) {
					// Interrupted: continue straight to the next activity
				} finally {
					// Here we determine which activity to start based on
					// whether we need to handle the Carousel UI or the
					// FeaturedManager UI
					AppStudioCore core = AppStudioCore.getInstance();
					// Runs in finally, so the next activity starts whether the pause finished or
					// was interrupted.
					Intent intent;
					if (core.enabledMultiPub()) {
						intent = new Intent(SplashActivity.this,
								FeaturedManagerActivity.class);
					} else {
						Class<?> issueManagerActivity = core
								.getIssueManagerActivityClass();
						intent = new Intent(SplashActivity.this,
								issueManagerActivity);
					}
					startActivity(intent);
					// Posting through the view runs finish on the UI thread; the one-second delay
					// keeps the splash visible while the next activity opens.
					imageView.postDelayed(new Runnable() {							
						@Override
						public void run() {
							finish();
						}
					}, 1000);
				}
			}
		};

		/**** Start the splash thread *************/
		if (Constants.IS_KINDLE_BUILD_ONLY
				&& !AppStudioCore.getInstance().isKindleFire()) {
			// In this branch the splash thread is never started, so the only way out is the
			// dialog's OK button, which calls finish.
			showWarningDialog();
		} else {
			splashThread.start();
		}
	}

	public void showWarningDialog() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.warning).setMessage(R.string.kindle_only)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}
}
