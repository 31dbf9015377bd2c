/*
 * Hosts a bookmark list fragment that is declared in the layout and gives it the page identifier
 * this activity was started with. addFolderAction is a view click handler that opens
 * PhoneBookmarkActivity with action id "1".
 */
package com.bririlin.appstudio.smartphone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bririlin.appstudio.activities.AppStudioFragmentActivity;
import com.bririlin.appstudio.core.R;

public class PhoneShowBookmarkListActivity extends AppStudioFragmentActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_show_bookmark_list_page);
        String currentPageId = getIntent().getStringExtra("com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID");
        // The fragment only exists once setContentView has inflated the layout, so that call must
        // come first; the cast assumes the layout's fragment is a ShowBookmarkListFragment.
        ShowBookmarkListFragment showBookmarkListFragment = (ShowBookmarkListFragment) getSupportFragmentManager().findFragmentById(R.id.bookmark_id);
        showBookmarkListFragment.setCurrentPageIdentifier(currentPageId);
    }

    public void addFolderAction(View view){
        Intent intent = new Intent(this, PhoneBookmarkActivity.class);
        intent.putExtra("com.bririlin.appstudio.activities.action.id", "1");
        startActivity(intent);
    }
}
