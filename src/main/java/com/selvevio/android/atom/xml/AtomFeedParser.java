/*
 * Builds an Android SAX rule tree for an Atom feed and runs one streaming parse over the stream a
 * subclass supplies, filling a ParsedAtomFeed. Feed-level rules hang off the root element. A start
 * listener on each entry appends a new ParsedAtomEntry, and the entry-level rules then write into
 * whichever entry was appended last, so a field inside an entry lands on the entry that is open.
 * Text elements reach their setters through two small callback interfaces, and date text is first
 * rewritten into a form the shared SimpleDateFormat accepts.
 */
package com.selvevio.android.atom.xml;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.selvevio.android.atom.db.AtomEntry;
import com.selvevio.android.atom.db.AtomFeed;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;

public abstract class AtomFeedParser {

    private static final String TAG = "AtomFeedParser";

    private static final String ATOM_URI        = "http://www.w3.org/2005/Atom";
    private static final String DUBLIN_CORE_URI = "http://purl.org/dc/elements/1.1/";

    /**
     * Shared by every date listener and every parse call; the trailing Z pattern letter expects an
     * offset written like +0000 or +0530, without a colon, which is why addChildWithDateAction
     * rewrites the text before parsing.
     */
    final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * The rules must all be registered on the root before Xml.parse runs, because the SAX
     * listeners fire only during that call.
     */
    public AtomFeed parse (  ) {
        final ParsedAtomFeed feed = new ParsedAtomFeed();
        final RootElement root = new RootElement(ATOM_URI, "feed");

        this.addFeedPropertyRules(feed, root);

        Element entryElement = root.getChild(ATOM_URI, "entry");
        // Runs when an entry opens, before any of its child end-text listeners, so
        // currentAtomEntry already points at the new entry when its id, title and other fields
        // arrive.
        entryElement.setStartElementListener(new StartElementListener () {

            @Override
            public void start(Attributes attributes) {
                //create new AtomEntry associated with feed
                feed.newAtomEntry();
            }
        });

        this.addEntryPropertyRules(feed, entryElement);

        try {
            //Tell the XML library what file contents to parse, what encoding to use
            //and that the root element we'll start with should map to "root" we setup earlier
            Xml.parse(getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());

            // The object returned is the ParsedAtomFeed, so a caller that saves it gets the
            // parser-aware save path with its entries and categories.
            return feed;
        } catch (Exception e) {
            // Any failure, whether from reading the stream or from malformed XML, is rethrown
            // unchecked, and the partly filled feed is dropped.
            throw new RuntimeException(e);
        }
    }

    /**
     * Registers the listeners for direct children of the feed element; only elements directly
     * under the root match, so the same names inside an entry never reach these setters.
     */
    private void addFeedPropertyRules(final ParsedAtomFeed feed, RootElement root) {
        //XPath atom:feed/atom:id
        addChildWithTextAction(new StringAction() {

            @Override
            public void execute(String value) {
                feed.setIdentifier(value);
            }

        }, root, ATOM_URI, "id");

        //XPath atom:feed/atom:title
        addChildWithTextAction(new StringAction() {

            @Override
            public void execute(String value) {
                feed.setTitle(value);
            }

        }, root, ATOM_URI, "title");

        //XPath atom:feed/atom:subtitle
        addChildWithTextAction(new StringAction() {

            @Override
            public void execute(String value) {
                feed.setSubTitle(value);
            }

        }, root, ATOM_URI, "subtitle");

        //XPath atom:feed/atom:summary
        addChildWithTextAction(new StringAction () {

            @Override
            public void execute(String value) {
                feed.setSummary(value);
            }

        }, root, ATOM_URI, "summary");

        //XPath atom:feed/atom:updated
        addChildWithDateAction(new DateAction () {

            @Override
            public void execute(Date date) {
                feed.setUpdated(date);
            }

        }, root, ATOM_URI, "updated");

        //XPath atom:feed/atom:published
        addChildWithDateAction(new DateAction () {

            @Override
            public void execute(Date date) {
                feed.setPublished(date);
            }

        }, root, ATOM_URI, "published");

        //XPath atom:feed/dc:date
        addChildWithDateAction(new DateAction () {

            @Override
            public void execute(Date date) {
                feed.setDcDate(date);
            }

        }, root, DUBLIN_CORE_URI, "date");

        //XPath atom:feed/atom:link
        //rel attribute = alternate handler
        addChildWithStartElementListener(new StartElementListener () {

            @Override
            public void start(Attributes attributes) {
                // An element with no rel attribute gives null here, which fails the equals test,
                // so it is ignored; if several alternate links appear, the last one wins.
                String rel = attributes.getValue("rel");

                if("alternate".equals(rel)) {
                    String href = attributes.getValue("href");
                    feed.setAlternateUrl(href);
                }
            }

        }, root, ATOM_URI, "link");
    }

