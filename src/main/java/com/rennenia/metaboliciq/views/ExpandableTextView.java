package com.rennenia.metaboliciq.views;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.rennenia.metaboliciq.ResultActivity;

/**
 * TextView that shows its text trimmed until clicked. Each click toggles between the trimmed and
 * the whole text and tells ResultActivity, so the matching expand button follows.
 */
public class ExpandableTextView extends TextView {
	private static final int TRIM_LENGTH = 120;
	private static final String ELLIPSIS = "...";

	private CharSequence originalText;
	private BufferType bufferType;
	private boolean trim = true;
	private ResultActivity activity;

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trim = !trim;
				showText();
				if (activity != null) {
					activity.setExpandButtonState(ExpandableTextView.this, trim);
				}
			}
		});
	}

	public void setActivity(ResultActivity activity) {
		this.activity = activity;
	}

	public boolean isTrim() {
		return trim;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		originalText = text;
		bufferType = type;
		showText();
	}

	private void showText() {
		CharSequence text = originalText;
		// trim is still false while TextView's own constructor sets the first text.
		if (trim && text != null && text.length() > TRIM_LENGTH) {
			text = new SpannableStringBuilder(text, 0, TRIM_LENGTH).append(ELLIPSIS);
		}
		super.setText(text, bufferType);
	}
}
