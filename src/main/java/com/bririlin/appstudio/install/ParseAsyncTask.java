/*
 * Parses an unzipped issue's JSON file into a new Issue, copies the catalogue and purchase details
 * over from the original issue, and saves the result, returning "PARSE_COMPLETE" on success and
 * "PARSE_FAILED" otherwise. IssueTaskManager hands it a shared parser context before running it on
 * its single-thread parse executor; without one, a fresh context is made when the work starts.
 */
package com.bririlin.appstudio.install;

import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.install.parser.IssueJsonParser;
import com.bririlin.appstudio.install.parser.IssueParserContext;
import com.bririlin.appstudio.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Date;

public class ParseAsyncTask extends IssueAsyncTask<Void, Void, String> {
	private static final String TAG = ParseAsyncTask.class.getSimpleName();

	private IssueParserContext mParserContext;
	
	public ParseAsyncTask() {
		super(10, 1);
	}

	public void setParserContext(IssueParserContext context) {
		mParserContext = context;
	}
	
	@Override
	protected String doIssueTaskInBackground(Void... params) {
		if (mParserContext == null) {
			mParserContext = new IssueParserContext();
		}
		// An already installed issue also returns "PARSE_FAILED"; IssueTaskManager treats any
		// result other than "PARSE_COMPLETE" as a failure and ends the install.
		String result = "PARSE_FAILED";
		SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
		
		/* if this issue is already installed then there's no need to go through
		 * the rest of the process */
		if (issueIsInstalled()) return result;
	
		try {
			IssueJsonParser parser = new IssueJsonParser(mParserContext);
			String json = loadIssueJson(mIssue);
			Issue parsedIssue = parser.parse(json);
			// The parsed issue holds only what the JSON gives, so the download date is stamped now
			// and the listed fields are copied from mIssue before the save; modified is cleared so
			// the saved record does not count as changed.
			parsedIssue.setDownloadedDate(new Date());
			// Need to make sure the metadata is persisted, so set these values here
			parsedIssue.setDescription(mIssue.getDescription());
			parsedIssue.setPublishedDate(mIssue.getPublishedDate());
			parsedIssue.setLandscapePreviewImageUrl(mIssue.getLandscapePreviewImageUrl());
			parsedIssue.setPortraitPreviewImageUrl(mIssue.getPortraitPreviewImageUrl());
			parsedIssue.setLandscapeThumbnailImageUrl(mIssue.getLandscapeThumbnailImageUrl());
			parsedIssue.setPortraitThumbnailImageUrl(mIssue.getPortraitThumbnailImageUrl());
			parsedIssue.setUrl(mIssue.getUrl());
			parsedIssue.setMinAppVersion(mIssue.getMinAppVersion());
			parsedIssue.setModified(false);
			parsedIssue.setLastModified(mIssue.getLastModified());
			parsedIssue.setPurchaseDate(mIssue.getPurchaseDate());
			parsedIssue.setPurchaseMethod(mIssue.getPurchaseMethod());
			parsedIssue.setPurchaseId(mIssue.getPurchaseId());
			parsedIssue.setFree(mIssue.isFree());
			parsedIssue.config = mIssue.config;
					
			/* persist */
			parsedIssue.save(db);
			result = "PARSE_COMPLETE";
		} catch(Exception e) {
			Log.e(TAG, "Parse and save failed", e);	
		}
		
		return result;
	}
	
	/**
	 * Loads the JSON for the issue
	 */
	private String loadIssueJson(Issue issue) throws IOException {
		String path = issue.issueJsonPath(AppStudioCore.getAppContext());
		FileInputStream fis = new FileInputStream(new File(path));
		String json = "";
		try {
			FileChannel fc = fis.getChannel();
			// The whole file is mapped read-only in one call and decoded with the platform default
			// charset; closing the stream in the finally block also closes its channel.
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
			json = Charset.defaultCharset().decode(bb).toString();
		} finally {
			fis.close();
		}
		
		return json;
	}
}
