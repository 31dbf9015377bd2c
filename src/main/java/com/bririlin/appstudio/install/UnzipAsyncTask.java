/*
 * Extracts an issue's downloaded zip archive into the issue's base directory on a background
 * thread, sending a progress event after each entry, and returns "UZIP_COMPLETE" only if every
 * entry was extracted and the task was not cancelled. CountingInputStream sits beneath the
 * ZipInputStream, so progress is measured in compressed bytes consumed from the archive against
 * the archive file's size.
 */
package com.bririlin.appstudio.install;

import android.os.Bundle;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.event.EventCentre;
import com.bririlin.appstudio.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipAsyncTask extends IssueAsyncTask<Void, Void, String> {
	private static final String TAG = UnzipAsyncTask.class.getSimpleName(); 
	
	protected EventCentre mEventCentre;
	
	public UnzipAsyncTask() {
		
		super(10, 10);
		
		mEventCentre = AppStudioCore.getEventCentre();
	}

	@Override
	protected String doIssueTaskInBackground(Void... params) {

		String subPath = mIssue.identifierAsDirectoryName() + ".zip";
		AppStudioCore appStudioCore = AppStudioCore.getInstance();
		File rootDirectory = appStudioCore.getAppStudioFilesDirectory(null);
		String targetFileName = rootDirectory.getAbsolutePath() + File.separator + subPath;
		
		String baseDirectory = mIssue.baseIssuePath(AppStudioCore.getAppContext());
		String result = "UZIP_FAILED";

		/* if this issue is already installed then there's no need to go through
		 * the rest of the process */
		if (issueIsInstalled()) return result;
		
		final int BUFFER = 4096;

		try {
			
			File baseFile = new File(baseDirectory);
			baseFile.mkdirs();
		    baseFile.mkdir();
		    // The canonical base path ends with a separator so the prefix check below rejects a
		    // sibling directory whose name merely starts with the same text as the issue
		    // directory.
		    String basePath = baseFile.getCanonicalPath() + File.separator;
		    
			File targetFile = new File(targetFileName);
			long totalLength = targetFile.length();
			InputStream fileIn = new FileInputStream(targetFile);
			CountingInputStream fis = new CountingInputStream(fileIn);
			ZipInputStream zis = new ZipInputStream(fis);

			ZipEntry entry;
			FileOutputStream fos;

			byte data[] = new byte[BUFFER];
			boolean entryFailed = false;
			// Cancellation is checked only between entries; an entry already being written is
			// finished first.
			while ((entry = zis.getNextEntry()) != null && !this.isCancelled()) {
				String unzippingFile = baseDirectory + File.separator + entry.getName();
				try {
					/* entries must stay inside the issue directory */
					if (!new File(unzippingFile).getCanonicalPath().startsWith(basePath)) {
						throw new IOException("Entry outside of issue directory");
					}
					if(!entry.isDirectory()) {
						File directoriesToFile = new File(unzippingFile);
						directoriesToFile.getParentFile().mkdirs();
						fos = new FileOutputStream(new File(unzippingFile));
						int count;
						// ZipInputStream.read returns -1 at the end of the current entry, not the
						// whole archive, so this loop copies exactly one file.
						while ((count = zis.read(data)) != -1) {
							fos.write(data, 0, count);
						}
						zis.closeEntry();
						fos.close();
					} else {
						File directories = new File(unzippingFile);
						directories.mkdirs();
					}
				} catch (Exception e) {
					Log.e("Decompress", "Problem unzipping file " + unzippingFile, e);
					entryFailed = true;
					break;
				}

				/* report how far through the archive we are */
				sendProgress(totalLength, fis.getTotalBytesRead());
			}
			// Closing the zip stream also closes the counting and file streams beneath it.
			zis.close();
			
			// A cancelled run returns "UZIP_FAILED" even when every entry it reached was
			// extracted.
			if (!this.isCancelled() && !entryFailed) {
				result = "UZIP_COMPLETE";			
			}
		} catch (Exception e) {
			Log.e("Decompress", "unzip", e);
		} 
		return result;
	}
	
	/**
	 * Sends a message about the rate of progress
	 * @param bytesExpected
	 * @param bytesSoFar
	 */
	protected void sendProgress(long bytesExpected, long bytesSoFar) {
		// For a 2,000,000-byte archive with 500,000 bytes consumed, this sends BYTES_EXPECTED
		// 2000000 and BYTES_SO_FAR 500000; the zip stream reads ahead into its buffer, so the
		// count can run slightly ahead of what has been written.
		Bundle messageData = new Bundle();
		
		messageData.putLong("BYTES_EXPECTED", bytesExpected);
		messageData.putLong("BYTES_SO_FAR", bytesSoFar);
		messageData.putString("ISSUE_ID", mIssue.identifier);
		mEventCentre.send("UZIP_PROGRESS", messageData);
	}

	/* An input stream filter that will track the total bytes read so far */
	public static class CountingInputStream extends FilterInputStream {

		private long mTotalBytesRead = 0;
		
		public CountingInputStream(InputStream in) {
			
			super(in);
		}
		
		public long getTotalBytesRead() {
			
			return mTotalBytesRead;
		}
		
		@Override
		public int read() throws IOException {

			int data = super.read();
			
			// End of stream returns -1, which must not add to the count.
			if (data != -1) {
				mTotalBytesRead++;
			}
			
			return data;
		}

		@Override
		public int read(byte[] data) throws IOException {

			int result = super.read(data);
			
			if (result != -1) {
				mTotalBytesRead += result;
			}
			
			return result;
		}
		
		@Override
		public int read(byte[] data, int start, int length) throws IOException {

			int result = super.read(data, start, length);
			// Only bytes actually delivered are added, so a short read of 100 into a 4096-byte
			// buffer adds 100.
			if (result != -1) {
				mTotalBytesRead += result;
			}
			
			return result;
		}
	}
}
