package com.bririlin.appstudio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that lets a listener see key events before the input method
 * does, e.g. the back key that dismisses the soft keyboard.
 */
public class PreImeListeningEditText extends EditText {

	private OnKeyPreImeListener onKeyPreImeListener;

	public PreImeListeningEditText(Context context) {
		super(context);
	}

	public PreImeListeningEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PreImeListeningEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnKeyPreImeListener(OnKeyPreImeListener listener) {
		onKeyPreImeListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (onKeyPreImeListener != null && onKeyPreImeListener.onKeyPreIme(this, keyCode, event)) {
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}

	public interface OnKeyPreImeListener {
		/**
		 * @return true if the event was consumed and the input method must
		 *         not see it
		 */
		public boolean onKeyPreIme(PreImeListeningEditText view, int keyCode, KeyEvent event);
	}
}
