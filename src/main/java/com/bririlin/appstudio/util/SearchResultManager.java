/*
 * Builds the strings and images a search-results screen shows for a page identifier. Most methods
 * look up the Page and its Issue in the app database. The text methods go through getFilePath and
 * readFileAsString to load the page's HTML from disk, then pull text out of the body with Jsoup.
 * It also centres page thumbnails on a background bitmap, chooses pages per row by orientation,
 * and stores the chosen issue/page pair as the current search result on AppStudioCore.
 */
package com.bririlin.appstudio.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.PageContent;
import com.bririlin.appstudio.db.SearchResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class SearchResultManager {
    private static final String TAG = "SearchResultManager";

    /**
     * Widens a search snippet to the text run it sits in inside the body: from the last '>' before
     * the match to the first '<' after it, with tags and entities resolved by Jsoup. It falls back
     * to the snippet when the file is missing or unreadable, the snippet is not found, or the
     * result is empty.
     */
    public String getExtractText(String pageId, String snippet, Context context) {
        String extractedText = snippet;
        String wholeText = null;
        try {
            String filePath = getFilePath(pageId, context);
            wholeText = readFileAsString(filePath);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (wholeText != null) {
            int startIndex = wholeText.indexOf("<body");
            // Without "<body" the whole file is searched. With it, the start moves past the tag's
            // closing '>', so "<body class=x>Hi" starts at 'H'.
            startIndex = startIndex < 0 ? 0 : wholeText.indexOf(">", startIndex) + 1;
            int endIndex = wholeText.indexOf("</body>");
            // A missing "</body>" (-1) or one before the start makes the range run to the end of
            // the file.
            if (endIndex < startIndex) {
                endIndex = wholeText.length();
            }
            String contentText = wholeText.substring(startIndex, endIndex);
            int beginIndex = contentText.indexOf(snippet);
            if (beginIndex >= 0) {
                String beforeSnippet = contentText.substring(0, beginIndex);
                String afterSnippet = contentText.substring(beginIndex);
                // lastIndexOf gives -1 when no tag precedes the snippet, so beforeTagIndex + 1
                // starts the slice at 0.
                int beforeTagIndex = beforeSnippet.lastIndexOf(">");
                int afterTagIndex = afterSnippet.indexOf("<");
                if (afterTagIndex < 0){
                    afterTagIndex++;
                }
                // Example: the body "<p>The quick fox</p>" and the snippet "quick" give "<p>The "
                // before and "quick fox</p>" after, so the text is "The quick fox".
                String textForSeach = beforeSnippet.substring(beforeTagIndex + 1) + afterSnippet.substring(0, afterTagIndex);
                if (!"".equals(textForSeach) && textForSeach.length() > 0) {
                    Document doc = Jsoup.parse(textForSeach);
                    String textString = doc.text();
                    if (textString != null && textString.length() > 0) {
                        extractedText = textString;
                    }
                }
            }
        }
        return extractedText;

    }

    /**
     * Returns the page text up to and including its first '.', with a leading copy of the trimmed
     * page title cut off. The result is null when the page or its file is missing, and pageTitle
     * must not be null.
     */
    public String getFirstLine(String pageId, String pageTitle, Context context) {
        String textString = null;
        try {
            String filePath = getFilePath(pageId, context);
            String wholeText = readFileAsString(filePath);
            if (wholeText != null) {
                int startIndex = wholeText.indexOf("<body");
                int endIndex = wholeText.indexOf("</body>");
                if (startIndex < 0) {
                    startIndex = 1;
                }
                if (endIndex < startIndex) {
                    endIndex = wholeText.length();
                }
                String contentText = wholeText.substring(startIndex, endIndex);
                Document doc = Jsoup.parse(contentText);
                textString = doc.text();
                if (textString.startsWith(pageTitle.trim())) {
                    textString = textString.substring(pageTitle.length());
                }
                // With no '.', indexOf gives -1 and substring(0, 0) makes the result the empty
                // string.
                textString = textString.substring(0, textString.indexOf(".") + 1).trim();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return textString;
    }

    /**
     * Returns null when no page has this identifier. Otherwise a lazy issue is loaded first, with
     * a load failure only printed, and the path is the issue's base directory plus "/" plus the
     * page file URL.
     */
    public String getFilePath(String pageId, Context context) {
        String issuePath = null;
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        Page page = Page.pageForIdentifier(db, pageId);
        if (page != null) {
            Issue issue = page.getIssue();
            try {
                issue.refreshIfLazy(db);
            } catch (DatabaseException e) {
                e.printStackTrace();
            }
            issuePath = issue.baseIssuePath(context) + "/" + page.getFileUrl();
        }
        return issuePath;
    }

    /**
     * Sizes the buffer from File.length() and decodes the bytes with the platform default charset.
     * A null path returns null, and errors opening or reading the file propagate as IOException.
     */
    private String readFileAsString(String filePath) throws java.io.IOException {
        byte[] buffer = null;
        if (filePath != null) {
            buffer = new byte[(int) new File(filePath).length()];
            BufferedInputStream f = null;
            try {
                f = new BufferedInputStream(new FileInputStream(filePath));
                f.read(buffer);
            } finally {
                if (f != null) {
                    try {
                        f.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return buffer != null ? new String(buffer) : null;

    }

    public String getContentTitle(String pageId) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        Page page = Page.pageForIdentifier(db, pageId);
        String contentTitle = null;
        // Null when no page matches. A failed refresh is only logged, and the title lookup still
        // runs.
        if (page != null) {
            try {
                page.refreshIfLazy(db);
            } catch (DatabaseException e) {
                Log.e(TAG, "getContentTitle" + e);
            }
            contentTitle = page.getFirstContentTitle(db);
        }
        return contentTitle;
    }

    public String getPageNumber(String pageId) {
        String pageNum = null;
        try {
            SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
            // Joins PageContent to Page on _id and takes one content row of the page with this
            // identifier. Its pageOfContent, turned into text, is the page number returned.
            String sql =
                    "SELECT pc.* FROM PageContent AS pc INNER JOIN Page AS p ON pc.page=p._id WHERE p.identifier=? LIMIT 1";
            Cursor c = db.rawQuery(sql, new String[]{pageId});

            // With no matching row, the result stays null.
            if (c.moveToFirst()) {
                PageContent cont = new PageContent();
                cont.populateFromCursor(db, c);
                pageNum = cont.pageOfContent.toString();
            }
        } catch (DatabaseException e) {
            Log.e(TAG, "fail to get current content" + e);
        }
        return pageNum;
    }

    public String getIssueIdByPage(String pageId) throws DatabaseException {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        Page page = Page.pageForIdentifier(db, pageId);
        String issueId = null;
        if (page != null) {
            Issue issue = page.getIssue();
            // Unlike the other lookups here, a refresh failure is thrown to the caller instead of
            // being logged.
            issue.refreshIfLazy(db);
            issueId = issue.getIdentifier();
        }
        return issueId;
    }

    public String getIssueTitle(String pageId) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        Page page = Page.pageForIdentifier(db, pageId);
        String issueTitle = null;
        if (page != null) {
            Issue issue = page.getIssue();
            try {
                issue.refreshIfLazy(db);
            } catch (DatabaseException e) {
                e.printStackTrace();
            }
            issueTitle = issue.getTitle();
        }
        return issueTitle;

    }

    public Bitmap getImageView(SQLiteDatabase db, Page page, Bitmap bg) throws Exception {
        // The thumbnail path is resolved with the application context, and the decoded image is
        // then centred on bg.
        String tnPath = page.getThumbnailPath(AppStudioCore.getAppContext(), db);
        Bitmap tn = BitmapFactory.decodeFile(tnPath);
        return processBitmap(tn, bg);
    }

    /**
     * Draws tn centred on a new blank bitmap that takes only bg's size and config; bg's pixels are
     * not drawn. Example: bg 200x300 and tn 100x100 give an offset of (50, 100). A thumbnail
     * larger than bg gets negative offsets and is cropped on every side.
     */
    public Bitmap processBitmap(Bitmap tn, Bitmap bg) {
        Bitmap bmOverlay = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), bg.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        int lhs = bg.getWidth() / 2 - tn.getWidth() / 2;
        int tph = bg.getHeight() / 2 - tn.getHeight() / 2;
        canvas.drawBitmap(tn, lhs, tph, null);
        return bmOverlay;
    }

    /**
     * LANDSCAPE gives 4 pages per row; PORTRAIT and any other value, null included, give 2.
     */
    public int pagesPerRow(PageOrientation orientation) {
        int pagePerRow = 2;
        if (orientation == PageOrientation.LANDSCAPE) {
            pagePerRow = 4;
        }
        return pagePerRow;
    }

    public void setIdentifiers(String issueIdentifier, String pageIdentifier) {
        SearchResult result = new SearchResult();
        result.setIssueIdentifier(issueIdentifier);
        result.setPageIdentifier(pageIdentifier);
        AppStudioCore.getInstance().setSearchResult(result);
    }
}
