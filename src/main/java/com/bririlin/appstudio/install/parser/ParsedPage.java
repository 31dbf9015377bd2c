/*
 * A Page built from parsed JSON that remembers which contents it shows, as pairs of content
 * identifier and page-of-content number. Its first save writes the page row, then a PageContent
 * link for each reference whose identifier appears in the map supplied by ParsedIssue. Each link
 * is also handed to its ParsedContent. setParsedContentMap must be called before save whenever the
 * page has references.
 */
package com.bririlin.appstudio.install.parser;

import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbAugmentedTable;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.PageContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@DbAugmentedTable()
public class ParsedPage extends Page {

    private boolean builtByParser = true;
    /**
     * Kept in JSON order, which sets the order of the PageContent rows.
     */
    private List<ContentReference> contentReferences = new ArrayList<ContentReference>();

    /**
     * Null until ParsedIssue sets it. A page with references that is saved without it fails on the
     * lookup.
     */
    private Map<String, ParsedContent> parsedContentMap;

    public void setParsedSectionTitle(String title) {
    }

    public void setParsedSectionColour(String colour) {
    }

    public void addContentReference(String contentIdentifier, String pageNumber) {
        ContentReference contentReference = new ContentReference(contentIdentifier, pageNumber);
        contentReferences.add(contentReference);
    }

    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        if (!builtByParser) {
            return super.save(db);
        }
        // Only save once.
        builtByParser = false;
        // The identifier comes from the page's optional "id" field.
        if (identifier == null) {
            throw new DatabaseException("Cannot save a Page without an identifier.");
        }

        super.save(db);

        // Link this page to each referenced content through a PageContent.
        for(ContentReference contentRef : contentReferences) {
            contentRef.savePageContentForReference(parsedContentMap, db);
        }

        return _id;
    }

    public void setParsedContentMap(Map<String, ParsedContent> parsedContentMap) {
        this.parsedContentMap = parsedContentMap;
    }

    private class ContentReference {
        private String contentIdentifier;
        private Integer pageNumber;

        public ContentReference(String identifier, String pageNumber) {
            this.contentIdentifier = identifier;
            // Integer.parseInt throws NumberFormatException for null or non-numeric text. This
            // happens while the parser adds the reference, not at save time.
            this.pageNumber = Integer.parseInt(pageNumber);
            // Strip the leading '#' character from the contentIdentifier.
            if (this.contentIdentifier != null && this.contentIdentifier.startsWith("#")) {
                this.contentIdentifier = contentIdentifier.substring(1);
            }
        }

        public void savePageContentForReference(Map<String, ParsedContent> contentsMap, SQLiteDatabase db) throws DatabaseException {
            ParsedContent content = contentsMap.get(contentIdentifier);
            // A reference to an identifier absent from the map is skipped silently, so no link is
            // written for it.
            if (content != null) {
                PageContent pageContent = new PageContent();
                pageContent.setPage(ParsedPage.this);
                pageContent.setContent(content);
                pageContent.setPageOfContent(pageNumber);
                pageContent.save(db);
                // Registers the link so the content's createContentsInfoForVariation can find its
                // first page.
                content.addParsedPageContent(pageContent);
            }
        }
    }
}