    /**
     * Every setter registered here reads the target entry through currentAtomEntry at the moment
     * the element ends, rather than capturing an entry up front, because entries are created one
     * by one as the parse reaches them.
     */
    private void addEntryPropertyRules ( final ParsedAtomFeed feed, Element entry ) {
        //XPath atom:entry/atom:id
        addChildWithTextAction(new StringAction() {

            @Override
            public void execute(String value) {
                AtomEntry atomEntry = feed.currentAtomEntry();
                atomEntry.setIdentifier(value);
            }

        }, entry, ATOM_URI, "id");

        //XPath atom:entry/atom:title
        addChildWithTextAction(new StringAction() {

            @Override
            public void execute(String value) {
                AtomEntry atomEntry = feed.currentAtomEntry();
                atomEntry.setTitle(value);
            }

        }, entry, ATOM_URI, "title");

        //XPath atom:entry/atom:summary
        addChildWithTextAction(new StringAction () {

            @Override
            public void execute(String value) {
                AtomEntry atomEntry = feed.currentAtomEntry();
                atomEntry.setSummary(value);
            }

        }, entry, ATOM_URI, "summary");

        //XPath atom:entry/dc:date
        addChildWithDateAction(new DateAction () {

            @Override
            public void execute(Date date) {
                AtomEntry atomEntry = feed.currentAtomEntry();
                atomEntry.setDcDate(date);
            }

        }, entry, DUBLIN_CORE_URI, "date");

        //XPath atom:entry/atom:published
        addChildWithDateAction(new DateAction () {

            @Override
            public void execute(Date date) {
                AtomEntry atomEntry = feed.currentAtomEntry();
                atomEntry.setPublished(date);
            }

        }, entry, ATOM_URI, "published");

        //XPath atom:entry/atom:updated
        addChildWithDateAction(new DateAction () {

            @Override
            public void execute(Date date) {
                AtomEntry atomEntry = feed.currentAtomEntry();
                atomEntry.setUpdated(date);
            }

        }, entry, ATOM_URI, "updated");

        //XPath atom:entry/atom:content
        addChildWithTextAction(new StringAction () {

            @Override
            public void execute(String value) {
                AtomEntry atomEntry = feed.currentAtomEntry();
                atomEntry.setContent(value);
            }

        }, entry, ATOM_URI, "content");

        //XPath atom:entry/dc:creator
        addChildWithTextAction(new StringAction () {

            @Override
            public void execute(String value) {
                AtomEntry atomEntry = feed.currentAtomEntry();
                atomEntry.setDcCreator(value);
            }

        }, entry, DUBLIN_CORE_URI, "creator");

        //XPath atom:entry/atom:link
        //rel attribute = enclosure - for thumbnails
        //rel attribute = alternate
        addChildWithStartElementListener(new StartElementListener () {

            @Override
            public void start(Attributes attributes) {
                AtomEntry atomEntry = feed.currentAtomEntry();

                String rel    = attributes.getValue("rel");
                // href is read for every link but stored only for the two rel values below; any
                // other rel, or a missing rel, leaves the entry unchanged.
                String href = attributes.getValue("href");

                if("alternate".equals(rel)) {
                    atomEntry.setAlternateUrl(href);
                }
                else if("enclosure".equals(rel)) {
                    // An enclosure link is stored as the thumbnail URL.
                    atomEntry.setThumbnailUrl(href);
                }
            }

        }, entry, ATOM_URI, "link");

        //category is a unique case.
        //it doesn't have any text,
        //but just adds a category built from its attributes to the current entry
        Element categories = entry.getChild(ATOM_URI, "category");
        // A category has no text to wait for, so it is handled when the element starts, and each
        // occurrence appends one more category to the current entry in document order.
        categories.setStartElementListener(new StartElementListener () {

            @Override
            public void start(Attributes attributes) {
                // Typed as ParsedAtomEntry because newCategory exists only on the parsed subclass.
                ParsedAtomEntry atomEntry = feed.currentAtomEntry();
                ParsedAtomCategory category = atomEntry.newCategory();

                String scheme = attributes.getValue("scheme");
                category.setScheme(scheme);

                String term   = attributes.getValue("term");
                category.setTerm(term);
                // The label is filled from term; a label attribute in the XML is never read.
                category.setLabel(term);
            }

        });
    }

    /**
     * The element body is handed to the action unchanged, with surrounding whitespace kept.
     */
    private Element addChildWithTextAction (final StringAction action, Element parent, String uri, String localName) {
        Element result = parent.getChild(uri, localName);

        result.setEndTextElementListener(new EndTextElementListener () {

            @Override
            public void end(String body) {
                action.execute(body);
            }

        });
        return result;
    }

    /**
     * Unlike the text variant, the body is trimmed and normalised before parsing, and the action
     * runs only when parsing succeeds.
     */
    private Element addChildWithDateAction (final DateAction action, Element parent, String uri, String localName) {
        Element result = parent.getChild(uri, localName);

        result.setEndTextElementListener(new EndTextElementListener () {

            @Override
            public void end(String body) {

                try {
                    String normalized = body.trim();
                    // For example, "2011-03-04T10:15:30Z" becomes "2011-03-04T10:15:30+0000", and
                    // "2011-03-04T10:15:30+05:30" matches the offset pattern and becomes
                    // "...+0530" by cutting the last three characters and re-adding the last two.
                    if (normalized.endsWith("Z")) {
                        normalized = normalized.substring(0, normalized.length() - 1) + "+0000";
                    } else if (normalized.matches(".*[+-]\\d{2}:\\d{2}$")) {
                        normalized = normalized.substring(0, normalized.length() - 3) + normalized.substring(normalized.length() - 2);
                    }
                    Date parsedDate = format.parse(normalized);
                    action.execute(parsedDate);
                } catch (ParseException pe) {
                    // An unparseable date is only logged; that field stays unset and the rest of
                    // the document keeps parsing.
                    Log.w(TAG, "Error parsing feed date", pe);
                }
            }

        });

        return result;
    }

    private Element addChildWithStartElementListener (final StartElementListener listener, Element parent, String uri, String localName) {
        Element result = parent.getChild(uri, localName);

        result.setStartElementListener(listener);
        return result;
    }

    /**
     * Called once per parse call; the stream is decoded as UTF-8.
     */
    protected abstract InputStream getInputStream();

    private interface StringAction {
        public void execute (String value);
    }

    private interface DateAction {
        public void execute (Date date);
    }
}
