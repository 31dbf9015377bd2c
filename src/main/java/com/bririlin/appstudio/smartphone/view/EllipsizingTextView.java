package com.bririlin.appstudio.smartphone.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that shows no more than its maximum number of lines and ends
 * the last one with an ellipsis when the text is longer.
 */
public class EllipsizingTextView extends TextView {

	/** The text as it was set, before it was cut */
	private CharSequence fullText = "";
	/** The text shown no longer matches the full text and the width */
	private boolean stale;
	private boolean cutting;

	public EllipsizingTextView(Context context) {
		super(context);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (!cutting) {
			fullText = text == null ? "" : text;
			stale = true;
		}
		super.setText(text, type);
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		stale = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		stale = true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (stale) {
			cutText();
		}
	}

	/**
	 * Shows the full text cut after the maximum number of lines, the last one
	 * ellipsized to the width.
	 */
	private void cutText() {
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int maxLines = getMaxLines();
		if (width <= 0) {
			return;
		}
		stale = false;
		CharSequence shown = fullText;
		if (maxLines > 0 && maxLines != Integer.MAX_VALUE) {
			Layout layout = new StaticLayout(fullText, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
					getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
			if (layout.getLineCount() > maxLines) {
				int lastLineStart = layout.getLineStart(maxLines - 1);
				String rest = fullText.subSequence(lastLineStart, fullText.length()).toString().replace('\n', ' ');
				shown = TextUtils.concat(fullText.subSequence(0, lastLineStart),
						TextUtils.ellipsize(rest, getPaint(), width, TextUtils.TruncateAt.END));
			}
		}
		if (!TextUtils.equals(shown, getText())) {
			cutting = true;
			try {
				setText(shown);
			} finally {
				cutting = false;
			}
		}
	}
}
