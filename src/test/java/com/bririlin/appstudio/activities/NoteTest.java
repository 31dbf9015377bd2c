/*
 * Covers user notes from end to end with static helpers taken from BookmarkTest, checking the
 * database after each step by running NOTES through rows. The first tablet test adds a tagged note
 * from the reader popup, edits and mails it, edits it again in the note manager, jumps back to the
 * article and then deletes it. The phone test repeats this through phone screens started by action
 * name. The third test checks that note tags stay out of the bookmark popup and that the manager
 * retags, untags and deletes notes. Both layouts check their mail intents with assertMailed.
 */
package com.bririlin.appstudio.activities;

import static com.bririlin.appstudio.activities.BookmarkTest.PHONE;
import static com.bririlin.appstudio.activities.BookmarkTest.PHONE_SCREENS;
import static com.bririlin.appstudio.activities.BookmarkTest.TABLET;
import static com.bririlin.appstudio.activities.BookmarkTest.check;
import static com.bririlin.appstudio.activities.BookmarkTest.confirm;
import static com.bririlin.appstudio.activities.BookmarkTest.deleteTicked;
import static com.bririlin.appstudio.activities.BookmarkTest.find;
import static com.bririlin.appstudio.activities.BookmarkTest.idle;
import static com.bririlin.appstudio.activities.BookmarkTest.next;
import static com.bririlin.appstudio.activities.BookmarkTest.pager;
import static com.bririlin.appstudio.activities.BookmarkTest.popup;
import static com.bririlin.appstudio.activities.BookmarkTest.retag;
import static com.bririlin.appstudio.activities.BookmarkTest.rows;
import static com.bririlin.appstudio.activities.BookmarkTest.screenOf;
import static com.bririlin.appstudio.activities.BookmarkTest.startByAction;
import static com.bririlin.appstudio.activities.BookmarkTest.swipeTo;
import static com.bririlin.appstudio.activities.BookmarkTest.tap;
import static com.bririlin.appstudio.activities.BookmarkTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bririlin.android.AppRun;
import com.bririlin.appstudio.core.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Notes, from the library's View button into the reader, on a tablet and on a phone. */
@RunWith(RobolectricTestRunner.class)
public class NoteTest {
    /**
     * Yields one row per note and tag pair; the LEFT JOINs keep untagged notes, whose tag column
     * then reads null as in the Second|null rows, and the ordering keeps the expected strings
     * stable.
     */
    static final String NOTES = "SELECT n.name, n.pageIdentifier, n.noteText, t.name FROM UserNote n"
            + " LEFT JOIN UserItemTags i ON i.userNote=n._id LEFT JOIN UserTag t ON t._id=i.userTag"
            + " ORDER BY n._id, t.name";

    @Rule
    public AppRun app = new AppRun();

