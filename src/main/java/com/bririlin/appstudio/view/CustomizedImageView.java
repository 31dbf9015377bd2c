/*
 * ImageView that can be linked to a ProgressBar and hides it as soon as a bitmap is set, so the
 * bar marks loading until an image arrives.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class CustomizedImageView extends ImageView{
	private ProgressBar progressBar;
	
	public CustomizedImageView(Context context) {
		super(context);
	}
	
	public CustomizedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomizedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override  
    public void setImageBitmap(Bitmap bm) {  
		super.setImageBitmap(bm);
	    // The bar is hidden after every call, including one with a null bitmap.
	    if(progressBar != null){  
	    	progressBar.setVisibility(View.GONE);
    	}  
    }

	public void setProgressBar(ProgressBar progressBar){
		this.progressBar = progressBar;
	}
	
	public void setProgressVisibility(int visibility){
		// Does nothing when no bar is linked.
		if(progressBar != null){
			progressBar.setVisibility(visibility);
		}
	}
}
