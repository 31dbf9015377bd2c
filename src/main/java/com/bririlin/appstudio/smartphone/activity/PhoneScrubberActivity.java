/*
 * Lets the user scrub through the pages of one issue and pick one. onCreate loads the issue's
 * pages for the current orientation and finds the starting page. initializeView then shows them in
 * a thumbnail gallery paired with a seek bar, and each follows the other's position. Tapping a
 * thumbnail returns that page's identifier as the result and finishes.
 */
package com.bririlin.appstudio.smartphone.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.AppStudioActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.smartphone.view.CustomAdapterView;
import com.bririlin.appstudio.smartphone.view.CustomGallery;
import com.bririlin.appstudio.smartphone.view.PhonePageGalleryAdapter;

import java.util.List;

/**
 * Activity for the page  Scrubber of Smartphone
 *
 */
public class PhoneScrubberActivity extends AppStudioActivity {

    /**
     * Extra keys that onCreate reads the starting page and issue identifiers from.
     */
    public final static String EXTRA_KEY_PAGE_ID = "com.bririlin.appstudio.smartphone.activity.PhoneScrubberActivity.PAGE_ID";
    public final static String EXTRA_KEY_ISSUE_IDENTIFIER = "com.bririlin.appstudio.smartphone.activity.PhoneScrubberActivity.issue_id";

    private SeekBar seekBar;
    private CustomGallery gallery;

    private List<Page> pageList;

    /**
     * Index of the starting page in pageList; indexOf yields -1 when no element equals the
     * looked-up page.
     */
    private int currentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smartphone_scrubber);

        Intent myIntent = getIntent();
        final String currentIssueId = myIntent.getStringExtra(EXTRA_KEY_ISSUE_IDENTIFIER);
        final String pageId = myIntent.getStringExtra(EXTRA_KEY_PAGE_ID);

        final SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        Issue issue = Issue.issueForIdentifier(db, currentIssueId, true);
        // Page lists differ by orientation, and every gallery and seek bar position below is an
        // index into this list.
        pageList = issue.getPagesForVariation(db,getOrientation());

        currentPosition = pageList.indexOf(Page.pageForIdentifier(db, pageId));
        initializeView();
    }

    public void initializeView() {
        seekBar = (SeekBar) findViewById(R.id.contents_seekBar);
        gallery = (CustomGallery) findViewById(R.id.page_gallery);

        // initialize adapter to change page on Gallery
        PhonePageGalleryAdapter galleryAdapter = new PhonePageGalleryAdapter(this, pageList);
        gallery.setAdapter(galleryAdapter);

        gallery.setCallbackDuringFling(true);
        gallery.setSelection(currentPosition);

        // Max is size minus one, so progress values map one-to-one onto gallery positions; with 12
        // pages the bar runs from 0 to 11.
        seekBar.setMax(pageList.size() - 1);
        seekBar.setProgress(currentPosition);


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setting the current Gallery item here
                if (fromUser) {
                    gallery.setSelection(progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        gallery.setOnItemClickListener(new CustomAdapterView.OnItemClickListener() {
            public void onItemClick(CustomAdapterView<?> adapterView, View view, int position, long id) {
                // The adapter was built from pageList, so a gallery position indexes it directly.
                setActivityResult(pageList.get(position).getIdentifier());
            }
        });

        gallery.setOnItemSelectedListener(new CustomAdapterView.OnItemSelectedListener() {
            public void onItemSelected(CustomAdapterView<?> adapterView, View view, int position, long id) {
                seekBar.setProgress(position);
            }

            public void onNothingSelected(CustomAdapterView<?> adapterView) {
            }
        });
    }

    /**
     * The chosen page goes back under the PageViewActivity page-id key.
     */
    public void setActivityResult(String identifier) {
        Intent intent = new Intent();
        intent.putExtra("com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID", identifier);
        setResult(RESULT_OK, intent);
        finish(); // finish this before moving to previous one
    }
}
