package com.valrivio.uiparts.edittext;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.valrivio.common.sketch.Observers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 输入框：输入的表情键（如"[微笑]"）显示为OnShowFaceListener给出的图片，文本本身不变
 */
public class LinkedEditText extends EditText
{
	public interface OnShowFaceListener
	{
		public Bitmap getFace(String emoticon);
	}

	/**
	 * Matches a bracket pair holding 1 to 8 characters with no inner bracket, for example "[微笑]".
	 */
	private static final Pattern FACE = Pattern.compile("\\[[^\\[\\]]{1,8}\\]");
	private OnShowFaceListener mListener = null;

	public LinkedEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Observers.observeTv(this, new Observers.OnTextChangedListener() {
			@Override
			public void afterTextChanged(Editable s) {
				showFaces(s);
			}
		});
	}

	public void setOnShowFaceListener(OnShowFaceListener listener)
	{
		mListener = listener;
		// Applies faces to any text already entered before the listener was set.
		showFaces(getText());
	}

	private void showFaces(Editable s)
	{
		if (mListener == null || s == null)
			return;
		// All ImageSpans are removed first, so each pass rebuilds faces from the current text.
		// Keys for which the listener returns null stay as plain text.
		for (ImageSpan span : s.getSpans(0, s.length(), ImageSpan.class))
			s.removeSpan(span);
		Matcher m = FACE.matcher(s);
		while (m.find()) {
			Bitmap face = mListener.getFace(m.group());
			if (face != null)
				s.setSpan(new ImageSpan(getContext(), face), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
