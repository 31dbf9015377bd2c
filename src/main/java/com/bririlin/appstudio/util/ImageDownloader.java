package com.bririlin.appstudio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.view.View;
import android.widget.ImageView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.view.CustomizedImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Loads images into ImageViews, trying each URL of a chain in turn and keeping downloaded sources
 * in the app's cache directory. A view's tag holds its current BitmapRetrievalTask.
 */
public class ImageDownloader {

    private static final String TAG = "ImageDownloader";

    private HttpClient client;

    public ImageDownloader() {
        String userAgent = AppStudioCore.getInstance().getUserAgent();

        client = AndroidHttpClient.newInstance(userAgent);
        HttpParams params = client.getParams();
        // The total cap of 5 is below the per-route cap of 10, so at most 5 connections are open
        // at once, even to a single host.
        ConnPerRoute connPerRoute = new ConnPerRouteBean(10);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        ConnManagerParams.setMaxTotalConnections(params, 5);
        // Milliseconds: 4 seconds to connect and 4 seconds between reads.
        HttpConnectionParams.setConnectionTimeout(params, 4000);
        HttpConnectionParams.setSoTimeout(params, 4000);
        HttpClientParams.setRedirecting(client.getParams(), true);
    }

    /**
     * Starts retrieving the URL for the bitmap, then iterate over the 
     * chain of URLs in order.
     *
     * @param imageView The {@link ImageView} to use.
     * @param urls The URL of the image to download, along with backup URLs in priority order.
     */
    public void download(ImageView imageView, String... urls) {
        retrieveImage(imageView, 0, false, urls);
    }

    /**
     * Starts retrieving the URL for the bitmap, then iterate over the chain
     * of URLs in order.
     *
     * @param imageView The {@link ImageView} to use.
     * @param forced If the download should always take place, even if the view is already downloading.
     * @param urls The URL of the image to download, along with backup URLs in priority order.
     */
    public void download(ImageView imageView, boolean forced, String... urls) {
        retrieveImage(imageView, 0, forced, urls); 
    }

    /**
     * Retrieves the image at the index specified by {@code index} in {@code urls}.
     *
     * @param imageView The {@link ImageView} to use.
     * @param index The index of the URL to use from {@code urls}.
     * @param forced If the download should always take place, even if the view is already downloading.
     * @param urls The URL of the image to download, along with backup URLs in priority order.
     */
    private void retrieveImage(ImageView imageView, int index, boolean forced, String... urls) {
        // A non-null urls must hold more than index entries; urls[index] is read without a length
        // check.
        if (urls == null) {
            return;
        }

        // Unless forced, a view already loading the same base URL keeps its task and nothing new
        // starts. A view loading another image has that task cancelled first.
        if (!forced && !cancelPotentialDownload(urls[index], imageView)) {
            return;
        }

        BitmapRetrievalTask task = new BitmapRetrievalTask(imageView, index, urls) {

            @Override
            protected void onPostExecute(BitmapLoaderResult bitmapLoaderResult) {
                boolean handled = false;

                // On a null result with URLs left, the next URL is tried only while this task is
                // still the view's tag. A task replaced by a newer download ends its chain here.
                if (!isCancelled() && bitmapLoaderResult == null && index < urls.length - 1) {
                    final ImageView imageView = imageViewReference.get();

                    if (imageView != null) {
                        final BitmapRetrievalTask task = (BitmapRetrievalTask) imageView.getTag();

                        if (this == task) {
                            handled = true;
                            // The tag still holds this task, so retrieveImage compares urls[index
                            // + 1] with urls[0]. A fallback equal to the base URL is therefore not
                            // tried again.
                            retrieveImage(imageView, index + 1, false, urls);
                        }
                    }
                }

                if (!handled) {
                    // The last URL, a cancelled task or a replaced task falls through to the
                    // normal result handling.
                    super.onPostExecute(bitmapLoaderResult);
                }
            }
        };

        // Tagging before execution is what lets later calls and onPostExecute tell whether this
        // task is still the current one.
        imageView.setTag(task);
        try {
            task.executeOnExecutor(AppStudioCore.getInstance().getIssueImageExecutor());
        } catch(Exception e) {
            Log.w(TAG, "Failed to execute an image retrieval task: " + e);
        }
    }

