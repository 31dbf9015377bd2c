/*
 * Drives bookmarks end to end through AppRun. Each test launches the app and opens the December
 * 2026 issue, then acts as a user through the static helpers below: it finds views by their
 * visible text, taps, long-presses, ticks check boxes, answers dialogs and brings activities back
 * to the front. Results are checked both on screen, with AppRun.screen, and in the app's database
 * with raw SQL through rows. Tablet tests work through the reader's menu, its popups and the
 * bookmark manager. Phone tests work through the bookmark menu dialog and separate add, edit,
 * folder and tag-list activities.
 */
package com.bririlin.appstudio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bririlin.android.AppRun;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Bookmarks, from the library's View button into the reader, on a tablet and on a phone. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {
    static final String TABLET = "w1280dp-h800dp-mdpi";
    static final String PHONE = "w360dp-h640dp-xhdpi";
    /**
     * Package prefix of the phone activities; with a class name appended it becomes the intent
     * action that startByAction resolves through the manifest.
     */
    static final String PHONE_SCREENS = "com.bririlin.appstudio.smartphone.activity.";
    /**
     * The left joins keep a bookmark without a tag as one row whose tag reads null, and a bookmark
     * with two tags as two rows ordered by tag name. For example, Frailty reviews tagged
     * Favourites and older gives two lines, Favourites first.
     */
    static final String USER_BOOKMARKS = "SELECT b.name, b.pageIdentifier, t.name FROM UserBookmark b"
            + " LEFT JOIN UserItemTags i ON i.userBookmark=b._id LEFT JOIN UserTag t ON t._id=i.userTag"
            + " ORDER BY b._id, t.name";
    /**
     * Phone bookmarks and folders share this table: the tests expect a folder holding no bookmark
     * as a row with null title and page, e.g. null|null|Winter.
     */
    static final String BOOKMARKS = "SELECT pageTitle, pageIdentifier, bookmarkPath FROM BookMarks ORDER BY _id";

    @Rule
    public AppRun app = new AppRun();

    // ---- the steps of a user, shared with NoteTest

    /** Starts the activity that the manifest registers for the intent's action. */
    static Activity startByAction(Activity from, Intent intent) throws Exception {
        // setClassName turns the implicit intent into an explicit one, because AppRun.start reads
        // the component's class name. If no activity answers the action, resolveActivity gives
        // null and this line throws.
        intent.setClassName(from, from.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return AppRun.start(intent);
    }

    /** The screen the activity has started, started as Android would. */
    static Activity next(Activity from) throws Exception {
        // Takes the oldest intent the activity has started and not yet handed out. Call it only
        // after the action that starts the screen, since with no such intent start gets null and
        // fails.
        return AppRun.start(shadowOf(from).getNextStartedActivity());
    }

    /** Chooses an entry of the phone reader's bookmark menu. */
    static void bookmarkMenu(Activity reader, String entry) throws Exception {
        reader.findViewById(R.id.bookmark_action).performClick();
        // The menu entries appear in a dialog, so the entry is searched in the latest dialog's
        // window and not in the reader's.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), entry);
    }

    /** Ticks an item in a tablet bookmark or note manager and files it under a tag from its edit popup. */
    static void retag(Activity manager, String item, int checkBox, String edit, String tag) throws Exception {
        // The item is ticked before the edit button is tapped; popup then waits for the tag popup
        // to show before its tag and Save are tapped inside it.
        check(screenOf(manager), item, checkBox);
        tap(screenOf(manager), edit);
        View tags = popup(manager);
        tap(tags, tag);
        tap(tags, "Save");
    }

    /** Ticks the rows that show these texts and deletes them, confirmed. */
    static void deleteTicked(Activity screen, int checkBox, String... rows) throws Exception {
        // Every row is ticked first, then a single Delete and its confirmation remove them
        // together.
        for (String row : rows) {
            check(screenOf(screen), row, checkBox);
        }
        tap(screenOf(screen), "Delete");
        confirm();
    }

    static ViewPager pager(Activity reader) throws Exception {
        return (ViewPager) reader.findViewById(R.id.flipper);
    }

    /** Swipes the reader to a page (0 is the first). */
    static void swipeTo(Activity reader, int page) throws Exception {
        // setCurrentItem only asks the pager to move; idle then runs the looper so that the
        // reader's handling of the page change is done before the next step.
        pager(reader).setCurrentItem(page);
        idle();
    }

    static void idle() throws Exception {
        // The condition is true at once, so waitFor idles the main looper for 20 ms of its clock,
        // checks once and returns; nothing is waited on.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });
    }

    /** The content of the popup window on show. */
    static View popup(final Activity activity) throws Exception {
        return AppRun.waitFor(new Callable<View>() {
            public View call() {
                // The latest popup window stays latest after it is dismissed until another one
                // opens, so the isShowing check keeps a closed popup's content from being
                // returned.
                PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
                return popup != null && popup.isShowing() ? popup.getContentView() : null;
            }
        });
    }

    static View screenOf(Activity activity) {
        // The decor view roots the whole window, so text searches from it cover the action bar as
        // well as the content.
        return activity.getWindow().getDecorView();
    }

    /**
     * setText fills the field directly, with no key events, so the app reads the text when it next
     * looks at the field.
     */
    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Taps the visible text as a user does: its clickable view, or its row in a list. */
    static void tap(View root, String text) throws Exception {
        // Climbs from the view that shows the text to its first ancestor with a click listener, or
        // to the row whose parent is an AdapterView. If no visible view shows the text, find gives
        // null and the loop fails on it.
        for (View v = find(root, text); ; v = (View) v.getParent()) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                break;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                // The row is the AdapterView's direct child; getPositionForView maps it back to
                // its adapter position, and getItemIdAtPosition supplies the id a list's item
                // listener receives.
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        // Idling afterwards lets the work that the click posted run before the caller checks
        // anything.
        idle();
    }

    /** Long-presses the list row that shows the text. */
    static void longPress(View root, String text) throws Exception {
        View v = find(root, text);
        // Unlike tap, click listeners on the way up are ignored; the climb stops only at the list
        // row, and the list's long-click listener is called directly, so the list must have one.
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
    }

    /** Ticks the check box of the row that shows the text. */
    static void check(View root, String text, int checkBoxId) throws Exception {
        View v = find(root, text);
        // Climbs to the nearest ancestor that contains the check box id, i.e. the row holding both
        // the text and its box; findViewById returns the first match within it.
        while (v.findViewById(checkBoxId) == null) {
            v = (View) v.getParent();
        }
        v.findViewById(checkBoxId).performClick();
        idle();
    }

    /**
     * Depth-first search in child order for the first TextView whose whole text equals the string.
     * An invisible view hides its whole subtree from the search, so text in a hidden part of the
     * screen is not matched.
     */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Answers the dialog on show with its positive button. */
    static void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // getButton exists only on AlertDialog, so the latest dialog must be one; idle then lets
        // the app's handling of the answer run.
        idle();
    }

    /** The activity comes back to the front, as when the one it started finishes. */
    static void resume(Activity activity) throws Exception {
        // Pausing before resuming keeps the order Android's lifecycle uses, and the idle that
        // follows runs what the activity posted on resuming.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        idle();
    }

    /** The rows a query gives, one line each, columns joined by '|'. */
    static String rows(String sql) {
        // Reads through the app's own core instance, so the query sees what the app has written.
        // An empty result is the empty string; a row Triage, nip-2026-12-p1L, winter reads
        // Triage|nip-2026-12-p1L|winter followed by a newline.
        Cursor cursor = AppStudioCore.getInstance().getReadableDatabase().rawQuery(sql, null);
        StringBuilder text = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // getString gives null for an SQL NULL, and StringBuilder appends it as the text
                // null, which the expected strings rely on.
                text.append(i > 0 ? "|" : "").append(cursor.getString(i));
            }
            text.append('\n');
        }
        cursor.close();
        return text.toString();
    }

    // ---- the jobs

    @Test
    @Config(qualifiers = TABLET)
    public void tabletBookmarkIsAddedWithATagListedOpenedEditedAndDeleted() throws Exception {
        // The reader opens on page 0, whose add-bookmark popup is filled in advance with that
        // page's title.
        Activity reader = AppRun.read(app.launch(), "December 2026");
        shadowOf(reader).clickMenuItem(R.id.menu_add_bookmark);
        View add = popup(reader);
        assertEquals("Managing winter pressures", ((EditText) add.findViewById(R.id.add_bookmark)).getText().toString());
        // A title of a single space is refused with a toast, and the same popup is filled again
        // below.
        type(add, R.id.add_bookmark, " ");
        tap(add, "Save");
        assertEquals(reader.getString(R.string.empty_bookmark_title), ShadowToast.getTextOfLatestToast());
        type(add, R.id.add_bookmark, "Triage");
        type(add, R.id.add_tag, "winter");
        // The typed tag is created only when create_tag is pressed, and it then counts as chosen
        // for this bookmark, as the saved row shows.
        add.findViewById(R.id.create_tag).performClick();
        tap(add, "Save");
        // The tablet reader stores the page id as nip-2026-12-p1L, while the phone tests expect
        // nip-2026-12-p1.
        assertEquals("Triage|nip-2026-12-p1L|winter\n", rows(USER_BOOKMARKS));

        // The reader moves to page 1 first, so the later check shows that opening the bookmark
        // turns back to page 0.
        swipeTo(reader, 1);
        shadowOf(reader).clickMenuItem(R.id.menu_bookmark_manager);
        // The intent is kept because returnResult needs it as the request that the reader receives
        // its answer for.
        Intent toManager = shadowOf(reader).getNextStartedActivity();
        Activity manager = AppRun.start(toManager);
        // AppRun.screen indents list rows by two spaces, so this also checks which texts sit
        // inside the list and which outside it.
        assertTrue(AppRun.screen(manager).contains("Favourites\n0\n  1\n  winter\nYou have no bookmarks in Uncategorised."));
        tap(screenOf(manager), "winter");
        assertTrue(AppRun.screen(manager).contains("  winter\n  December 2026\n  Triage\n"));
        manager.findViewById(R.id.bookmark_image).performClick();
        // Tapping the bookmark's image sets the manager's result; returnResult destroys the
        // manager and hands that result to the reader, which must turn back to page 0.
        AppRun.returnResult(reader, toManager, manager);
        idle();
        assertEquals(0, pager(reader).getCurrentItem());

        // On a page that already has a bookmark, the same menu item opens a popup holding the
        // saved title.
        shadowOf(reader).clickMenuItem(R.id.menu_add_bookmark);
        View edit = popup(reader);
        assertEquals("Triage", ((EditText) edit.findViewById(R.id.add_bookmark)).getText().toString());
        type(edit, R.id.add_bookmark, "Ward triage");
        // Tapping winter drops that tag and tapping Favourites adds it, so the saved row carries
        // Favourites alone.
        tap(edit, "winter");
        tap(edit, "Favourites");
        tap(edit, "Save");
        assertEquals("Ward triage|nip-2026-12-p1L|Favourites\n", rows(USER_BOOKMARKS));

        shadowOf(reader).clickMenuItem(R.id.menu_add_bookmark);
        popup(reader).findViewById(R.id.delete_bookmark).performClick();
        assertEquals(reader.getString(R.string.removed_from_bookmarks), ShadowToast.getTextOfLatestToast());
        // The delete removes the bookmark and its tag links alike, so both tables come back empty.
        assertEquals("", rows("SELECT * FROM UserBookmark") + rows("SELECT * FROM UserItemTags"));
    }

    @Test
    @Config(qualifiers = PHONE)
    public void phoneBookmarkIsAddedFiledInAFolderRenamedOpenedAndDeleted() throws Exception {
        Activity reader = AppRun.read(app.launch(), "December 2026");
        bookmarkMenu(reader, "Add bookmark");
        // On the phone the bookmark is saved at once with the page's title and no folder yet,
        // hence the null.
        assertEquals("Managing winter pressures|nip-2026-12-p1|null\n", rows(BOOKMARKS));

        swipeTo(reader, 1);
        bookmarkMenu(reader, "Bookmarks");
        Intent toList = shadowOf(reader).getNextStartedActivity();
        Activity list = AppRun.start(toList);
        tap(screenOf(list), "Add folder");
        Activity folder = next(list);
        tap(screenOf(folder), "Save");
        // A folder without a name is refused with a toast.
        assertEquals(folder.getString(R.string.empty_folder_name), ShadowToast.getTextOfLatestToast());
        type(screenOf(folder), R.id.folder_name, "Winter");
        // Tapping a bookmark on the folder screen picks it for the folder, so Save files it under
        // Winter.
        tap(screenOf(folder), "Managing winter pressures");
        tap(screenOf(folder), "Save");
        assertEquals("Managing winter pressures|nip-2026-12-p1|Winter\n", rows(BOOKMARKS));

        // The list comes back to the front, as it would once the folder screen finishes, before
        // its new folder is tapped.
        resume(list);
        tap(screenOf(list), "Winter");
        // A long press on the bookmark opens its edit screen; renaming it there keeps it in
        // Winter.
        longPress(screenOf(list), "Managing winter pressures");
        Activity edit = next(list);
        assertTrue(AppRun.screen(edit).contains("Edit\nManaging winter pressures\nADD FOLDER\n"));
        type(screenOf(edit), R.id.folder_name, "Triage");
        tap(screenOf(edit), "Save");
        assertEquals("Triage|nip-2026-12-p1|Winter\n", rows(BOOKMARKS));
        resume(list);
        tap(screenOf(list), "Winter");
        tap(screenOf(list), "Triage");
        // Opening the bookmark from the folder sets the list's result, and the reader turns back
        // to page 0 as on the tablet.
        AppRun.returnResult(reader, toList, list);
        idle();
        assertEquals(0, pager(reader).getCurrentItem());

        bookmarkMenu(reader, "Bookmarks");
        // A new list is opened from the reader, which now stands on page 0.
        list = next(reader);
        longPress(screenOf(list), "Triage");
        edit = next(list);
        edit.findViewById(R.id.bookmark_delete).performClick();
        confirm();
        assertTrue(edit.isFinishing());
        // Deleting the bookmark finishes its edit screen and leaves the folder as a row with null
        // title and page.
        assertEquals("null|null|Winter\n", rows(BOOKMARKS));
    }

    @Test
    @Config(qualifiers = PHONE)
    public void phoneUserBookmarkScreensAddEditListOpenAndDeleteABookmark() throws Exception {
        Activity reader = AppRun.read(app.launch(), "December 2026");
        // The phone screens are started by their action with the page id as an extra, not through
        // the reader's menu, so each one is exercised on its own.
        Activity add = startByAction(reader, new Intent(PHONE_SCREENS + "PhoneAddUserBookmarkActivity")
                .putExtra(PageViewActivity.EXTRA_KEY_PAGE_ID, "nip-2026-12-p2"));
        type(screenOf(add), R.id.add_bookmark, "");
        tap(screenOf(add), "Save");
        assertEquals(add.getString(R.string.empty_bookmark_title), ShadowToast.getTextOfLatestToast());
        type(screenOf(add), R.id.add_bookmark, "Frailty");
        type(screenOf(add), R.id.add_tag, "older");
        add.findViewById(R.id.create_tag).performClick();
        tap(screenOf(add), "Save");
        assertTrue(add.isFinishing());
        assertEquals("Frailty|nip-2026-12-p2|older\n", rows(USER_BOOKMARKS));

        // The edit screen finds the bookmark by the same page id and shows its saved title.
        Activity edit = startByAction(reader, new Intent(PHONE_SCREENS + "PhoneEditUserBookmarkActivity")
                .putExtra(PageViewActivity.EXTRA_KEY_PAGE_ID, "nip-2026-12-p2"));
        assertEquals("Frailty", ((EditText) edit.findViewById(R.id.add_bookmark)).getText().toString());
        type(screenOf(edit), R.id.add_bookmark, "Frailty reviews");
        tap(screenOf(edit), "Favourites");
        tap(screenOf(edit), "Save");
        // Editing keeps older and adds Favourites; the order by tag name puts Favourites first.
        assertEquals("Frailty reviews|nip-2026-12-p2|Favourites\nFrailty reviews|nip-2026-12-p2|older\n", rows(USER_BOOKMARKS));

        Activity tags = startByAction(reader, new Intent(PHONE_SCREENS + "PhoneUserBookmarkTagListActivity"));
        assertTrue(AppRun.screen(tags).contains("  No category\n  Favourites\n  1\n  older\n"));
        tap(screenOf(tags), "older");
        Activity list = next(tags);
        // Opening a bookmark records its page as the issue's last viewed page before the reader
        // starts.
        tap(screenOf(list), "Frailty reviews");
        Intent toReader = shadowOf(list).getNextStartedActivity();
        assertEquals("nip-2026-12", toReader.getStringExtra(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER));
        assertEquals("nip-2026-12-p2\n", rows("SELECT lastViewedPageId FROM Issue WHERE identifier='nip-2026-12'"));
        // The reader that the intent starts opens on that page, index 1 for p2.
        assertEquals(1, pager(AppRun.start(toReader)).getCurrentItem());

        // The tag list is still running, so tapping older again opens a fresh bookmark list for
        // the delete.
        tap(screenOf(tags), "older");
        list = next(tags);
        deleteTicked(list, R.id.bookmark_checkbox, "Frailty reviews");
        assertEquals("", rows(USER_BOOKMARKS));
    }

    // ---- the rules they rest on

    @Test
    @Config(qualifiers = TABLET)
    public void tagsKeepToTheirKindAndTheManagerRetagsListsAndDeletesSeveral() throws Exception {
        Activity reader = AppRun.read(app.launch(), "December 2026");
        shadowOf(reader).clickMenuItem(R.id.menu_add_bookmark);
        View add = popup(reader);
        type(add, R.id.add_bookmark, "One");
        add.findViewById(R.id.create_tag).performClick();
        // create_tag with an empty tag field gives a toast and creates nothing, so One is saved
        // with no tag.
        assertEquals(reader.getString(R.string.tag_empty_toast), ShadowToast.getTextOfLatestToast());
        tap(add, "Save");
        swipeTo(reader, 1);
        shadowOf(reader).clickMenuItem(R.id.menu_add_bookmark);
        add = popup(reader);
        type(add, R.id.add_bookmark, "Two");
        type(add, R.id.add_tag, "winter");
        add.findViewById(R.id.create_tag).performClick();
        type(add, R.id.add_tag, "winter");
        add.findViewById(R.id.create_tag).performClick();
        // A second winter is refused as an existing tag, and Two keeps a single winter link.
        assertEquals(reader.getString(R.string.tag_exist_toast), ShadowToast.getTextOfLatestToast());
        tap(add, "Save");
        assertEquals("One|nip-2026-12-p1L|null\nTwo|nip-2026-12-p2L|winter\n", rows(USER_BOOKMARKS));
        shadowOf(reader).clickMenuItem(R.id.menu_current_note);
        View note = popup(reader);
        // The note popup offers Favourites but not winter, so a tag made for bookmarks stays out
        // of the note tags.
        assertTrue(find(note, "Favourites") != null && find(note, "winter") == null);
        // Dismissed so that the popup call inside retag cannot return this note popup's content.
        shadowOf(reader.getApplication()).getLatestPopupWindow().dismiss();

        shadowOf(reader).clickMenuItem(R.id.menu_bookmark_manager);
        Activity manager = next(reader);
        assertTrue(AppRun.screen(manager).contains("No category\n1\nFavourites\n0\n  1\n  winter\n  December 2026\n  One"));
        retag(manager, "One", R.id.bookmark_item_checkbox, "Edit bookmark", "winter");
        // After the retag, No category shows 0 where it showed 1, and winter shows 2 where it
        // showed 1.
        assertTrue(AppRun.screen(manager).contains("No category\n0\nFavourites\n0\n  2\n  winter\n"));

        Activity list = startByAction(manager, new Intent("com.bririlin.appstudio.activities.TabletBookmarkListActivity"));
        tap(screenOf(list), "winter");
        assertTrue(AppRun.screen(list).contains("  winter\n  Two\n  One\n"));
        tap(screenOf(list), "Two");
        // Opening Two records its tablet page id as the issue's last viewed page.
        assertEquals("nip-2026-12", shadowOf(list).getNextStartedActivity()
                .getStringExtra(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER));
        assertEquals("nip-2026-12-p2L\n", rows("SELECT lastViewedPageId FROM Issue WHERE identifier='nip-2026-12'"));

        check(screenOf(manager), "winter", R.id.tag_item_checkbox);
        tap(screenOf(manager), "Delete tag");
        confirm();
        // Deleting the winter tag leaves both bookmarks in place, now untagged.
        assertEquals("One|nip-2026-12-p1L|null\nTwo|nip-2026-12-p2L|null\n", rows(USER_BOOKMARKS));
        assertTrue(AppRun.screen(manager).contains("No category\n2\n"));
        deleteTicked(manager, R.id.bookmark_item_checkbox, "One", "Two");
        assertEquals("", rows(USER_BOOKMARKS));
    }

    @Test
    @Config(qualifiers = PHONE)
    public void aFolderIsRenamedWithTheBookmarksLeftTickedOrWithNoneAndDeletedWithThem() throws Exception {
        // Two bookmarks are added, on pages 0 and 1, and the second page's title is Frailty
        // reviews, as the folder screen shows.
        Activity reader = AppRun.read(app.launch(), "December 2026");
        bookmarkMenu(reader, "Add bookmark");
        swipeTo(reader, 1);
        bookmarkMenu(reader, "Add bookmark");
        bookmarkMenu(reader, "Bookmarks");
        Activity list = next(reader);
        tap(screenOf(list), "Add folder");
        Activity folder = next(list);
        type(screenOf(folder), R.id.folder_name, "Winter");
        tap(screenOf(folder), "Managing winter pressures");
        tap(screenOf(folder), "Frailty reviews");
        tap(screenOf(folder), "Save");
        assertEquals("Managing winter pressures|nip-2026-12-p1|Winter\nFrailty reviews|nip-2026-12-p2|Winter\n", rows(BOOKMARKS));

        resume(list);
        longPress(screenOf(list), "Winter");
        Activity edit = next(list);
        // The renamed folder is first left without a name, which is refused with a toast.
        type(screenOf(edit), R.id.folder_name, "");
        tap(screenOf(edit), "Save");
        assertEquals(edit.getString(R.string.empty_folder_name), ShadowToast.getTextOfLatestToast());
        type(screenOf(edit), R.id.folder_name, "Ward");
        // Tapping a bookmark that is already in the folder takes it out, so Frailty reviews is
        // left without a folder while the other bookmark moves to Ward.
        tap(screenOf(edit), "Frailty reviews");
        tap(screenOf(edit), "Save");
        assertEquals("Managing winter pressures|nip-2026-12-p1|Ward\nFrailty reviews|nip-2026-12-p2|null\n", rows(BOOKMARKS));

        resume(list);
        assertTrue(AppRun.screen(list).contains("  Frailty reviews\n  Ward\n"));
        longPress(screenOf(list), "Ward");
        edit = next(list);
        // Deleting the folder also deletes the bookmark still in it; the bookmark outside it
        // survives.
        edit.findViewById(R.id.bookmark_delete).performClick();
        confirm();
        assertEquals("Frailty reviews|nip-2026-12-p2|null\n", rows(BOOKMARKS));

        // a folder holding no bookmark keeps its new name
        resume(list);
        tap(screenOf(list), "Add folder");
        folder = next(list);
        type(screenOf(folder), R.id.folder_name, "Spring");
        tap(screenOf(folder), "Save");
        resume(list);
        // A folder holding no bookmark is renamed too, and it stays a row with null title and
        // page.
        longPress(screenOf(list), "Spring");
        edit = next(list);
        type(screenOf(edit), R.id.folder_name, "Summer");
        tap(screenOf(edit), "Save");
        assertEquals("Frailty reviews|nip-2026-12-p2|null\nnull|null|Summer\n", rows(BOOKMARKS));
    }

    @Test
    @Config(qualifiers = PHONE)
    public void aBookmarkOfADeletedIssueStaysListedOffersTheDownloadAndIsDeleted() throws Exception {
        final Activity library = app.launch();
        Activity reader = AppRun.read(library, "December 2026");
        Activity add = startByAction(reader, new Intent(PHONE_SCREENS + "PhoneAddUserBookmarkActivity")
                .putExtra(PageViewActivity.EXTRA_KEY_PAGE_ID, "nip-2026-12-p1"));
        tap(screenOf(add), "Save");
        // A long press on the cover, confirmed, deletes the issue; the wait lasts until its button
        // reads Download again.
        AppRun.cover(library, "December 2026").findViewById(R.id.featured_container).performLongClick();
        confirm();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "Download".equals(AppRun.action(library, "December 2026"));
            }
        });
        // The issue's pages are gone from the database, yet its bookmark is kept.
        assertEquals("0\n", rows("SELECT count(*) FROM Page"));

        Activity tags = startByAction(library, new Intent(PHONE_SCREENS + "PhoneUserBookmarkTagListActivity"));
        tap(screenOf(tags), "No category");
        Activity list = next(tags);
        // The bookmark stays listed, under Uncategorised, after its issue is deleted.
        assertTrue(AppRun.screen(list).contains("  Managing winter pressures\nUncategorised"));
        tap(screenOf(list), "Managing winter pressures");
        // Opening the bookmark asks whether to download the issue instead of starting the reader;
        // the dialog is then dismissed unanswered.
        assertEquals(list.getString(R.string.download_issue_confirm_message),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ShadowDialog.getLatestDialog().dismiss();
        deleteTicked(list, R.id.bookmark_checkbox, "Managing winter pressures");
        assertEquals("", rows(USER_BOOKMARKS));
    }
}
