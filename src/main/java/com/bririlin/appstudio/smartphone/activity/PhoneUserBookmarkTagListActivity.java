/*
 * Shows the user's bookmark tags in a list, under a header that offers an uncategorised entry and
 * a favourites entry, and opens the bookmark list for whichever one is picked. onCreate builds the
 * header and stores the list view, and onResume fills the list, so the list is only filled after
 * addHeader has assigned it. Each pick starts PhoneUserBookmarkListActivity for a result. When
 * that result asks for it, this activity passes the chosen issue and page back to its own caller
 * and finishes.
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

public class PhoneUserBookmarkTagListActivity extends PhoneActionBarBaseActivity {
    /**
     * Extra key read from the bookmark list's result; its value is a string, and only one that
     * parses as "true" makes this activity finish.
     */
    public static final String FINISH_ACTIVITY_CALL_BACK = "PhoneUserBookmarkTagListActivity.finish.activity";
    public static final int REQUEST_CODE_VIEW_BOOKMARKS = 1;

    protected ListView mTagListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.phone_tag_list_page);

        setActionBar(getString(R.string.bookmark_manager));
        // Assigns mTagListView and attaches the header before any adapter is set, since older
        // platform versions reject header views added after setAdapter.
        addHeader();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-queries UserTag and builds a new adapter on every resume, not only on creation.
        initializeView();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_VIEW_BOOKMARKS && data != null) {
            // Boolean.parseBoolean gives false for a missing extra, so only an explicit "true"
            // string chains the finish; resultCode is not checked.
            boolean finishActivity = Boolean.parseBoolean(data.getStringExtra(FINISH_ACTIVITY_CALL_BACK));
            if(finishActivity) {
                setActivityResult(data.getStringExtra("page_view_activity_extra_issue"),
                        data.getStringExtra("com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID"));
            }
        }
    }

    public void initializeView() {
        PhoneTagListAdapter adapter = new PhoneTagListAdapter(this, R.layout.phone_tag_row, UserTag.getAllUserDefinedTags("bookmark"));
        mTagListView.setAdapter(adapter);
        mTagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // getItemAtPosition on the parent accounts for the header row, so a position maps
                // to the matching tag in the adapter.
                handleTagClick((UserTag)parent.getItemAtPosition(position));
            }
        });
    }

    public void addHeader() {
        mTagListView = (ListView)findViewById(R.id.tag_list_view);
        View view = getLayoutInflater().inflate(R.layout.phone_tag_list_header, null);
        TextView catagesryText = (TextView)view.findViewById(R.id.no_category_text);
        TextView favouriteText = (TextView)view.findViewById(R.id.favourite_text);
        catagesryText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Passing null leaves out the tag id extra for the uncategorised entry.
                handleTagClick(null);
            }
        });
        favouriteText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                handleFavouriteTagClick();
            }
        });
        mTagListView.addHeaderView(view);
    }

    public void handleFavouriteTagClick() {
        UserTag tag = UserTag.getOrCreateTag(AppStudioCore.getInstance().getWritableDatabase(),
                getString(R.string.favourites_tag), "");
        handleTagClick(tag);
    }

    public void handleTagClick(UserTag tag) {
        Intent intent = new Intent(this, PhoneUserBookmarkListActivity.class);
        if(tag != null) {
            intent.putExtra("PhoneUserBookmarkListActivity.tagId", tag.getId().toString());
        }
        // Forwards the issue extra that this activity was itself started with.
        intent.putExtra("page_view_activity_extra_issue", getIntent().getStringExtra("page_view_activity_extra_issue"));
        startActivityForResult(intent, REQUEST_CODE_VIEW_BOOKMARKS);
    }

    public void setActivityResult(String issueIdentifier, String pageId) {
        Intent intent = new Intent();
        intent.putExtra("page_view_activity_extra_issue", issueIdentifier);
        intent.putExtra("com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID", pageId);
        // The result carries the same two extra keys that onActivityResult read, so the caller
        // sees a single step; finish closes this screen right after.
        setResult(RESULT_OK, intent);
        finish();
    }
}
