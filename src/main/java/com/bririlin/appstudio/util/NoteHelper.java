/*
 * Static helpers for the notes screens: building HTML email bodies from notes and handing them to
 * a send intent, returning a result from a notes activity to its caller, and building or showing
 * confirmation dialogs. emailNotes and emailNote format each note as its date, name and text, each
 * followed by a br tag, and callEmailActivity converts that HTML to styled text for the intent.
 * The result helpers cast the Context to Activity, set RESULT_OK and finish it, so they must be
 * given an Activity. The download helpers queue an issue install through AppStudioCore and show a
 * toast.
 */
package com.bririlin.appstudio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.widget.Toast;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.UserNote;

import java.text.SimpleDateFormat;
import java.util.List;

public class NoteHelper {
    public static final String TAG = "NoteHelper";


    public static void emailNotes(List<UserNote> listNotes, Context context) {
        // Two-digit day, abbreviated month name and four-digit year, in the default locale.
        SimpleDateFormat outputFormatter = new SimpleDateFormat(
                "dd MMM yyyy");

        // An empty list only shows a warning toast; no email is started.
        if (listNotes.size() == 0) {
            Toast.makeText(context,
                    R.string.no_checked_item_warning, Toast.LENGTH_SHORT).show();
        } else {
            StringBuilder sb = new StringBuilder();
            for (UserNote note : listNotes) {
                // Two line breaks come before each note, so consecutive notes are separated by a
                // blank gap in the converted text.
                sb.append("<br/><br/>");

                String date = outputFormatter.format(note.updatedDate) + "<br/>";
                sb.append(date);

                // String concatenation turns a null name or text into the word null.
                String noteName = note.name + "<br/>";
                sb.append(noteName);

                String notetext = note.noteText + "<br/>";
                sb.append(notetext);
            }
            callEmailActivity(context, sb.toString());
        }
    }

    public static void emailNote(UserNote checkedNote, Context context) {
        SimpleDateFormat outputFormatter = new SimpleDateFormat(
                "dd MMM yyyy");

        String date = outputFormatter.format(checkedNote.updatedDate) + "<br/>";
        String noteName = checkedNote.name + "<br/>";
        String notetext = checkedNote.noteText + "<br/>";

        callEmailActivity(context, "<br/><br/>"
                + date + noteName + notetext);
    }

    public static void callEmailActivity(Context context, String message) {
        final Intent emailActivity = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type restricts the chooser to apps that accept email-style messages.
        emailActivity.setType("message/rfc822");
        // Html.fromHtml turns the br tags into line breaks and drops the markup from the text
        // extra.
        emailActivity.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
        emailActivity.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_tags));
        context.startActivity(emailActivity);
    }

    public static void setNoteResultToPageView(Context context, String pageId, String issueIdentifier) {
        Intent resultIntent = new Intent();
        // These literal keys must match the ones the receiving activity reads.
        resultIntent.putExtra("com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID", pageId);
        resultIntent.putExtra("page_view_activity_extra_issue", issueIdentifier);
        ((Activity) context).setResult(Activity.RESULT_OK, resultIntent);
        ((Activity) context).finish();
    }

    public static void setNoteResultToIssueView(Context context) {
        Intent resultIntent = new Intent();
        ((Activity) context).setResult(Activity.RESULT_OK, resultIntent);
        ((Activity) context).finish();
    }

    public static void openPageViewActivity(Activity activity,String issueIdentifier){
        AppStudioCore.getInstance().startPageViewActivity(activity, issueIdentifier);
    }

    public static void saveNoteAsLastViewedPageId(Issue issue,String notePageIdentifier){
        // The in-memory issue keeps the new id even if the save fails, because a DatabaseException
        // is only logged.
        issue.setLastViewedPageId(notePageIdentifier);
        try {
            issue.save(AppStudioCore.getInstance().getReadableDatabase());
        } catch (DatabaseException e) {
            Log.e(TAG, "saveNoteAsLastViewedPageId " + e);
        }
    }

    public static void downloadIssue(Context context,Issue issue){
        AppStudioCore.getInstance().requestInstall(issue.identifier);
        Toast.makeText(context,R.string.downloading, Toast.LENGTH_SHORT).show();

    }

    public static AlertDialog.Builder getDeleteConfirmDialog(Context context){
        // Returns a builder with no buttons; the caller adds them and shows the dialog.
        return new AlertDialog.Builder(
                context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.delete_note)
                .setMessage(
                        R.string.delete_note_confirm_text);

    }

    public static AlertDialog.Builder getChangeIssueConfirmDialog(final Context context){
        // Returns null while the activity is finishing, so callers must check for null before
        // showing; only a dismissing negative button is set.
        if (!((Activity) context).isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.change_issue)
                    .setMessage(R.string.change_issue_message)
                    .setNegativeButton(R.string.no_thanks, null);
            return builder;

        }else{
            return  null;
        }
    }
    public static void showDownloadConfirmDialog(final Context context, final Issue issue) {
        // The dialog is shown at once; only the positive button queues the download.
        new AlertDialog.Builder(
                context)
                .setTitle(R.string.issue_grid_download)
                .setMessage(
                        R.string.download_issue_confirm_message)
                .setPositiveButton(
                        R.string.issue_grid_download,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                downloadIssue(context,issue);
                            }
                        }).setNegativeButton(R.string.cancel, null)
                .show();
    }
}
