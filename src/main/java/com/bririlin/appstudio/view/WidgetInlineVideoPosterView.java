/*
 * Poster image for an inline video: it reads the poster parameter instead of the image one and
 * draws a play icon centered on the decoded poster. When the poster cannot be decoded, a blank
 * bitmap of the configured frame size becomes the background for the icon.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetInlineVideoPosterView extends WidgetImageView {
    private static final String TAG = "WidgetInlineVideoPosterView";

    public WidgetInlineVideoPosterView(Context context, String posterSource, int x, int y, int width, int height) {
        super(context, posterSource, x, y, width, height);
    }

    @Override
    public String getImageSource(JSONObject parameters) throws JSONException {
        return parameters.getString("poster");
    }

    @Override
    public void setImageFromSource(String posterSource) {
        Bitmap image = null;
        if (posterSource != null) {
            image = BitmapFactory.decodeFile(posterSource);
        }

        Bitmap bitmap = null;
        Canvas canvas = null;

        if (image != null) {
            // Decoded bitmaps are immutable by default and a Canvas needs a mutable one, so the
            // poster is copied into a new bitmap of the same size and config.
            bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
            canvas = new Canvas(bitmap);
            canvas.drawBitmap(image, new Matrix(), null);
        } else {
            Log.w(TAG, "Failed to decode poster image source: " + posterSource);

            // The blank fallback uses the configured frame size, which the positional constructor
            // sets before calling this method.
            bitmap = Bitmap.createBitmap(configuredWidth, configuredHeight, Bitmap.Config.RGB_565);
            canvas = new Canvas(bitmap);
        }

        Bitmap playIcon = BitmapFactory.decodeResource(getResources(), R.drawable.video);

        // Centers the icon; a 400 by 300 poster with a 100 by 100 icon places it at (150, 100).
        int playIconX = (bitmap.getWidth() / 2) - (playIcon.getWidth() / 2);
        int playIconY = (bitmap.getHeight() / 2) - (playIcon.getHeight() / 2);

        canvas.drawBitmap(playIcon, playIconX, playIconY, null);

        setImageBitmap(bitmap);
    }
}