    /**
     * Requires a send intent with the fixed subject and a body that contains text anywhere; other
     * body content is allowed.
     */
    static void assertMailed(Intent mail, String text) {
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("My notes from Nursing in Practice", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(text));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletNoteIsAddedWithATagEditedMailedOpenedAndDeleted() throws Exception {
        // The issue's first page has identifier nip-2026-12-p1L, as the expected rows show.
        Activity reader = AppRun.read(app.launch(), "December 2026");
        shadowOf(reader).clickMenuItem(R.id.menu_current_note);
        View note = popup(reader);
        // Saving an empty note must be refused with the empty-message toast, and the later rows
        // show no row was stored for it.
        tap(note, "Save");
        assertEquals(reader.getString(R.string.note_message_empty), ShadowToast.getTextOfLatestToast());
        type(note, R.id.note_message, "Ask about the triage rota");
        type(note, R.id.add_tag, "rota");
        // create_tag is clicked after typing, so the saved note carries the tag rota, as the next
        // row shows.
        note.findViewById(R.id.create_tag).performClick();
        tap(note, "Save");
        assertEquals("Managing winter pressures|nip-2026-12-p1L|Ask about the triage rota|rota\n", rows(NOTES));
        // Tapping the saved note's text reopens it for editing, shown by the Edit note title.
        tap(note, "Ask about the triage rota");
        assertTrue(find(note, "Edit note") != null);
        type(note, R.id.note_message, "Ask about the winter rota");
        tap(note, "Save");
        assertEquals("Managing winter pressures|nip-2026-12-p1L|Ask about the winter rota|rota\n", rows(NOTES));
        // The note is ticked before email_notes so the mail holds it; the body gives the article
        // title, a newline, then the note text.
        note.findViewById(R.id.note_item_checkbox).performClick();
        note.findViewById(R.id.email_notes).performClick();
        assertMailed(shadowOf(reader).getNextStartedActivity(), "Managing winter pressures\nAsk about the winter rota");
        shadowOf(reader.getApplication()).getLatestPopupWindow().dismiss();

        // Moving to page 1 first lets Go to article later show its effect by returning the pager
        // to page 0.
        swipeTo(reader, 1);
        shadowOf(reader).clickMenuItem(R.id.menu_note_manager);
        Intent toManager = shadowOf(reader).getNextStartedActivity();
        Activity manager = AppRun.start(toManager);
        // The manager lists tag rota with a count of 1 and an empty Uncategorised group.
        assertTrue(AppRun.screen(manager).contains("  1\n  rota\nYou have no notes in Uncategorised."));
        tap(screenOf(manager), "rota");
        tap(screenOf(manager), "Ask about the winter rota");
        type(screenOf(manager), R.id.tag_message_edit, "Rota agreed");
        tap(screenOf(manager), "Save");
        // The same note row changed its text and kept its tag.
        assertEquals("Managing winter pressures|nip-2026-12-p1L|Rota agreed|rota\n", rows(NOTES));
        tap(screenOf(manager), "Go to article");
        // The manager's result goes back to the reader, and idle lets the pager move before its
        // position is checked.
        AppRun.returnResult(reader, toManager, manager);
        idle();
        assertEquals(0, pager(reader).getCurrentItem());

        shadowOf(reader).clickMenuItem(R.id.menu_note_manager);
        manager = next(reader);
        tap(screenOf(manager), "rota");
        tap(screenOf(manager), "Rota agreed");
        shadowOf(manager).clickMenuItem(R.id.menu_note_delete);
        // After the dialog is confirmed, both the notes and the tag links table are empty, so
        // deleting a note removes its link rows too.
        confirm();
        assertEquals("", rows(NOTES) + rows("SELECT * FROM UserItemTags"));
        assertTrue(AppRun.screen(manager).contains("You have no notes in rota."));
    }

    @Test
    @Config(qualifiers = PHONE)
    public void phoneNoteScreensAddEditListMailOpenAndDeleteANote() throws Exception {
        Activity reader = AppRun.read(app.launch(), "December 2026");
        // Phone note screens are started by action name with a page id; this one targets the
        // issue's second page, nip-2026-12-p2.
        Activity notes = startByAction(reader, new Intent(PHONE_SCREENS + "PhonePageNotesActivity")
                .putExtra(PageViewActivity.EXTRA_KEY_PAGE_ID, "nip-2026-12-p2"));
        assertTrue(AppRun.screen(notes).contains("No notes on this page"));
        tap(screenOf(notes), "Add note");
        tap(screenOf(notes), "Save");
        assertEquals(notes.getString(R.string.note_message_empty), ShadowToast.getTextOfLatestToast());
        type(screenOf(notes), R.id.note_message, "Check medicines");
        type(screenOf(notes), R.id.add_tag, "older");
        notes.findViewById(R.id.create_tag).performClick();
        tap(screenOf(notes), "Save");
        tap(screenOf(notes), "Check medicines");
        type(screenOf(notes), R.id.note_message, "Check medicines yearly");
        tap(screenOf(notes), "Save");
        // The note list shows the article title above the edited text, and the row keeps the tag
        // older.
        assertTrue(AppRun.screen(notes).contains("  Frailty reviews\n  Check medicines yearly\nNotes"));
        assertEquals("Frailty reviews|nip-2026-12-p2|Check medicines yearly|older\n", rows(NOTES));

        Activity tags = startByAction(reader, new Intent(PHONE_SCREENS + "PhoneNoteTagListActivity"));
        // The tag list shows No category, Favourites, then older with a count of 1.
        assertTrue(AppRun.screen(tags).contains("  No category\n  Favourites\n  1\n  older\n"));
        tap(screenOf(tags), "older");
        Activity list = next(tags);
        // Ticking one note selects it for the Email action, as the 1 note selected text confirms.
        check(screenOf(list), "Check medicines yearly", R.id.note_checkbox);
        assertTrue(AppRun.screen(list).contains("1 note selected"));
        tap(screenOf(list), "Email");
        assertMailed(shadowOf(list).getNextStartedActivity(), "Frailty reviews\nCheck medicines yearly");
        tap(screenOf(list), "Check medicines yearly");
        tap(screenOf(list), "Go to article");
        Intent toReader = shadowOf(list).getNextStartedActivity();
        // Go to article starts the reader on this issue, and the started pager must sit on item 1,
        // the page the note was written on.
        assertEquals("nip-2026-12", toReader.getStringExtra(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER));
        assertEquals(1, pager(AppRun.start(toReader)).getCurrentItem());

        // A fresh list is opened from the tag screen before the ticked note is deleted.
        tap(screenOf(tags), "older");
        list = next(tags);
        deleteTicked(list, R.id.note_checkbox, "Check medicines yearly");
        assertEquals("", rows(NOTES));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void noteTagsKeepToTheirKindAndTheManagerRetagsUntagsAndDeletesNotes() throws Exception {
        Activity reader = AppRun.read(app.launch(), "December 2026");
        shadowOf(reader).clickMenuItem(R.id.menu_current_note);
        View note = popup(reader);
        type(note, R.id.note_message, "First");
        tap(note, "Save");
        tap(note, "Add note");
        type(note, R.id.note_message, "Second");
        type(note, R.id.add_tag, "rota");
        note.findViewById(R.id.create_tag).performClick();
        tap(note, "Save");
        shadowOf(reader.getApplication()).getLatestPopupWindow().dismiss();
        shadowOf(reader).clickMenuItem(R.id.menu_add_bookmark);
        View bookmark = popup(reader);
        // Note tags stay apart from bookmark tags: Favourites shows in the bookmark popup but rota
        // does not.
        assertTrue(find(bookmark, "Favourites") != null && find(bookmark, "rota") == null);
        shadowOf(reader.getApplication()).getLatestPopupWindow().dismiss();

        shadowOf(reader).clickMenuItem(R.id.menu_note_manager);
        Activity manager = next(reader);
        // Before retagging there is one untagged note, none in Favourites and one in rota.
        assertTrue(AppRun.screen(manager).contains("No category\n1\nFavourites\n0\n  1\n  rota\n"));
        retag(manager, "First", R.id.note_item_checkbox, "Edit note", "rota");
        assertEquals("Managing winter pressures|nip-2026-12-p1L|First|rota\nManaging winter pressures|nip-2026-12-p1L|Second|rota\n",
                rows(NOTES));
        // With First moved to rota, no note is untagged and rota holds 2.
        assertTrue(AppRun.screen(manager).contains("No category\n0\nFavourites\n0\n  2\n  rota\n"));

        tap(screenOf(manager), "rota");
        // Choosing No category removes the tag, so Second's tag column becomes null.
        retag(manager, "Second", R.id.note_item_checkbox, "Edit note", "No category");
        assertEquals("Managing winter pressures|nip-2026-12-p1L|First|rota\nManaging winter pressures|nip-2026-12-p1L|Second|null\n",
                rows(NOTES));

        tap(screenOf(manager), "rota");
        deleteTicked(manager, R.id.note_item_checkbox, "First");
        assertEquals("Managing winter pressures|nip-2026-12-p1L|Second|null\n", rows(NOTES));
        // After First is deleted, Second is the only untagged note, and rota is listed with no
        // count before it.
        assertTrue(AppRun.screen(manager).contains("No category\n1\nFavourites\n0\n  rota\n"));
    }
}
