/*
 * Shows a web page whose address arrives in the launching intent, with back, forward and refresh
 * icons and a progress bar. onCreate binds the views, enables JavaScript, installs a page client
 * and a chrome client, and then loads the page. The chrome client's progress callback and the page
 * client's callbacks both swap the progress bar and the refresh icon, so one hides while the other
 * shows. After each finished page, the back and forward icons are dimmed or armed to match the
 * WebView's history.
 */
package com.bririlin.appstudio.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;

public class WebViewActivity extends AppStudioActivity {
	
	/**
	 * Intent extra key for the address to open; a caller puts the string under this key before
	 * starting the activity.
	 */
	public static final String WEB_URL = "com.bririlin.appstudio.activities.WebViewActivity.url";
	protected WebView webView;
	protected ImageView preImageView, forwardImageView;
	protected ImageView refreshImageView;
	protected ProgressBar progressBar;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_web_view);
        
        // This only warns the user; loading still goes ahead while offline.
        if(!AppStudioCore.getInstance().isConnected()){
			Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
        
        webView = (WebView) findViewById(R.id.local_web_view_web_view);
        preImageView = (ImageView) findViewById(R.id.pre);
        forwardImageView = (ImageView) findViewById(R.id.next);
        refreshImageView = (ImageView) findViewById(R.id.refresh);

        progressBar = (ProgressBar) findViewById(R.id.nav_bar_progress);
        webView.getSettings().setJavaScriptEnabled(true);
        WebViewClient webViewClient = new HelpWebViewClient();
        webView.setWebViewClient(webViewClient);
        String url = getIntent().getStringExtra(WEB_URL);
        // An address with no scheme separator, such as a bare host name, gets http prepended; a
        // null extra is passed on unchanged.
        if (url != null && !url.contains(":/")) url = "http://" + url;
        webView.loadUrl(url);
        refreshImageView.setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View v) {
        		webView.reload();
			}
        });
        
        webView.setWebChromeClient(new WebChromeClient(){
        	@Override
        	public void onProgressChanged(WebView view, int newProgress){
        		// Activity progress runs from 0 to 10000, so the WebView's 0 to 100 percent is
        		// scaled by 100; for example, 42 becomes 4200.
        		setProgress(newProgress * 100);
        		if(newProgress == 100){
        			progressBar.setVisibility(View.GONE);
        			refreshImageView.setVisibility(View.VISIBLE);
        		} else{
        			progressBar.setVisibility(View.VISIBLE);
        			refreshImageView.setVisibility(View.GONE);
        		}
        			
        	}
        });
        
    }
    
    private class HelpWebViewClient extends WebViewClient{
    	
    	@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            refreshImageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            return false;
        }
    	  
        @Override
        public void onPageFinished(WebView view, String url) {
        	super.onPageFinished(view, url);
        	refreshImageView.setVisibility(View.VISIBLE);
        	progressBar.setVisibility(View.GONE);
        	// Back is armed only when there is history to return to; otherwise the icon is dimmed
        	// to alpha 100 of 255 and its listener is removed, so taps do nothing.
        	if(webView.canGoBack()){
        		preImageView.setAlpha(255);
        		preImageView.setOnClickListener(new View.OnClickListener(){
        			@Override
        			public void onClick(View v) {
        				webView.goBack();
        				
        			}
        		});
        	} else{
        		preImageView.setAlpha(100);
        		preImageView.setOnClickListener(null);
        	}
        	
        	// Forward follows the same rule as back: full alpha with a listener, or dimmed with
        	// none.
        	if(webView.canGoForward()){
        		forwardImageView.setAlpha(255);
        		forwardImageView.setOnClickListener(new View.OnClickListener(){
        			
        			@Override
        			public void onClick(View v) {
        				webView.goForward();
        			}
        		});
        	} else{
        		forwardImageView.setAlpha(100);
        		forwardImageView.setOnClickListener(null);
        	}
        }
    }
}
