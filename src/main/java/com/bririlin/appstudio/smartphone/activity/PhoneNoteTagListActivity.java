/*
 * Shows the user's note tags in a list topped by a header row with "no category" and favourites
 * entries, and each choice opens PhoneNoteListActivity for a result. onCreate inflates the layout
 * and attaches the header, which also assigns mTagListView, so it must run before onResume fills
 * the list. If the note list returns with its finish flag set to "true", this activity relays the
 * issue and page identifiers to its own caller and finishes, passing a chosen note location up the
 * chain.
 */
package com.bririlin.appstudio.smartphone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.smartphone.view.PhoneTagListAdapter;

public class PhoneNoteTagListActivity extends PhoneActionBarBaseActivity {
    protected ListView mTagListView;
    public static final int REQUEST_CODE_VIEW_NOTES = 1;
    /**
     * Same key string that PhoneUserBookmarkListActivity.setActivityResult writes its flag under,
     * so results built that way are also read here.
     */
    public static final String FINISH_ACTIVITY_CALL_BACK = "PhoneUserBookmarkTagListActivity.finish.activity";//using the same callback from PhoneUserBookmarkTagListActivity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_tag_list_page);
        setActionBar(PhoneNoteTagListActivity.this.getString(R.string.note_manager));
        // addHeader assigns mTagListView, so it has to run here before initializeView dereferences
        // it in onResume.
        addHeader();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume, reloading the note tags, so tags changed on
        // another screen show up when the user comes back.
        initializeView();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with another request code or no data are ignored; the flag travels as a string,
        // and parseBoolean gives false for null or anything other than "true".
        if (requestCode == REQUEST_CODE_VIEW_NOTES && data != null) {
            boolean finishActivity = Boolean.parseBoolean(data.getStringExtra(FINISH_ACTIVITY_CALL_BACK));
            if (finishActivity) {
                setActivityResult(data.getStringExtra("page_view_activity_extra_issue"),
                        data.getStringExtra("com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID"));
            }
        }
    }

    public void initializeView() {
        PhoneTagListAdapter adapter = new PhoneTagListAdapter(this, R.layout.phone_tag_row, UserTag.getAllUserDefinedTags("note"));
        mTagListView.setAdapter(adapter);
        mTagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition is called on the ListView, which knows about the header row,
                // so position is resolved against the list including the header.
                handleTagClick((UserTag) parent.getItemAtPosition(position));
            }
        });
    }

    public void addHeader() {
        mTagListView = (ListView) findViewById(R.id.tag_list_view);
        View headerView = getLayoutInflater().inflate(R.layout.phone_tag_list_header, null);
        // add listeners to header view
        TextView noCategoryText = (TextView) headerView.findViewById(R.id.no_category_text);
        TextView favouriteText = (TextView) headerView.findViewById(R.id.favourite_text);

        noCategoryText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                handleTagClick(null);
            }
        });

        favouriteText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                handleFavouriteTagClick();
            }
        });

        mTagListView.addHeaderView(headerView);
    }

    public void handleFavouriteTagClick() {
        // The favourites tag is looked up by its localized name and created in the writable
        // database if it does not exist, so it always has an id to pass on.
        UserTag userTag = UserTag.getOrCreateTag(AppStudioCore.getInstance().getWritableDatabase(), getString(R.string.favourites_tag), "");
        handleTagClick(userTag);
    }

    public void handleTagClick(UserTag userTag) {
        Intent intent = new Intent(this, PhoneNoteListActivity.class);
        if (userTag != null) { // null is for no-category tag so send tagId only when not null
            intent.putExtra("PhoneNoteListActivity.tagId", userTag.getId().toString());
        }
        // Forwards whatever issue identifier this activity was started with, which may be null.
        intent.putExtra("page_view_activity_extra_issue", getIntent().getStringExtra("page_view_activity_extra_issue"));
        startActivityForResult(intent, REQUEST_CODE_VIEW_NOTES);
    }

    /**
     * Uses the same two keys that onActivityResult reads, so an identifier pair from the note list
     * reaches this activity's caller unchanged.
     */
    public void setActivityResult(String issueIdentifier, String pageIdentifier) {
        Intent intent = new Intent();
        intent.putExtra("page_view_activity_extra_issue", issueIdentifier);
        intent.putExtra("com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID", pageIdentifier);
        setResult(RESULT_OK, intent);
        finish();
    }
}
