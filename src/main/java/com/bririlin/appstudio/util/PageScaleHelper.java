package com.bririlin.appstudio.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.bririlin.appstudio.constants.PageOrientation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class scales the content relative to the width so big images etc. fit nicer on the screen
 * right after they are loaded
 *
 */
public class PageScaleHelper {

    /**
     * Matches a viewport meta tag that closes itself with "/>".
     */
    private static Pattern sViewportPattern = Pattern.compile("<meta[^>]+name=[\"|']viewport[^>]+/>");
    /**
     * Matches a viewport meta tag written with a separate closing </meta> tag. It is tried only
     * when the first pattern finds nothing.
     */
    private static Pattern sViewportSecondPattern = Pattern.compile("<meta[^>]+name=[\"|']viewport[^/]+</meta>");
    /*
     * defaults to 1 in handleContentScaling while it is still unset (-1)
     */
    public static volatile float devicePixelRatio = -1;
    public float scalingFactor = -1;

    /**
     * Adds a target-densitydpi meta tag to an html string
     *
     * @param context     context used to read the display metrics
     * @param html        the page html
     * @param ContentWidth content width in pixels
     * @param pageOrientation orientation of the page
     * @return the html with the scale meta tag
     */
    public String handleContentScaling(Context context, String html, int ContentWidth, PageOrientation pageOrientation) {
        return handleContentScaling(context, html, ContentWidth, pageOrientation, true);
    }

    public String handleContentScaling(Context context, String html, int ContentWidth, PageOrientation pageOrientation, boolean overrideExistingMetaTag) {
        // Writes 1 back into the shared static when it is unset, so every later call also sees 1
        // until someone assigns a real ratio.
        devicePixelRatio = (devicePixelRatio != -1) ? devicePixelRatio : (float) 1.0;
        // Float division, because devicePixelRatio is a float. For example, portrait with
        // ContentWidth 1536 and ratio 2 gives 160 * 768 / 768 = 160. Landscape with ContentWidth
        // 2048 and ratio 2 gives 160 * 1024 / 1024 = 160.
        float targetDensity = (pageOrientation == PageOrientation.PORTRAIT) ? (160 * 768 / (ContentWidth / devicePixelRatio)) : (160 * 1024 / (ContentWidth / devicePixelRatio));
        int viewportIndex = -1;
        int viewportEndIndex = -1;
        // This default tag is the one inserted when the page has no viewport tag.
        String scaleMetaTag = "<meta name=\"viewport\" content=\"target-densitydpi=" + (int) targetDensity + "\" />";
        Matcher m = sViewportPattern.matcher(html);
        if (m.find()) {
            viewportIndex = m.start();
        } else {
            m = sViewportSecondPattern.matcher(html);
            if (m.find()) {
                viewportIndex = m.start();
            }
        }
        if (viewportIndex != -1) {
            // m is whichever matcher found the tag, so end() pairs with the start() taken above.
            viewportEndIndex = m.end();
            String beforeString = html.substring(0, viewportIndex);
            String afterString = html.substring(viewportEndIndex);
            String viewportMetaTag = html.substring(viewportIndex, viewportEndIndex);
            if (viewportMetaTag.contains("device-width")) {
                // With overrideExistingMetaTag set, the matched viewport tag is replaced by this
                // empty string.
                scaleMetaTag = ""; // we don't want to do anything if we have device-width
            } else {
                // Digits are read right after "width=". A quoted or spaced value yields no digits,
                // and the default tag from above is kept.
                int widthIndex = viewportMetaTag.indexOf("width=");
                if (widthIndex != -1) {
                    widthIndex += 6;
                    StringBuilder numStr = new StringBuilder();
                    char ch = (viewportMetaTag.charAt(widthIndex++));
                    while (Character.isDigit(ch)) {
                        numStr.append(ch);
                        ch = viewportMetaTag.charAt(widthIndex++);
                    }
                    if (numStr.length() > 0) {
                        // For example, width=980 with ContentWidth 1960 and ratio 2 gives 160 *
                        // 980 / 980 = 160.
                        int contentWidth = Integer.parseInt(numStr.toString());
                        targetDensity = (pageOrientation == PageOrientation.PORTRAIT) ? (160 * contentWidth / (ContentWidth / devicePixelRatio)) : (160 * contentWidth / (ContentWidth / devicePixelRatio));
                        scaleMetaTag = "<meta name=\"viewport\" content=\"target-densitydpi=" + (int) targetDensity + "\" />";
                    }
                }
            }

            if (overrideExistingMetaTag) {
                html = beforeString + scaleMetaTag + afterString;
            }

        } else {
            if (overrideExistingMetaTag) {
                // The tag goes right after a literal "<head>". Without one, for instance when the
                // head tag has attributes, it goes at the very start of the html.
                int index = html.indexOf("<head>");
                index = (index != -1) ? index + 6 : 0;
                String beforeString = html.substring(0, index);
                String afterString = html.substring(index);
                html = beforeString + scaleMetaTag + afterString;
            }
        }

        // Find Scaling Factor
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // The truncated target density is used here, the same value written into the tag. For
        // example, densityDpi 320 and target 160 give 2.0.
        scalingFactor = (float) metrics.densityDpi / (int) targetDensity;

        return html;
    }

}
