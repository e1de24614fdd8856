/*
 * Shows text in a TextView with face keys replaced by bitmaps from the application.
 * setFormattedText scans the text with FACE and asks Application.getFace for each match. Where a
 * bitmap comes back, it lays an ImageSpan over that key's characters. Keys with no bitmap, and all
 * text when the application object is not an Application, stay plain characters.
 */
package com.valrivio.uiparts.textview;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valrivio.common.application.Application;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把文本中的表情键（如"[微笑]"）显示为Application中的表情图片
 */
public class LinkedTextView extends TextView
{
	/**
	 * Matches one bracket pair holding 1 to 8 characters that are not brackets themselves, so
	 * "[微笑]" matches but "[[a]" only yields "[a]" and a nine-character key does not match at all.
	 */
	private static final Pattern FACE = Pattern.compile("\\[[^\\[\\]]{1,8}\\]");

	public LinkedTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setFormattedText(String text)
	{
		// Null is shown as an empty text rather than passed to SpannableString.
		if (text == null)
			text = "";
		SpannableString spannable = new SpannableString(text);
		// Without the app's Application class, for instance in a plain context, the spannable is
		// set with no images.
		if (getContext().getApplicationContext() instanceof Application) {
			Application app = (Application) getContext().getApplicationContext();
			Matcher m = FACE.matcher(text);
			while (m.find()) {
				Bitmap face = app.getFace(m.group());
				// Each match is looked up separately, so repeated keys each get their own span.
				if (face != null)
					spannable.setSpan(new ImageSpan(getContext(), face), m.start(), m.end(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		setText(spannable);
	}
}
