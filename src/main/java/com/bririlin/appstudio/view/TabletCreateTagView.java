/*
 * Inline editor for creating a user tag scoped to a property string, made of a title, a text field
 * and an add button. After inflation it wires the back key to clear the field and sets up the add
 * button. Pressing add rejects blank input, saves the tag and hides the keyboard. Callers must set
 * the property and a TagCreatedListener before any save, because saving passes the property to the
 * database and reports each new tag to that listener.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserTag;

public class TabletCreateTagView extends RelativeLayout {
	private PreImeListeningEditText tagEditText;
	private ImageView addImageView;
	private TagCreatedListener tagCreatedListener;
	/**
	 * Scope passed to the tag lookups, such as "bookmark"; it stays null until setTagProperty is
	 * called.
	 */
	private String mProperty;
	private TextView titleText;
	public static final String TAG = "TabletCreateTagView";

	public TabletCreateTagView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TabletCreateTagView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabletCreateTagView(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		tagEditText = (PreImeListeningEditText) findViewById(R.id.add_tag);
		addImageView = (ImageView) findViewById(R.id.create_tag);
		titleText = (TextView) findViewById(R.id.create_tag_title);

		// Clear the typed tag when the back key dismisses the keyboard.
		tagEditText.setOnKeyPreImeListener(new PreImeListeningEditText.OnKeyPreImeListener() {
			@Override
			public boolean onKeyPreIme(final PreImeListeningEditText view, final int keyCode, final KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					view.setText("");
				}
				// Returning false lets the back key carry on, so the keyboard still closes after
				// the text is cleared.
				return false;
			}
		});
		setActionOnAddImageView();
	}

	public void setTitleText(final String value) {
		titleText.setText(value);
	}

	public void setTagCreatedListener(final TagCreatedListener listener) {
		tagCreatedListener = listener;
	}

	public void setActionOnAddImageView() {
		addImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank or whitespace-only input only shows a toast.
				if (TabletCreateTagView.this.tagEditText.getText().toString().trim().length() == 0) {
					Toast.makeText(getContext(), R.string.tag_empty_toast, Toast.LENGTH_SHORT).show();
				} else {
					saveNewTag();
					hideKeyBoard();
				}
			}
		});
	}

	public void saveNewTag() {
		SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
		String tagText = tagEditText.getText().toString();
		// The duplicate check uses both the text and the property; on a duplicate the text is kept
		// so the user can edit it.
		if (UserTag.isTagExists(db, tagText, mProperty)) {
			Toast.makeText(getContext(), R.string.tag_exist_toast, Toast.LENGTH_SHORT).show();
		} else {
			UserTag userTag = UserTag.getOrCreateTag(db, tagText, mProperty);
			// The listener must already be set, because it is called without a null check.
			tagCreatedListener.notifyTagCreated(userTag);
			// The field is cleared only after a successful save.
			tagEditText.setText("");
		}
	}

	/**
	 * Saves any text still left in the field, for callers that finish without the add button; an
	 * empty field does nothing.
	 */
	public void ensureSavedTag() {
		Editable editable = tagEditText.getText();
		if (tagEditText != null) {
			String tagText = editable.toString();
			if (tagText.length() > 0) {
				saveNewTag();
			}
		}
	}
	
	public void setTagProperty(String property) {
		mProperty = property;
	}
	
	public void hideKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view's window token in this window serves; the title's is used.
		imm.hideSoftInputFromWindow(titleText.getWindowToken(), 0);
	}

	public interface TagCreatedListener {
		void notifyTagCreated(UserTag tag);
	}

}
