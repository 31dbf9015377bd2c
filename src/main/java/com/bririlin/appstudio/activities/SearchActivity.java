/*
 * Runs page searches and returns the user's pick to whichever screen reads it next. An ACTION_VIEW
 * intent from a suggestion maps one record to a page and its issue, then closes at once. An
 * ACTION_SEARCH intent queries SuggestionProvider's records URI, groups the matching pages by
 * issue and lists the current issue's pages first. A choice is kept in static fields rather than
 * in an activity result, and the oneTimeGet methods hand each value out once and then clear it.
 * The static query is shared with SuggestionProvider, which sets it through setSearchQuery while
 * suggestions are typed.
 */
package com.bririlin.appstudio.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.smartphone.view.AggregateListAdapter;
import com.bririlin.appstudio.smartphone.view.SearchResultAdapter;
import com.bririlin.appstudio.smartphone.view.SectionHeaderAdapter;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.SearchResultManager;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AppStudioActivity {

	private static final String TAG = "SearchActivity";
	/**
	 * Static so the chosen issue and page outlive this activity after finish(); another screen
	 * collects them through oneTimeGetSearchIssueIdentifier and oneTimeGetSearchPageIdentifier.
	 */
	private static String searchIssueIdentifier = null;
	private static String searchPageIdentifier = null;
	private ListView mainListView;
	private String currentIssueIdentifier;
	private SearchResultManager searchResultManager;
	/**
	 * Set here from ACTION_SEARCH or from outside through setSearchQuery; read by the header, the
	 * result adapters and the tracker.
	 */
	private static String query;
	private static String ORIENTATION;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_contents_list_view);
		mainListView = (ListView) findViewById(R.id.main_listview);
		searchResultManager = new SearchResultManager();
		ORIENTATION = getOrientation().toString();
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent makes getIntent() in handleIntent return this new intent's
		// app data and not the one from onCreate.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
	    
	    
		if(Intent.ACTION_VIEW.equals(intent.getAction())){
		    Uri uri = intent.getData();
		    // The data URI matches SuggestionProvider's GET_RECORD path, so the cursor holds
		    // KEY_ID and ISSUE_ID for one record; only its first row is read.
		    Cursor cursor = managedQuery(uri, null, null, null, null);
		    if (cursor != null) {
			    cursor.moveToFirst();
			    String pageId = cursor.getString(cursor.getColumnIndexOrThrow("KEY_ID"));
                try {
                    // The issue is resolved from the page id through searchResultManager, not
                    // taken from the cursor's ISSUE_ID column.
                    String issueId =searchResultManager.getIssueIdByPage(pageId);
                    setActivityResult(pageId, issueId);
                } catch (DatabaseException e) {
			          // On a DatabaseException nothing is recorded and the activity stays open.
			          Log.e("SearchActivity","fail to handleIntent "+e);
                }
                
            }
		    
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {		  
		    query = intent.getStringExtra(SearchManager.QUERY);
		    Bundle appData = getIntent().getBundleExtra(SearchManager.APP_DATA);
			if (appData != null) {
				currentIssueIdentifier = appData.getString("page_view_activity_extra_issue");
			}
			// If the app data lacks the key, getString gives null and the last viewed issue is
			// used; without any app data the value kept from an earlier intent stays in place.
			if (currentIssueIdentifier == null) {
				SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
				ApplicationConfigManager applicationConfigManager = 
								AppStudioCore.getInstance().getApplicationConfigManager();
				currentIssueIdentifier = applicationConfigManager.
								getLastViewedIssueIdentifier(getApplicationContext(), db);
			}
			showResults(query);
		}
		// Runs for both actions; on ACTION_VIEW it reports whatever query was last stored.
		AppStudioCore.getInstance().getGATracker().trackSearchEvent(query);
		handleResultHeader();
	}
	
	public static String getValidatedSearchPhrase(String searchPhrase) {
	    
	    // Each single or double quote becomes a space, so say "it's" turns into say  it s  with
	    // the length unchanged.
	    return searchPhrase.toString()
                        .replaceAll("\"", " ")
                        .replaceAll("'", " ");
        
    }

	public void showResults(String query) {

		List<String> currentIssuePageIdList = new ArrayList<String>();
		List<List<String>> pageIds = new ArrayList<List<String>>();
		List<String> issueIdGroups = new ArrayList<String>();
		
		
		// The URI matches SEARCH_RECORDS, which reads selectionArgs[0] as the phrase and
		// selectionArgs[1] as the orientation and returns _ID, KEY_ID and ISSUE_ID.
		Cursor cursor = managedQuery(SuggestionProvider.CONTENT_URI, null, null, 
		        new String[] { getValidatedSearchPhrase(query), getOrientation().toString() }, null);
				
		// With no cursor the screen closes and shows a toast, yet the empty lists still go to
		// initializeResultListViews below.
		if (cursor == null) {
		    finish();
			Toast.makeText(this, R.string.no_results, Toast.LENGTH_SHORT).show();
		} else {
			    List<String> tempPageIds = null;
					if (cursor.moveToFirst()) {
					    do {
    					    String issueId = 
    			                    cursor.getString(cursor.getColumnIndexOrThrow("ISSUE_ID"));
    					    
    					    //add to this page id list to use current issue view
    					    if (currentIssueIdentifier != null 
    					            && currentIssueIdentifier.equals(issueId)) {
    					        // Pages of the current issue are collected here for the top
    					        // section and are also added to their issue's group below.
    					        currentIssuePageIdList.add(
    					                 cursor.getString(cursor.getColumnIndexOrThrow("KEY_ID")));
    					    }
    					    // A new page list starts when an issue id first appears, and each
    					    // row's page goes into the most recently started list; rows
    					    // (A,p1),(A,p2),(B,p3) give issueIdGroups [A,B] and pageIds
    					    // [[p1,p2],[p3]].
    					    if (!issueIdGroups.contains(issueId)) {
    					        issueIdGroups.add(issueId);
    					        tempPageIds = new ArrayList<String>();
    					        pageIds.add(tempPageIds);
    					    }
    					    if (tempPageIds != null) {
    					        tempPageIds.add(
    			                      cursor.getString(cursor.getColumnIndexOrThrow("KEY_ID")));
    					    }
					    } while (cursor.moveToNext());
					}					
		}
		
		try {
            initializeResultListViews(issueIdGroups, pageIds, currentIssuePageIdList);
        } catch (Exception e) {
            // Any exception from building the list is logged, and the list keeps whatever adapter
            // it had before.
            Log.e("SearchActivity","fail to initialize Result View "+e);
        }
		
	}	

	/**
	 * children.get(i) holds the pages for issueIdGroups.get(i), so both lists must share their
	 * order; each section adds a header adapter followed by a row adapter.
	 */
	public void initializeResultListViews(List<String> issueIdGroups, List<List<String>> children, 
			List<String> currentPageIds) {	
		
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		AggregateListAdapter listAdapter = new AggregateListAdapter();
		
		if (currentPageIds.size() > 0) {
			SectionHeaderAdapter headerAdapter = 
								new SectionHeaderAdapter(getString(R.string.current_issue));
			SearchResultAdapter adapter = 
							new SearchResultAdapter(this, R.layout.search_result_row, currentPageIds, query);
			listAdapter.addAdapter(headerAdapter);
			listAdapter.addAdapter(adapter);
		}

		for (int i = 0; i < issueIdGroups.size(); i++) {
			// The current issue's group is skipped because its pages already head the list under
			// the current-issue header.
			if (currentIssueIdentifier == null || 
							!currentIssueIdentifier.equals(issueIdGroups.get(i))) {
				Issue issue = Issue.issueForIdentifier(db, issueIdGroups.get(i), true);				
				// An issue that has no database entry is left out of the list together with its
				// pages.
				if (issue != null) {				    
				    SectionHeaderAdapter headerAdapter = 
									new SectionHeaderAdapter(issue.getTitle());
				    SearchResultAdapter re = new SearchResultAdapter(
				            this, R.layout.search_result_row, children.get(i), query);				    
				    
				    listAdapter.addAdapter(headerAdapter);
				    listAdapter.addAdapter(re);
				}
			}
		}
		mainListView.setAdapter(listAdapter);
		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The aggregate adapter maps the flat row position to its section's item, which is
                // cast to a page id string.
                String pageId = (String)listAdapter.getItem(position);                
                try {
                    setActivityResult(pageId, searchResultManager.getIssueIdByPage(pageId));
                } catch (DatabaseException e) {
                    Log.e("SearchActivity","fail to find issue id "+e);
                }
                
            }
        });
		
	}
    

    public static String getORIENTATION() {
        return ORIENTATION;
    }

    /**
     * Stores the pick in the static fields and closes; the caller reads it through the oneTimeGet
     * methods, not through onActivityResult.
     */
    public void setActivityResult(String pageId, String issueId) {
		searchIssueIdentifier = issueId;
		searchPageIdentifier = pageId;
	
		finish();
	}

	public static String oneTimeGetSearchIssueIdentifier() {
		// Read and clear: a second call returns null until a new pick is stored.
		String identifier = searchIssueIdentifier;
		searchIssueIdentifier = null;
		return identifier;
	}
	
	public static String oneTimeGetSearchPageIdentifier() {
		String identifier = searchPageIdentifier;
		searchPageIdentifier = null;
		return identifier;
	}
	
	public static String oneTimeGetQuery() {
	    // Same read-and-clear rule as the identifiers, so a query is used only once.
	    String temp = query;
	    query = null;
	    return temp;
	}
	
	public static void setSearchPageIdentifier(String id) {
		searchPageIdentifier = id;
	}
	
	public static void setSearchIssueIdentifier(String id) {
		searchIssueIdentifier = id;
	}
		
	public static void setSearchQuery(String query) {
	    // Stored after quote stripping, so the header and adapters get the same text that the
	    // records query is given.
	    SearchActivity.query = getValidatedSearchPhrase(query);
	}
	
	public void handleResultHeader() {
	    TextView title = (TextView) findViewById(R.id.search_query);
	    ImageView searchImage = (ImageView) findViewById(R.id.search_action);
	    
	    // Both views are looked up by id and used only if the layout has them.
	    if (title != null) {
	        title.setText(query);
	    }
	    
	    if (searchImage != null) {
            searchImage.setOnClickListener(new View.OnClickListener() {
               @Override
                public void onClick(View view) {
                   // Reopens the system search so a new query arrives through onNewIntent.
                   onSearchRequested();
                }
            });  
        }                
    
        
    }

	
}
