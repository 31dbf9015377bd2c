/*
 * Downloads the image at the first URL into a cache file and returns the file's absolute path, or
 * null when the response is not 200 or anything throws; a partly written file is then deleted.
 */
package com.bririlin.appstudio.smartphone.util;

import android.os.AsyncTask;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an online image (e.g. the social image of a page to share) into
 * the cache directory. The result is the path of the file, or null if the
 * download failed.
 */
public class OnlineImageDownloadTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "OnlineImageDownloadTask";

    @Override
    protected String doInBackground(String... urls) {
        String url = urls[0];
        // The name comes from the URL's hash, so the same URL always reuses and overwrites one
        // file; for example a hash of 255 gives online_image_ff.jpg.
        File file = new File(AppStudioCore.getAppContext().getCacheDir(),
                "online_image_" + Integer.toHexString(url.hashCode()) + ".jpg");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        String result = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // Set only after the copy reaches end of stream, so a failure mid-copy leaves the
                // result null.
                result = file.getAbsolutePath();
            } else {
                Log.w(TAG, "Image not downloaded, HTTP " + connection.getResponseCode() + ": " + url);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to download image " + url, e);
        } finally {
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Runs after the streams are closed, so the file is no longer open when it is deleted.
        if (result == null) {
            file.delete();
        }
        return result;
    }

    /**
     * Failures are only logged, so closing one stream never stops the others from closing.
     */
    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Log.w(TAG, "Failed to close a stream", e);
            }
        }
    }
}
