/*
 * Builds the pieces for sharing an issue's current page by email: a downscaled screenshot of a
 * view, saved as a JPEG in a folder on external storage, plus an HTML body and a subject line. The
 * current page is found through the issue's last viewed page id, and its first content title names
 * both the image file and the subject. The section title, when present, prefixes the content title
 * in the body. cleanScreenShotFolder deletes the files in that folder, and each title lookup
 * queries the readable database through AppStudioCore.
 */
package com.bririlin.appstudio.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.Section;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

public class PageEmailShare {
	private static final String TAG = "PageShare";
	private Issue currentIssue;
	/**
	 * Day without padding, abbreviated month and year, joined by hyphens.
	 */
	private SimpleDateFormat dateFormat= new SimpleDateFormat("d-MMM-yyyy");
	private Context	context;
	public PageEmailShare(Context context,Issue currentIssue){
		this.context=context;
		this.currentIssue=currentIssue;
	}
	
	
	public Bitmap takeScreenShot(View view){
		view.setDrawingCacheEnabled(true);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// 80 dp converted to pixels at the device density; at density 2.0 this is 160 px.
		int toolbarHeightInPixel= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,   dm);
		if(AppStudioCore.getInstance().isSmartPhone()){
			// On phones the view is laid out to the full screen width and to the screen height
			// minus that toolbar height.
			view.layout(0, 0, dm.widthPixels , dm.heightPixels-toolbarHeightInPixel);
		}
    	// Returns null when no drawing cache can be produced.
    	if( view.getDrawingCache()!=null){
    		view.buildDrawingCache(true);
    		int smallPictureLength=800;
    		Bitmap bitmap= view.getDrawingCache();
    		int orginalWidth = bitmap.getWidth();
    	    int orginalHeight = bitmap.getHeight();
    		 // Halves both sides together until neither exceeds 800, keeping the aspect ratio;
    		 // 2048x1536 becomes 1024x768 and then 512x384.
    		 while (orginalWidth > smallPictureLength || orginalHeight > smallPictureLength) {
    		        orginalWidth = orginalWidth / 2;
    		        orginalHeight = orginalHeight/ 2;
    		    }
    		 // Scaled with filtering to the computed size.
    		 bitmap=Bitmap.createScaledBitmap(bitmap, orginalWidth, orginalHeight, true);
    		view.setDrawingCacheEnabled(false);
    		return bitmap;
    	}else{
    		return null;
    	}
	}
	public void saveScreenShotToSdCard(Bitmap bitmap){
		if (null != bitmap) {
			File myFolder = new File(Environment.getExternalStorageDirectory()
					.toString()
					+ File.separator
					+context.getString(R.string.screen_shot_folder));
			// Creates only the last folder level; if it cannot be created, nothing is saved.
			if (myFolder.exists() || myFolder.mkdir()) {
				// Named after the content title, so saving the same page again replaces the
				// earlier file.
				String shareImageFileName = getContentTitle() + ".jpg";
				File screenShotFile = new File(myFolder, File.separator
						+ shareImageFileName);

				try {
					OutputStream fOutputStream = new FileOutputStream(
							screenShotFile);
					// JPEG at quality 85; IOExceptions from writing are logged, not thrown.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 85,
							fOutputStream);
					fOutputStream.flush();
					fOutputStream.close();
				} catch (IOException e) {
					Log.e(TAG,"fail to take screen shot " + e);
				}
			}
		}
	}
	public void cleanScreenShotFolder(){
		File folder= new File(Environment.getExternalStorageDirectory()
						.toString()
						+ File.separator
					+ context.getString(R.string.screen_shot_folder));
		
		if(folder.exists()){
			File[] files=folder.listFiles();
			if(files!=null){
				for(File screenShot: files){
					// A failed delete is logged and the loop goes on to the next file.
					if(!screenShot.delete()){
						Log.e(TAG, "cleanScreenShotFolder: fail to delete screen shot in screen shot folder ");
					}
				}
			}
		}
		
	}
	
	 
	public String getPublishedDate() {
        return dateFormat.format(currentIssue.getPublishedDate());
    }
	
	public String getEmailBody(){ 
		
		StringBuilder sb= new StringBuilder();
		sb.append("<Html><body>");
		sb.append("<p>" + context.getString(R.string.share_by_email_text1)
				+ "</p>" +"</br>"+"</br>");
		sb.append("<p><h5>"+getPublishedDate()+"</h5></p>");
		// The section title already ends with a colon and a space, or is empty, so it joins
		// directly onto the content title.
		sb.append("<p>" + this.getSectionTitle() + this.getContentTitle() + "</p>"+"</br>"+"</br>" );
		sb.append("</body></html>");
		return sb.toString();
	}
	public String getEmailSubject(){	
		// e.g. subject: AppName: IssueTitle: ContentTitle
		final StringBuilder subjectBuilder = new StringBuilder();
		// Parts are joined with a colon and a space: app name, issue title, content title.
		subjectBuilder.append(context.getString(R.string.app_name));
		subjectBuilder.append(": ");
		subjectBuilder.append(this.currentIssue.getTitle());
		subjectBuilder.append(": ");
		subjectBuilder.append(this.getContentTitle());
		return subjectBuilder.toString();
	}
	 
	public String getContentTitle() {
        SQLiteDatabase database = AppStudioCore.getInstance().getReadableDatabase();

        final String pageIdentifier = currentIssue.getLastViewedPageId();
        Page currentPage = this.getPage(pageIdentifier);
        // The title comes from the page's first content entry.
        String title = currentPage.getFirstContentTitle(database);
        return title;
    }
    public String getSectionTitle() {

        SQLiteDatabase database = AppStudioCore.getInstance().getReadableDatabase();

        String sectionTitle = "";
        final String pageIdentifier = this.currentIssue.getLastViewedPageId();

        Page currentPage = this.getPage(pageIdentifier);
        // The result is empty when the page, its section or the section title is missing, or when
        // loading fails; otherwise it is the title followed by a colon and a space.
        if (currentPage != null) {
            try {
                // Page and section may be lazily loaded, so each is refreshed before its fields
                // are read.
                currentPage.refreshIfLazy(database);
                Section currentSection = currentPage.getSection();
                if (currentSection != null) {
                    currentSection.refreshIfLazy(database);
                    sectionTitle = currentSection.getTitle();
                    if (sectionTitle != null) {
                        sectionTitle = sectionTitle + ": ";
                    }
                }
            } catch (DatabaseException e) {
                Log.e(TAG,"fail to get section title" + e);
            }
        }

        return (sectionTitle != null) ? sectionTitle : "";
    }
	public Page getPage(String pageIdentifier){
		SQLiteDatabase database = AppStudioCore.getInstance().getReadableDatabase();
		// Looks the page up by identifier in the readable database.
		return Page.pageForIdentifier(database, pageIdentifier);
	}
 
}
