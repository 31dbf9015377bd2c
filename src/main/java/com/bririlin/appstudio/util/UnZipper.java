/*
 * Extracts a ZIP stream, supplied by subclasses through getInputStream, into a base directory and
 * recreates the folder structure of the entries. unzip reads entries in order until the stream
 * ends or abort sets the cancel flag. The flag is checked after each entry header is read, so a
 * file already being written is finished first. Errors are logged, not thrown: a bad entry is
 * skipped, while a failure opening the stream ends the whole run.
 */
package com.bririlin.appstudio.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 *
 * 将压缩包解压至指定文件夹
 *
 */
public abstract class UnZipper {
    private String baseDirectory;
    protected boolean mCancelled;

    public UnZipper(String baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    public void unzip() {
        try {
            // Resets the flag, so an abort called before unzip starts has no effect.
            mCancelled = false;

            File baseDir = new File(baseDirectory);
            baseDir.mkdirs();
            baseDir.mkdir();

            InputStream dataInputStream = getInputStream();

            ZipInputStream zin = new ZipInputStream(dataInputStream);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null && !isCancelled()) {
                String path = baseDirectory + File.separator + ze.getName();
                // The separator appended to the base path stops a sibling such as "out2" from
                // matching base "out". An entry that resolves to the base directory itself also
                // fails the test and is skipped.
                try {
                    // skip entries that would end up outside the base directory
                    if (!new File(path).getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                        Log.e("Decompress", "Skipping entry outside base directory " + path);
                        continue;
                    }
                    if (ze.isDirectory()) {
                        Log.v("Decompress", "Making dir " + path);
                        File unzipFile = new File(path);
                        unzipFile.mkdirs();
                    } else {
                        Log.v("Decompress", "Unzipping " + path);
                        File unzipFile = new File(path);
                        File directory = unzipFile.getParentFile();
                        // Parent folders are created here too, because a file entry may come
                        // before its directory entry or have none.
                        directory.mkdirs();
                        FileOutputStream fout = new FileOutputStream(unzipFile);

                        int BUFFER_SIZE = 2048; // in bytes
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int len;
                        while ((len = zin.read(buffer)) != -1) {
                            fout.write(buffer, 0, len);
                        }
                        zin.closeEntry();
                        fout.close();
                    }
                } catch (Exception ze2) { // errors on individual files are logged and skipped
                    Log.e("Decompress", "Problem unzipping file " + path, ze2);
                }
            }
            zin.close();

        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
        }
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public void abort() {
        mCancelled = true;
    }

    protected abstract InputStream getInputStream();
}
