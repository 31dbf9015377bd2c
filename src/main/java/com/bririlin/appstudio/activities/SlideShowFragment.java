/*
 * Shows one image, decoded from a file path, in a slide-show page. The path is kept in the
 * fragment's arguments and read back in onCreateView, which puts the decoded bitmap into the
 * layout's ImageView. Decoding tries full size first, and after an OutOfMemoryError retries with
 * subsampling.
 */
package com.bririlin.appstudio.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bririlin.appstudio.core.R;

public class SlideShowFragment extends Fragment {

	private static final String IMAGE_URL = "imageUrl";

	private String imageUrl;
	
	/**
	 * Used when the system recreates the fragment, so the path then comes only from the arguments.
	 */
	public SlideShowFragment() {
		
	}
	
	public SlideShowFragment(String imageUrl) {
		this.imageUrl = imageUrl;
		// Kept in the arguments, which the system hands back when it recreates the fragment
		Bundle arguments = new Bundle();
		arguments.putString(IMAGE_URL, imageUrl);
		setArguments(arguments);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getArguments() != null) {
			imageUrl = getArguments().getString(IMAGE_URL);
		}
		View rootView = inflater.inflate(R.layout.slide_show_view, container, false);
		ImageView imageView = (ImageView) rootView.findViewById(R.id.slide_show_image);
		imageView.setImageBitmap(this.getImageBitmap());
		return rootView;
	}
	
    public Bitmap getImageBitmap() {
        
        boolean oomError = false;
        Bitmap bitmap = null;
        BitmapFactory.Options bounds= new BitmapFactory.Options();
        bounds.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(imageUrl,bounds);
        
        BitmapFactory.Options opts = new BitmapFactory.Options();
        try {
            bitmap = BitmapFactory.decodeFile(imageUrl, opts);
        } catch (OutOfMemoryError e) {
            oomError = true;
            // Frees what memory it can before the smaller second attempt.
            System.gc();
            Runtime.getRuntime().gc();
        }

        if (oomError) {
            //try to decode again with a smaller sample size
            opts = new BitmapFactory.Options();
            // A sample size above 1 makes the decoder skip pixels in each dimension, so the bitmap
            // needs much less memory.
            opts.inSampleSize = 3;
            try {
                bitmap = BitmapFactory.decodeFile(imageUrl, opts);
            } catch (OutOfMemoryError e) {                
            }           
        }
        // Null if the file can't be decoded or both attempts run out of memory.
        return bitmap;
        
    }

}
