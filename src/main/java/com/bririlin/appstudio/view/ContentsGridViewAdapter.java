/*
 * Fills a grid of contents entries, each showing the thumbnail of its first page with section and
 * article titles. Cells are recycled through a ViewHolder, and each bind reads and decodes the
 * thumbnail file on the calling thread. Entries with several pages get a fan background picked by
 * page orientation, while single-page entries get a transparent one.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.ContentsInfo;
import com.bririlin.appstudio.db.Page;

import java.util.List;

public class ContentsGridViewAdapter extends ArrayAdapter<ContentsInfo>{
	private Context context;
	private PageOrientation orientation;
	private List<ContentsInfo> contentsInfoList;
	
	public ContentsGridViewAdapter(Context context, int textViewResourceId, List<ContentsInfo> objects, PageOrientation orientation) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.orientation = orientation;
		this.contentsInfoList = objects;
	}
	
	private class ViewHolder {
		RelativeLayout imageViewContainer;
		ImageView contentImageView;
        TextView sectionTitle;
        TextView articleTitle;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// No parent is passed, so the root layout params from the layout file are dropped.
			convertView = inflater.inflate(R.layout.content_item_grid_view, null);
			holder.imageViewContainer = (RelativeLayout)convertView.findViewById(R.id.image_container);
			holder.contentImageView = (ImageView) convertView.findViewById(R.id.content_item_grid_image);
			holder.sectionTitle = (TextView) convertView.findViewById(R.id.content_item_grid_section);
			holder.articleTitle = (TextView) convertView.findViewById(R.id.content_item_grid_title);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		ContentsInfo item = contentsInfoList.get(position);
		
		// The portrait fan is used for every orientation except LANDSCAPE.
		int fanBackgroundImage = R.drawable.articlefan_portrait;
		if (orientation == PageOrientation.LANDSCAPE) {
			fanBackgroundImage = R.drawable.articlefan_landscape;
		}
		
		Bitmap bm = null;
		// Any failure leaves bm null, and setting null clears the image so a recycled cell does
		// not keep the previous entry's picture.
		try {
			bm = this.getImageView(db, item);
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.contentImageView.setImageBitmap(bm);
		if(item.hasMultiplePages()){
			holder.imageViewContainer.setBackgroundResource(fanBackgroundImage);
		}else{
			// Reset explicitly because a recycled cell may still carry a fan background.
			holder.imageViewContainer.setBackgroundColor(Color.TRANSPARENT);
		}
		
		holder.sectionTitle.setText(item.getSectionTitle());
		holder.articleTitle.setText(item.getArticleTitle());
		return convertView;
	}
	
	private Bitmap getImageView(SQLiteDatabase db, ContentsInfo item) throws Exception {
		Page firstPage = item.getFirstPage();
		firstPage.refreshIfLazy(db);
		String thumbPath = firstPage.getThumbnailPath(
				AppStudioCore.getAppContext(), db);
		// decodeFile returns null when the file is missing or cannot be decoded.
		Bitmap bm = BitmapFactory.decodeFile(thumbPath);
		return bm;
	}
}
