/*
 * Adapter with exactly one row that shows a fixed header text and cannot be selected, usable where
 * a list needs a single heading.
 */
package com.bririlin.appstudio.smartphone.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;

public class SectionHeaderAdapter extends BaseAdapter{

    private String headerText;
    public SectionHeaderAdapter(String headerText) {
        this.headerText = headerText;
    }

    @Override
    public View getView(int position, View recycleView, ViewGroup parentGroup) {
        // Inflates only when there is no recycled view; the text is set on every call.
        if(recycleView == null){
            Context context = parentGroup.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            recycleView = inflater.inflate(R.layout.past_issue_header, parentGroup, false);
        }
        TextView textView = (TextView)recycleView.findViewById(R.id.section_header_text);
        textView.setText(headerText);
        return recycleView;
    }

    @Override
    public int getCount() {
        // Always one row, whatever the position.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabling the row keeps the header from being selected or clicked.
        return false;
    }
}