    private static boolean cancelPotentialDownload(String url, ImageView imageView) {
        BitmapRetrievalTask bitmapRetrievalTask = null;
        boolean shouldRetrieve = true;

        // Get the ImageDownloader task associated with this view, and see
        // if a new task should be kicked off.
        if (imageView != null) {
            // The tag must be a BitmapRetrievalTask or null; any other tag object makes this cast
            // throw.
            bitmapRetrievalTask = (BitmapRetrievalTask) imageView.getTag();
        }

        if (bitmapRetrievalTask != null) {
            // Compared with the base URL, not the current one, so a task already working through
            // fallbacks counts as loading the same image.
            String base = bitmapRetrievalTask.getBaseUrl();
            if ((base == null) || (!base.equals(url))) {
                bitmapRetrievalTask.cancel(true);
            } else {
                // The base URL of the same image was already being downloaded.
                shouldRetrieve = false;
            }
        }

        return shouldRetrieve;
    }

    /**
     * The actual AsyncTask that will asynchronously download the image.
     */
    class BitmapRetrievalTask extends AsyncTaskCompat<Void, Void, BitmapLoaderResult> {

        /**
         * The static prefix that will precede all BitmapRetrievalTask filenames, stored
         * in the cache.
         */
        private static final String IMAGE_FILE_PREFIX = "pr_image_";

        private static final int IO_BUFFER_SIZE = 4096;

        protected final WeakReference<ImageView> imageViewReference;

        private int index;
        private String[] urls;

        public BitmapRetrievalTask(ImageView imageView, int index, String... urls) {
            this.imageViewReference = new WeakReference<>(imageView);
            this.index = index;
            this.urls = urls;
        }

        public String getBaseUrl() {
            return urls[0];
        }

        public String getCurrentUrl() {
            return urls[index];
        }

        private String getCacheFilename() {
            // Keyed on the base URL only, so every URL of a chain reads and writes the same cache
            // file. hashCode may be negative, giving names like "pr_image_-1234".
            return IMAGE_FILE_PREFIX + getBaseUrl().hashCode();
        }

        @Override
        protected BitmapLoaderResult doInBackground(Void... params) {
            //Return a Bitmap by first checking the cache, and then
            //falling back to network if necessary.

            BitmapLoaderResult result = retrieveBitmap();
            // Reached only when the cache has no file or it could not be decoded.
            if (result == null) {
                result = downloadBitmap();
            }
            return result;
        }

        /**
         * Attempts to retrieve a Bitmap from the file cache.
         */
        private BitmapLoaderResult retrieveBitmap() {
            BitmapLoaderResult result = null;
            String filename = getCacheFilename();
            FileCacheManager fileCacheManager = AppStudioCore.getInstance().getFileCacheManager();
            try  {
                // The one-argument getCachedFile also updates the file's last-modified time on a
                // hit.
                File file = fileCacheManager.getCachedFile(filename);
                if (file != null && file.exists()) {
                    final File cacheFile = file;
                    result = loadBitmap(new BitmapLoaderCommand() {
                        @Override
                        public BitmapLoaderResult loadBitmap(final BitmapFactory.Options opts) {
                            return new BitmapLoaderResult() {
                                @Override
                                public Bitmap bitmap() {
                                    Bitmap bitmap;
                                    try {
                                        bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), opts);
                                    } catch (Throwable t) {
                                        Log.w(TAG, "retrieveBitmap " + t);
                                        bitmap = null;
                                    }

                                    return bitmap;
                                }

                                @Override
                                public long size() {
                                    return cacheFile.length();
                                }
                            };
                        }
                    });
                }
            } catch (Exception e) {
                Log.w(TAG, "An error occurred trying to read from the image cache.", e);
            }

