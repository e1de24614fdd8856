/*
 * Shows a question's images full screen in a swipeable banner, opening at the index the detail
 * screen passed; tapping any image closes the screen.
 */
package com.ixvabex.imoce.question;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.valrivio.common.utils.AsyncImageLoader;
import com.valrivio.uiparts.imageview.NetImageBanner;
import com.ixvabex.imoce.R;

import org.json.JSONArray;
import org.json.JSONException;

public class QuestionImageActivity extends Activity {
	private AsyncImageLoader mLoader = new AsyncImageLoader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_image);
		// Both extras are required; a missing bundle or image JSON that cannot be parsed ends the
		// screen at once.
		try {
			int index = getIntent().getExtras().getInt("index");
			JSONArray images = new JSONArray(getIntent().getExtras()
					.getString("images"));
			initBanner(images, index);
		} catch (Exception e) {
			e.printStackTrace();
			finish();// 参数有错误，直接返回
		}
	}

	private void initBanner(JSONArray images, int index)
			throws JSONException {
		NetImageBanner banner = (NetImageBanner) findViewById(R.id.banner);
		banner.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
		for (int i = 0; i < images.length(); i++) {
			banner.addItem(images.getString(i), true, mLoader, "");
		}
		banner.setOnItemClickListener(new NetImageBanner.OnItemClickListener() {
			@Override
			public void onClick(NetImageBanner banner, int position, Object tag) {
				QuestionImageActivity.this.finish();
			}
		});
		// All items are added before the layout update, and the banner then opens at the tapped
		// index.
		banner.updateLayout();
		banner.showImageAt(index);
	}
}
