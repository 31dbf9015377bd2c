/*
 * Image widget placed by a configured frame, built either from explicit coordinates or from a
 * widget JSON object holding visibility, frame and image parameters. The frame can be scaled by a
 * ratio and is exposed as absolute-layout params. The image file is resolved relative to the page
 * path and decoded from disk. Subclasses change which parameter names the image, and how the
 * bitmap is produced, by overriding getImageSource and setImageFromSource.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import java.io.File;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetImageView extends ImageView {
    private static final String TAG = "WidgetImageView";

    /**
     * Initial frame values; both constructors shown either assign all four or throw.
     */
    int configuredWidth = 100;
    int configuredHeight = 75;
    int configuredX = 0;
    int configuredY = 0;

    public WidgetImageView(Context context, String posterSource, int x, int y, int width, int height) {
        super(context);
        configuredX = x;
        configuredY = y;
        configuredWidth = width;
        configuredHeight = height;
        // setImageFromSource can be overridden; a subclass override runs here, before that
        // subclass's own field initializers.
        setImageFromSource(posterSource);
    }

    public WidgetImageView(Context context, JSONObject widgetJSON, String path, float scaleRatio, boolean includeParams) {
        super(context);

        try {
            // A missing visible key leaves the view visible; false hides it with INVISIBLE, which
            // still keeps its frame in the layout.
            if (widgetJSON.has("visible")) {
                boolean visible = widgetJSON.getBoolean("visible");
                if (!visible) {
                    setVisibility(INVISIBLE);
                }
            }
            JSONObject frameObject = widgetJSON.getJSONObject("frame");
            parseFrame(frameObject, scaleRatio);

            // When includeParams is false, no image is loaded here and that is left to the caller
            // or subclass.
            if (includeParams) {
                JSONObject parameters = widgetJSON.getJSONObject("parameters");
                // The source is URL-decoded and joined to the page directory; for example, an img
                // value a%20b.png under path p becomes p/a b.png.
                String decodedPosterSource = URLDecoder.decode(getImageSource(parameters), "UTF-8");
                String posterSourcePath = path + File.separator + decodedPosterSource;
                setImageFromSource(posterSourcePath);
            }
        } catch (Exception e) {
            // Any JSON or decoding failure becomes an unchecked exception, so construction either
            // completes or throws.
            throw new RuntimeException("Failed to parse Video configuration.", e);
        }
    }

    public WidgetImageView(Context context, JSONObject widgetJSON, String path, float scaleRatio) {
        this(context, widgetJSON, path, scaleRatio, true);
    }

    /**
     * Returns the widgets image source property value. This value can be
     * mutated based on the context (e.g. an inline video will use the 'poster'
     * source value to display a play button image over the poster source
     * image).
     * 
     * @throws JSONException
     */
    public String getImageSource(JSONObject parameters) throws JSONException {
        return parameters.getString("img");
    }

    public void setImageFromSource(String posterSource) {
        // A null source leaves the current image in place; a file that fails to decode yields a
        // null bitmap, which clears it.
        if (posterSource != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(posterSource);
            setImageBitmap(bitmap);
        }
    }

    private void parseFrame(JSONObject frameObject, float scaleRatio) throws JSONException {
        if (frameObject != null) {
            configuredWidth = frameObject.getInt("width");
            configuredHeight = frameObject.getInt("height");
            configuredX = frameObject.getInt("x");
            configuredY = frameObject.getInt("y");
            // A ratio of -1 means no scaling. Otherwise each value is multiplied and truncated: a
            // 200 by 150 frame at (40, 30) with ratio 1.5 becomes 300 by 225 at (60, 45).
            if (scaleRatio != -1.f) {
                configuredWidth = (int) (configuredWidth * scaleRatio);
                configuredHeight = (int) (configuredHeight * scaleRatio);
                configuredX = (int) (configuredX * scaleRatio);
                configuredY = (int) (configuredY * scaleRatio);
            }
        }
    }

    public int getConfiguredWidth() {
        return configuredWidth;
    }

    public int getConfiguredHeight() {
        return configuredHeight;
    }

    public int getConfiguredX() {
        return configuredX;
    }

    public int getConfiguredY() {
        return configuredY;
    }
    
    @Override
    public AbsoluteLayout.LayoutParams getLayoutParams() {
        // Builds fresh params from the configured frame on every call, so any caller reading
        // layout params gets the configured frame rather than params set elsewhere.
        return new AbsoluteLayout.LayoutParams(getConfiguredWidth(), getConfiguredHeight(), getConfiguredX(), getConfiguredY());
    }
}