            return result;
        }

        /**
         * Attempts to download the Bitmap from over the network.
         */
        private BitmapLoaderResult downloadBitmap() {
            BitmapLoaderResult result = null;
            final String url = getCurrentUrl();
            final HttpGet getRequest = new HttpGet(url);
            try {
                HttpResponse response = client.execute(getRequest);
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    Log.v(TAG, "Code " + statusCode + " while retrieving bitmap from " + url);
                    // Aborting drops the connection without reading the error body. The null
                    // result lets onPostExecute move on to the next URL.
                    getRequest.abort();
                } else {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        InputStream inputStream = null;
                        OutputStream outputStream = null;
                        BitmapLoaderResult loaded = null;
                        File cacheDirectory = AppStudioCore.getAppContext().getCacheDir();
                        // The body goes to the cache file first and is decoded from there, so a
                        // successful download is already cached.
                        final File cacheFile = new File(cacheDirectory, getCacheFilename());
                        try {
                            inputStream = entity.getContent();
                            outputStream = new FileOutputStream(cacheFile);
                            copy(inputStream, outputStream);
                            outputStream.flush();
                            loaded = loadBitmap(new BitmapLoaderCommand() {
                                @Override
                                public BitmapLoaderResult loadBitmap(final BitmapFactory.Options opts) {
                                    return new BitmapLoaderResult() {
                                        @Override
                                        public Bitmap bitmap() {
                                            Bitmap bitmap;
                                            try {
                                                bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), opts);
                                            } catch (Throwable t) {
                                                Log.w(TAG, "BitmapLoaderResult loadBitmap" + t);
                                                bitmap = null;
                                            }
                                            return bitmap;
                                        }

                                        @Override
                                        public long size() {
                                            return cacheFile.length();
                                        }
                                    };
                                }
                            });

                        } finally {
                            if (loaded == null) {
                                // A body that could not be decoded is removed, so later cache
                                // lookups do not find it.
                                cacheFile.delete();
                            }

                            if (inputStream != null) {
                                inputStream.close();
                            }

                            if (outputStream != null) {
                                outputStream.close();
                            }

                            entity.consumeContent();
                        }
                        result = loaded;
                    }
                }

            } catch (IOException | IllegalStateException ioe) {
                // Network and stream errors end in a null result, which again lets the next URL be
                // tried.
                getRequest.abort();
            } catch (Exception e) {
                getRequest.abort();
            }

            return result;
        }

        /**
         * Loads a {@link Bitmap}.
         * @param command {@link BitmapLoaderCommand}
         */
        private BitmapLoaderResult loadBitmap(BitmapLoaderCommand command) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            BitmapLoaderResult result = null;
            // inPurgeable and inInputShareable are ignored on Android 5.0 and later. ARGB_4444
            // takes 2 bytes per pixel instead of 4: a 1000×1000 image needs about 2 MB instead of
            // 4 MB.
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
            try {
                result = command.loadBitmap(opts);
                if (result != null) {
                    // Decoded once and wrapped, so later bitmap() calls return this same Bitmap
                    // without reading the file again. size() is the file length in bytes, not the
                    // bitmap's memory.
                    final Bitmap decoded = result.bitmap();
                    final long decodedSize = result.size();
                    result = decoded == null ? null : new BitmapLoaderResult() {
                        @Override
                        public Bitmap bitmap() {
                            return decoded;
                        }

                        @Override
                        public long size() {
                            return decodedSize;
                        }
                    };
                }
            } catch (OutOfMemoryError oom) {
                // Running out of memory is treated like a failed decode, so a fallback URL can
                // still be tried.
                result = null;
                Log.w("Failed to decode bitmap: ", oom.getMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute(BitmapLoaderResult bitmapLoaderResult) {
            if (isCancelled()) {
                // A cancelled task never touches the view.
                bitmapLoaderResult = null;
            }

            Bitmap bitmap = null;
            if (bitmapLoaderResult != null) {
                bitmap = bitmapLoaderResult.bitmap();
            }

            if (bitmap != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    BitmapRetrievalTask bitmapRetrievalTask = (BitmapRetrievalTask) imageView.getTag();

                    // Only the view's current task may set the image; a task for a view reused by
                    // a newer download is ignored.
                    if (this == bitmapRetrievalTask) {
                        imageView.setImageBitmap(bitmap);
                    }
                }

            } else {
                // The image is bogus or could not be downloaded.
                ImageView imageView = imageViewReference.get();
                // On failure only the progress indicator of a CustomizedImageView is hidden;
                // whatever image the view shows stays.
                if (imageView instanceof CustomizedImageView) {
                    CustomizedImageView view = (CustomizedImageView) imageView;
                    BitmapRetrievalTask bitmapRetrievalTask = (BitmapRetrievalTask) imageView.getTag();

                    if (this == bitmapRetrievalTask) {
                        view.setProgressVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Copies all data from the {@link InputStream} to the {@link OutputStream}.
         * @param in Source {@link InputStream}
         * @param out Destination {@link OutputStream}
         */
        public void copy(InputStream in, OutputStream out) throws IOException {
            byte[] b = new byte[IO_BUFFER_SIZE];
            int read;
            // The output is neither flushed nor closed here; downloadBitmap does both.
            while ((read = in.read(b)) != -1) {
                out.write(b, 0, read);
            }
        }
    }

    /**
     * size() reports the byte length of the source file.
     */
    interface BitmapLoaderResult {
        Bitmap bitmap();
        long size();
    }

    /**
     * Lets loadBitmap apply the same decode options and out-of-memory handling to any source of
     * image data.
     */
    interface BitmapLoaderCommand {
        BitmapLoaderResult loadBitmap(BitmapFactory.Options opts);
    }
}
