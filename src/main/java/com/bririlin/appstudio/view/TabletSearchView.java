/*
 * Implements a tablet search panel inflated from XML: a query field with a hint label, two tab
 * buttons for the current issue and past issues, and a result list. Pressing the keyboard's search
 * action or a tab button sends the validated query, the current issue identifier and the selected
 * tab to the result view. Tapping a result resolves that page's issue from the database and
 * reports both identifiers to the listener set with setOnResultItemClickListener. Child views are
 * looked up in onFinishInflate, so the layout has to contain all five ids.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.SearchActivity;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;

public class TabletSearchView extends LinearLayout {
	private EditText searchText;
	private TextView searchHintText;
	private TabletSearchResultView resultView;
	private OnResultItemClickListener resultItemClickListener;

	/**
	 * Selected tab; it starts on the current issue, which matches the highlight applied at the end
	 * of onFinishInflate.
	 */
	private boolean isInCurrentIssueTab = true;
	private String currentIssueIdentifier;
	private Button currentIssueButton;
	private Button pastIssuesButton;

	/**
	 * Highlights the tab first, then records the selection and re-runs any non-empty query
	 * restricted to the current issue.
	 */
	private transient View.OnClickListener currentIssueClickListener = new OnClickListener() {
		public void onClick(View v) {
			setFocusOnCurrentIssueButton();
			handleButtonClickListener(true);
		}
	};

	private transient View.OnClickListener pastIssuesClickListener = new OnClickListener() {
		public void onClick(View v) {
			setFocusOnPastIssuesButton();
			handleButtonClickListener(false);
		}
	};

	private TextWatcher searchCriteriaWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The hint shows only while the field is empty, so it acts as a placeholder that
			// disappears with the first typed character.
			if (s.toString().length() > 0) {
				searchHintText.setVisibility(GONE);
			} else if (s.toString().length() == 0) {
				searchHintText.setVisibility(View.VISIBLE);
			}
		}

		public void afterTextChanged(Editable s) {
		}
	}; 

	private transient AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The adapter item at the clicked position is the page identifier; its issue is
			// resolved synchronously from the database before the listener is called.
			if (resultView.getListAdapter() != null) {
				String pageId = (String) resultView.getListAdapter().getItem(position);
				resultItemClickListener.onResultItemClick(pageId, getIssueIdByPage(pageId));
			}
		}
	};

	public TabletSearchView(Context context) {
		super(context);
	}

	public TabletSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabletSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * All lookups and listener wiring happen here rather than in the constructors, because the
	 * children exist only once inflation has finished.
	 */
	protected void onFinishInflate() {
		super.onFinishInflate();

		searchText = (EditText) findViewById(R.id.search_text);
		searchHintText = (TextView) findViewById(R.id.search_hint);
		currentIssueButton = (Button) findViewById(R.id.current_issue);
		pastIssuesButton = (Button) findViewById(R.id.past_issues);
		resultView = (TabletSearchResultView) findViewById(R.id.current_issue_result);

		currentIssueButton.setOnClickListener(currentIssueClickListener);
		pastIssuesButton.setOnClickListener(pastIssuesClickListener);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the IME search action is consumed; returning false leaves other actions to
				// default handling. Unlike the tab buttons, this path does not skip an empty
				// query.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					resultView.showResult(
							SearchActivity.getValidatedSearchPhrase(searchText.getText().toString()),
							currentIssueIdentifier, isInCurrentIssueTab);
					hideKeyBroad();
					handled = true;
				}
				return handled;
			}
		});

		searchText.addTextChangedListener(searchCriteriaWatcher);
		resultView.getListView().setOnItemClickListener(itemClickListener);

		setFocusOnCurrentIssueButton();
	}

	public void hideKeyBroad() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}

	public void setCurrentIssueIdentifier(String identifier) {
		currentIssueIdentifier = identifier;
	}
	
	public void setCurrentOrientation(PageOrientation pageOrientation) {
		resultView.setCurrentOrientation(pageOrientation);
	}

	public void setFocusOnCurrentIssueButton() {
		// The selected tab gets a solid color parsed from the color resource's string form, and
		// the other tab gets the popup background drawable.
		currentIssueButton.setBackgroundColor(Color.parseColor(getContext().getString(R.color.blue)));
		pastIssuesButton.setBackgroundResource(R.drawable.tablet_popup_window_bg);
	}

	public void setFocusOnPastIssuesButton() {
		pastIssuesButton.setBackgroundColor(Color.parseColor(getContext().getString(R.color.blue)));
		currentIssueButton.setBackgroundResource(R.drawable.tablet_popup_window_bg);
	}

	public String getCurrentQuery() {
		return searchText.getText().toString();
	}

	public void setPreviousQuery(String query) {
		// setText fires the text watcher, so restoring a query also updates the hint; the cursor
		// then goes to the end, for example position 5 for a five-character query.
		searchText.setText(query);
		if (query != null) {
			searchText.setSelection(query.length());
		}
	}

	public void setOnResultItemClickListener(OnResultItemClickListener listener) {
		this.resultItemClickListener = listener;
	}

	public void handleButtonClickListener(boolean isInCurrentIssueTab) {
		this.isInCurrentIssueTab = isInCurrentIssueTab;
		String query = searchText.getText().toString();
		// Switching tabs with an empty field only stores the selection; the result list keeps
		// whatever it showed before.
		if (query.length() > 0) {
			resultView.showResult(
					SearchActivity.getValidatedSearchPhrase(searchText.getText().toString()),
					currentIssueIdentifier, this.isInCurrentIssueTab);
		}
	}

	/**
	 * Returns null when no page matches the identifier. A lazily loaded issue is refreshed from
	 * the database first; a refresh failure is only printed, and the identifier is still read.
	 */
	public String getIssueIdByPage(String pageId) {
		String issueIdentifier = null;

		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		Page page = Page.pageForIdentifier(db, pageId);
		if (page != null) {
			Issue issue = page.getIssue();
			try {
				issue.refreshIfLazy(db);
			} catch (DatabaseException e) {
				e.printStackTrace();
			}
			issueIdentifier = issue.getIdentifier();
		}
		return issueIdentifier;
	}

	public interface OnResultItemClickListener {
		void onResultItemClick(String pageId, String issueId);
	}
}
