package com.cyvato.school.tcpa.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * A TextView of links that scrolls its lines upward like a news ticker. GenerateLink shows each
 * {title, url} entry as a line whose title, tapped, hands the url to the TextLinkClickListener
 * (links take the color of setLinkTextColor). The marquee starts paused; resumeMarquee starts it,
 * pauseMarquee holds it where it is, stopMarquee also puts the text back at the top. After the
 * last line has left the top, the text comes in again from the bottom.
 * CustomLinkTextView, which makes the addresses in a text into links, is this view with its
 * marquee left paused, and shares the listener type.
 */
public class CustomLinkVerticalMarqueeTextView extends TextView {

	public interface TextLinkClickListener {
		void onTextLinkClick(View textView, String url);
	}

	/**
	 * Milliseconds between two one-pixel steps of the marquee.
	 */
	private static final int STEP_DELAY = 50;

	private TextLinkClickListener listener;

	private boolean paused = true;

	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			if (getLayout() != null) {
				int y = getScrollY() + 1;
				if (y > getLayout().getHeight()) {
					y = -getHeight();
				}
				scrollTo(0, y);
			}
			postDelayed(this, STEP_DELAY);
		}
	};

	public CustomLinkVerticalMarqueeTextView(Context context) {
		super(context);
	}

	public CustomLinkVerticalMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomLinkVerticalMarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextLinkClickListener(TextLinkClickListener listener) {
		this.listener = listener;
	}

	public void GenerateLink(List<HashMap<String, String>> entries) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		for (HashMap<String, String> entry : entries) {
			if (text.length() > 0) {
				text.append("\n");
			}
			int start = text.length();
			text.append(entry.get("title"));
			text.setSpan(linkTo(entry.get("url")), start, text.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		showLinks(text);
	}

	/**
	 * A span that reports a tap on it, with url, to the listener.
	 */
	protected ClickableSpan linkTo(final String url) {
		return new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				if (listener != null) {
					listener.onTextLinkClick(widget, url);
				}
			}
		};
	}

	protected void showLinks(CharSequence text) {
		setText(text);
		setMovementMethod(LinkMovementMethod.getInstance());
		scrollTo(0, 0);
	}

	public boolean isPaused() {
		return paused;
	}

	public void pauseMarquee() {
		paused = true;
		removeCallbacks(step);
	}

	public void resumeMarquee() {
		paused = false;
		removeCallbacks(step);
		postDelayed(step, STEP_DELAY);
	}

	public void stopMarquee() {
		pauseMarquee();
		scrollTo(0, 0);
	}
}
