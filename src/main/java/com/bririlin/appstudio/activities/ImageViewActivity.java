/*
 * Shows, full screen and without a title bar, the image file named by the IMAGE_PATH_KEY extra.
 * When the extra is missing or the file cannot be decoded, it shows a short toast and closes.
 */
package com.bririlin.appstudio.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bririlin.appstudio.core.R;

/**
 * Shows an image of a page (a local file) full screen.
 */
public class ImageViewActivity extends AppStudioActivity {

    public static final String IMAGE_PATH_KEY = "com.bririlin.appstudio.activities.ImageViewActivity.IMAGE_PATH_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android refuses window features once content has been added, so this must run before
        // setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.image_view);

        String path = getIntent().getStringExtra(IMAGE_PATH_KEY);
        // decodeFile returns null for a file it cannot read or decode, so a bad path and a missing
        // extra both end in the toast branch.
        Bitmap bitmap = (path != null) ? BitmapFactory.decodeFile(path) : null;
        if (bitmap == null) {
            Toast.makeText(this, R.string.image_cannot_loaded, Toast.LENGTH_SHORT).show();
            finish();
            // finish() does not stop onCreate, so the return keeps the code from setting up views
            // of a closing activity.
            return;
        }
        ImageView imageView = (ImageView) findViewById(R.id.image_view_image);
        imageView.setImageBitmap(bitmap);
    }
}
