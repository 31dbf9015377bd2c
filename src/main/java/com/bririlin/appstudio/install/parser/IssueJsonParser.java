/*
 * Turns an issue's JSON description into an unsaved ParsedIssue graph of contents, pages and
 * sections that ParsedIssue.save later writes to the database. parse copies the root's optional
 * scalar fields, then walks the "contents" array and then the "variants" array. Each variant sets
 * an orientation and font size that ParsedIssue copies onto every page created after it. Sections
 * are deduplicated by name through the IssueParserContext shared with the issue. parse itself
 * writes nothing; only the default constructor's context reads from the database.
 */
package com.bririlin.appstudio.install.parser;

import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.db.Section;
import com.bririlin.appstudio.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class IssueJsonParser {
    private static final String TAG = "IssueJsonParser";
    /**
     * The 'z' accepts a general time zone after the seconds, such as "10:30:00GMT".
     * SimpleDateFormat is not thread-safe, so one parser instance should not be used by several
     * threads at once.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");

    /**
     * Shared with the ParsedIssue and every ParsedContent built from it. Its section and tag maps
     * are read and extended during parsing and saving.
     */
    private IssueParserContext mParserContext;

    /**
     * The fresh context loads existing issue identifiers, sections and tags from AppStudioCore's
     * readable database, so the core must be available when this runs.
     */
    public IssueJsonParser() {
        mParserContext = new IssueParserContext();
    }

    /**
     * Passing one context to several parsers lets sections and tags created for one issue be
     * reused by the next, instead of being looked up again.
     */
    public IssueJsonParser(IssueParserContext context) {
        mParserContext = context;
    }

    /**
     * Throws JSONException when a required key is missing: "contents", "variants", each variant's
     * "pages", each page's "url", or each content's "type" and "id". Throws NumberFormatException
     * for a non-numeric "pageRef". Optional root fields are simply left unset when absent.
     */
    public ParsedIssue parse(String jsonString) throws Exception {
        ParsedIssue parsedIssue = new ParsedIssue(mParserContext);
        JSONTokener tokener = new JSONTokener(jsonString);
        // nextValue returns whatever value comes first. The cast throws ClassCastException when
        // the text is a JSON array or a bare string rather than an object.
        JSONObject configRoot = (JSONObject) tokener.nextValue();

        if (configRoot.has("id")) {
            String id = configRoot.getString("id");
            parsedIssue.setIdentifier(id);
        }
        if (configRoot.has("title")) {
            String title = configRoot.getString("title");
            parsedIssue.setTitle(title);
        }
        if (configRoot.has("subtitle")) {
            String subTitle = configRoot.getString("subtitle");
            parsedIssue.setSubtitle(subTitle);
        }
        if (configRoot.has("publishedDate")) {
            String dateStr = configRoot.getString("publishedDate");
            try {
                // A date that does not match the pattern is only logged, so the issue is still
                // returned without a published date.
                Date date = format.parse(dateStr);
                parsedIssue.setPublishedDate(date);
            } catch (Exception e) {
                Log.w(TAG, "Failed to parse published date: " + dateStr);
            }
        }
        if (configRoot.has("direction")) {
            String direction = configRoot.getString("direction");
            parsedIssue.setDirection(direction);
        }

        // Contents are parsed before pages. Pages refer to contents only by identifier and are
        // linked to them during ParsedIssue.save, so neither step depends on the other having run.
        handleContents(parsedIssue, configRoot);
        handleVariants(parsedIssue, configRoot);

        return parsedIssue;
    }

    private void handleVariants(ParsedIssue issue, JSONObject configRoot) throws Exception {
        JSONArray variantsArray = configRoot.getJSONArray("variants");
        for (int i = 0; i < variantsArray.length(); i++) {
            JSONObject variantObject = variantsArray.getJSONObject(i);
            handleVariant(issue, variantObject);
        }
    }

    /**
     * Orientation and font size are stored as the issue's current values rather than passed to
     * each page. If a second variant omits "orientation", its pages keep the first variant's
     * orientation.
     */
    private void handleVariant(ParsedIssue issue, JSONObject variantObject) throws Exception {
        if (variantObject.has("orientation")) {
            String orientationStr = variantObject.getString("orientation");
            issue.setCurrentPageOrientation(orientationStr);
        }
        if (variantObject.has("fontSize")) {
            String fontSize = variantObject.getString("fontSize");
            issue.setCurrentPageFontSize(fontSize);
        }
        JSONArray pagesArray = variantObject.getJSONArray("pages");
        for (int i = 0; i < pagesArray.length(); i++) {
            JSONObject pageObject = pagesArray.getJSONObject(i);
            handlePage(issue, pageObject);
        }
    }

    /**
     * "id" is optional here, but ParsedPage.save throws for a page without an identifier. A
     * missing id therefore surfaces only when the issue is saved.
     */
    private void handlePage(ParsedIssue issue, JSONObject pageObject) throws Exception {
        String pageUrl = pageObject.getString("url");
        ParsedPage page = issue.addNewPage(pageUrl);

        if (pageObject.has("id")) {
            String id = pageObject.getString("id");
            page.setIdentifier(id);
        }
        if (pageObject.has("thumbnail")) {
            String thumb = pageObject.getString("thumbnail");
            page.setThumbnailImageUrl(thumb);
        }
        if (pageObject.has("section")) {
            JSONObject sectionObject = pageObject.getJSONObject("section");
            // An existing section with this name is returned as it is, so a different "colour" in
            // this page's JSON does not change it.
            Section section = handleSection(issue, sectionObject);
            if (section != null) {
                page.setSection(section);
            }
        }

        if (pageObject.has("contents")) {
            JSONArray contentsArray = pageObject.getJSONArray("contents");
            for (int i = 0; i < contentsArray.length(); i++) {
                JSONObject contentsObject = contentsArray.getJSONObject(i);
                // "pageRef" is the page number within the referenced content, and "href" is that
                // content's identifier. The two are passed to addContentReference in (identifier,
                // number) order. The number is converted to an Integer immediately, so a bad value
                // aborts the whole parse.
                String pageNum = contentsObject.getString("pageRef");
                String pageId = contentsObject.getString("href");
                page.addContentReference(pageId, pageNum);
            }
        }
    }

    private void handleContents(ParsedIssue issue, JSONObject configRoot) throws Exception {
        JSONArray contentsArray = configRoot.getJSONArray("contents");
        for (int i = 0; i < contentsArray.length(); i++) {
            JSONObject contentsObject = contentsArray.getJSONObject(i);
            handleContentObject(issue, contentsObject);
        }
    }

    /**
     * contentTypeForName receives the raw "type" string. "type" and "id" are both required, while
     * every other field is optional.
     */
    private void handleContentObject(ParsedIssue issue, JSONObject contentsObject) throws Exception {
        String contentTypeStr = contentsObject.getString("type");
        ContentType contentType = ContentType.contentTypeForName(contentTypeStr);
        String identifierStr = contentsObject.getString("id");
        ParsedContent parsedContent = issue.addNewContent(contentType, identifierStr);

        if (contentsObject.has("title")) {
            String titleStr = contentsObject.getString("title");
            parsedContent.setTitle(titleStr);
        }

        if (contentsObject.has("abstract")) {
            String abstractStr = contentsObject.getString("abstract");
            parsedContent.setArticleAbstract(abstractStr);
        }

        if (contentsObject.has("section")) {
            JSONObject sectionObject = contentsObject.getJSONObject("section");
            if (sectionObject != null) {
                Section section = handleSection(issue, sectionObject);
                if (section != null) {
                    parsedContent.setSection(section);
                }
            }
        }

        if (contentsObject.has("socialComment")) {
            String comment = contentsObject.getString("socialComment");
            parsedContent.setSocialComment(comment);
        }

        if (contentsObject.has("socialUrl")) {
            String socialUrl = contentsObject.getString("socialUrl");
            parsedContent.setSocialUrl(socialUrl);
        }

        if (contentsObject.has("socialImageUrl")) {
            String socialImageUrl = contentsObject.getString("socialImageUrl");
            parsedContent.setSocialImageUrl(socialImageUrl);
        }

        if (contentsObject.has("tags")) {
            JSONArray tagArray = contentsObject.getJSONArray("tags");
            for (int i = 0; i < tagArray.length(); i++) {
                // toString lets numeric tags such as 2024 be stored as text. Repeated titles
                // collapse because ParsedContent keeps tags in a set.
                parsedContent.addTag(tagArray.get(i).toString());
            }
        }
    }

    /**
     * "name" and "colour" are both required, even when a section with this name already exists and
     * the colour will be ignored.
     */
    private Section handleSection(ParsedIssue issue, JSONObject sectionObject) throws Exception {
        String sectionName = sectionObject.getString("name");
        String sectionColour = sectionObject.getString("colour");
        return issue.addOrGetSection(sectionName, sectionColour);
    }
}
