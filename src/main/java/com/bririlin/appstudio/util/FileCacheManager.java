package com.bririlin.appstudio.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This manager provides simple file-caching capabilities.
 */
public class FileCacheManager {

    private static final String TAG = "FileCacheManager";

    public Context context;

    public FileCacheManager(Context context) {
        this.context = context;
    }

    /**
     * Clear the content of the cache directory.
     */
    private void deleteCacheContent() {
        // Removes every entry directly under the cache directory, including files written there by
        // any other user of it. A subdirectory goes only if it is empty, since File.delete does
        // not recurse.
        File cache = context.getCacheDir();

        for (File file : cache.listFiles()) {
            file.delete();
        }
    }

    /**
     * If a file with the name {@code filename} exists in the cache,
     * it will be returned, otherwise this method will return {@code null}.
     * The file will also be "touched," i.e., the last-modified time will be
     * updated.
     *
     * @param filename A {@link String} containing the filename of the file
     * @return The {@link File}, or {@code null} if the file doesn't exist
     * @throws IOException If an I/O error occurs
     */
    public File getCachedFile(String filename) throws IOException {
        return getCachedFile(filename, true);
    }

    /**
     * If a file with the name {@code filename} exists in the cache,
     * it will be returned, otherwise this method will return {@code null}.
     * The file may also be "touched," i.e., the last-modified time will
     * be updated.
     *
     * @param filename A {@link String} containing the filename of the file
     * @param touch A {@code boolean} indicating if the last-modified time of an existing file should be updated
     * @return The {@link File}, or {@code null} if the file doesn't exist
     * @throws IOException If an I/O error occurs
     */
    public File getCachedFile(String filename, boolean touch) throws IOException {
        File cacheDir = context.getCacheDir();
        File file = new File(cacheDir, filename);
        if (!file.exists()) {
            file = null;
        } else if (touch) {
            // The file counts as recently used. The result of setLastModified is not checked, so
            // the file is returned even if its time was not updated.
            file.setLastModified(System.currentTimeMillis());
        }

        return file;
    }

    /**
     * Cache the byte payload using the class's {@link Context} object.
     *
     * @param data A byte array containing the data to cache
     * @param filename A {@link String} containing the file's name
     */
    public void cache(byte[] data, String filename) {
        // Returns at once and the write happens later on a background thread. Until then
        // getCachedFile may return null, or a file still being written.
        CacheFileTask task = new CacheFileTask(context, data, filename);
        task.execute();
    }

    /**
     * An internal task that asynchronously writes the payload to the cache.
     */
    private static class CacheFileTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        private byte[] data;
        private String filename;

        private CacheFileTask(Context context, byte[] data, String filename) {
            this.context = context;
            this.data = data;
            this.filename = filename;
        }

        @Override
        protected Void doInBackground(Void... params) {
            File cacheDirectory = this.context.getCacheDir();
            File cacheFile = new File(cacheDirectory, this.filename);

            // FileOutputStream truncates an existing file of the same name, so a later cache call
            // with that name replaces the earlier content.
            try (FileOutputStream outputStream = new FileOutputStream(cacheFile)) {
                outputStream.write(this.data);
            } catch (Exception e) {
                // A failed write is only logged; the caller gets no signal.
                Log.w(TAG, "Failed to write to the file cache.", e);
            }

            return null;
        }
    }

    /**
     * Recursively delete the given {@link File}, directories first.
     *
     * @param fileOrDirectory A {@link File} containing the File to recursively delete
     * @return {@code true} if the operation was successful, {@code false} otherwise
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        // A null argument counts as nothing to delete and reports success.
        if (fileOrDirectory == null) {
            return true;
        }

        // If this is a directory, iterates over its children and deletes them, then deletes itself.
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            // list() returns null when the directory cannot be read; that case reports success
            // without deleting anything.
            if (children == null) {
                return true;
            }

            for (String child : children) {
                File f = new File(fileOrDirectory, child);
                if (f.isDirectory()) {
                    // Child results are not checked. The final delete of this directory then
                    // returns false if any child is still there.
                    deleteRecursive(f);
                } else {
                    f.delete();
                }
            }
            return fileOrDirectory.delete();
        } else {
            return fileOrDirectory.delete();
        }
    }
}
