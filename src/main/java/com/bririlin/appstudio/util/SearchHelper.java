/*
 * Turns a downloaded page's HTML file into its plain visible text, for searching. The Context
 * overload builds the path from the issue's base path and the page's file URL, then delegates to
 * the path overload.
 */
package com.bririlin.appstudio.util;

import android.content.Context;

import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public final class SearchHelper {
    private SearchHelper() {};
    
    public static String getPageText(Context context, Issue issue, Page page) {
        String pageFile = issue.baseIssuePath(context) + "/" + page.getFileUrl();
        return getPageText(pageFile);
    }
    
    public static String getPageText(String pageFile) {
        FileReader fileReader;
        // Stays null when the file cannot be opened or read, because the IOException is only
        // printed.
        String title = null;
        try {
            fileReader = new FileReader(pageFile);
            StringBuilder builder = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String line = null;
            // readLine drops line breaks, so "foo" on one line and "bar" on the next reach Jsoup
            // as "foobar".
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
            Document doc = null;
            doc = Jsoup.parse(builder.toString());
            title = doc.text();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return title;
    }
}
