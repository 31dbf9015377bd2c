/*
 * Shows search hits as rows of a page title and a two-line text excerpt. The adapter's items are
 * page ids, and for each row SearchResultManager provides the title and then the first line of
 * content.
 */
package com.bririlin.appstudio.smartphone.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.SearchResultManager;

import java.util.List;

public class SearchResultAdapter extends ArrayAdapter<String> {
	private String query;
	private List<String> pageIdList;
	private SearchResultManager searchResultManager = new SearchResultManager();

	public SearchResultAdapter(Context context, int textViewResourceId,
			List<String> objects, String query) {
		super(context, textViewResourceId, objects);
		pageIdList = objects;
		this.query = query;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		if (convertView == null) {
			viewHolder = new ViewHolder();

			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.search_result_row, parent,
					false);

			viewHolder.titleTextView = (TextView) convertView
					.findViewById(R.id.search_result_title);
			// The layout's content view must be an EllipsizingTextView, otherwise this cast fails.
			viewHolder.contentTextView = (EllipsizingTextView) convertView
					.findViewById(R.id.search_result_content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		String pageId = pageIdList.get(position);
		// The title is looked up first because getFirstLine also takes it.
		String title = searchResultManager.getContentTitle(pageId);
		viewHolder.titleTextView.setText(title);

		// Set on every bind so each row shows at most two lines of excerpt.
		viewHolder.contentTextView.setMaxLines(2);
		viewHolder.contentTextView.setText(searchResultManager.getFirstLine(
				pageId, title, getContext()));

		return convertView;
	}

	private class ViewHolder {
		TextView titleTextView;
		EllipsizingTextView contentTextView;
	}

}
