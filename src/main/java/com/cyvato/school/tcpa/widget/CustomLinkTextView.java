package com.cyvato.school.tcpa.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Patterns;

import java.util.regex.Matcher;

/**
 * A TextView whose text has each web address in it made into a link; tapping one hands the
 * address to the TextLinkClickListener. It is a CustomLinkVerticalMarqueeTextView whose marquee
 * is never started, so CustomLinkTextView.TextLinkClickListener is that class's listener type.
 */
public class CustomLinkTextView extends CustomLinkVerticalMarqueeTextView {

	public CustomLinkTextView(Context context) {
		super(context);
	}

	public CustomLinkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomLinkTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void GenerateLink(String text) {
		SpannableString s = new SpannableString(text == null ? "" : text);
		Matcher m = Patterns.WEB_URL.matcher(s);
		while (m.find()) {
			s.setSpan(linkTo(m.group()), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		showLinks(s);
	}
}
