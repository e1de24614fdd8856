/*
 * Collects a car's model, first registration month, area and mileage, then asks the server for a
 * price range and reveals it in a panel that starts hidden. Each choice lands in a field that
 * stays 0 or null until set, and doSubmit checks all of them before calling Api.evaluate. The
 * model comes back through onActivityResult, the date from a bottom dialog, and the area from a
 * CityChoiceDialog that is built once and reused.
 */
package com.ixvabex.imoce.user.evaluate;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.DateUtil;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.layout.DateTimePicker;
import com.valrivio.uiparts.views.ToastEx;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.user.R;
import com.ixvabex.imoce.utils.Utils;

import java.util.Calendar;

import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.x;

public class EvaluateActivity extends BaseActivity {
	private static final int RequestCode_Model = 100;

	/**
	 * Zero or null means not chosen yet; doSubmit relies on this for mModelId, mAreaCode and
	 * mDate.
	 */
	private Calendar mDate = null;
	private int mBrandId = 0;
	private int mSeriesId = 0;
	private int mModelId = 0;
	private int mAreaCode = 0;

	private Dialog mAreaChoiceDialog = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evaluate_home);

		x.view().inject(this);
		setTitle("二手车评估", true);
		Utils.setupStatusBar(this);
		Sketch.set_visible(this, R.id.price_panel, false);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed result with data is taken; cancelling leaves earlier choices as they
		// were.
		if (requestCode == RequestCode_Model && resultCode == RESULT_OK && data != null) {
			mModelId = data.getIntExtra("modelId", 0);
			mSeriesId = data.getIntExtra("seriesId", 0);
			mBrandId = data.getIntExtra("brandId", 0);

			// The label is the brand and model names joined by a space.
			String model = data.getStringExtra("brandName") + " " + data.getStringExtra("modelName");
			Sketch.set_tli(this, R.id.model, model);
		}
	}

	@Event(R.id.model)
	private void doModel(View v) {
		Intent intent = new Intent(this, BrandChoiceActivity.class);
		startActivityForResult(intent, RequestCode_Model);
	}

	@Event(R.id.date)
	private void doDate(View v) {
		Utils.createBottomDialog(this, R.layout.dialog_evaluate_date, new Utils.OnSettingDialogListener() {
			@Override
			public void onSettingDialog(View contentView) {
				DateTimePicker picker = (DateTimePicker) contentView.findViewById(R.id.date);
				// mDate stays unset until a date is confirmed with ok.
				Calendar date = mDate;
				// With no earlier choice the picker opens one year before today.
				if (date == null) {
					date = Calendar.getInstance();
					date.add(Calendar.YEAR, -1);
				}
				picker.setDate(date);
			}
		}, new int[] { R.id.ok, R.id.cancel }, new Utils.OnDialogItemClickedListener() {
			@Override
			public void onClick(Dialog dialog, View contentView, View clickedView) {
				if (clickedView.getId() == R.id.ok) {
					DateTimePicker picker = (DateTimePicker) contentView.findViewById(R.id.date);
					// A date after now is refused with a toast and the dialog stays open, since
					// the return skips dismiss.
					if (picker.getTime() > Calendar.getInstance().getTimeInMillis()) {
						ToastEx.makeText(EvaluateActivity.this, "车还未上牌，你就打算卖了？", Toast.LENGTH_SHORT).show();
						return;
					}
					mDate = picker.getDate();
					Sketch.set_tli(EvaluateActivity.this, R.id.date, DateUtil.formatDate(mDate.getTime(), "yyyy-MM"));
				}
				dialog.dismiss();
			}
		}).show();
	}

	@Event(R.id.area)
	private void doArea(View v) {
		// The dialog is kept, so reopening it shows the columns from the last pick.
		if (mAreaChoiceDialog == null) {
			mAreaChoiceDialog = new CityChoiceDialog(this).setListener(new CityChoiceDialog.OnAreaChoicedListener() {
				@Override
				public void onChoiced(int code, String name) {
					mAreaCode = code;
					Sketch.set_tli(EvaluateActivity.this, R.id.area, name);
				}
			});
		}
		mAreaChoiceDialog.show();
	}

	@Event(R.id.submit)
	private void doSubmit(View v) {
		if (mModelId == 0) {
			ToastEx.makeText(this, "请选择车型！", Toast.LENGTH_SHORT).show();
			return;
		}
		if (mAreaCode == 0) {
			ToastEx.makeText(this, "请选择车辆属地！", Toast.LENGTH_SHORT).show();
			return;
		}
		if (mDate == null) {
			ToastEx.makeText(this, "请选择上牌时间！", Toast.LENGTH_SHORT).show();
			return;
		}

		float mileage = Sketch.get_tvf(EvaluateActivity.this, R.id.mileage, 0);
		// Mileage under 0.01 counts as not entered.
		if (mileage < 0.01F) {
			ToastEx.makeText(this, "请输入行驶里程！", Toast.LENGTH_SHORT).show();
			return;
		}

		final Dialog waiting = Utility.showWait(this);
		// Calendar.MONTH is zero-based, so January is sent as 0.
		Api.evaluate(mBrandId, mSeriesId, mModelId, mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mAreaCode,
				mileage, this, new Api.OnResultListener() {
					@Override
					public void onResult(Object result) {
						try {
							final JSONObject jsonObject = (JSONObject) result;
							JSONObject price = jsonObject.getJSONObject("price");
							double min = price.getDouble("min");
							double max = price.getDouble("max");

							// For example, min 3.5 and max 4.25 show as 3.50 - 4.25 万元.
							Sketch.set_tv(EvaluateActivity.this, R.id.price,
									String.format("%.2f - %.2f 万元", min, max));
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						final View view = findViewById(R.id.price_panel);
						// Scales height from 0 to full with the pivot at the top edge, so the
						// panel unrolls downwards over 500 ms and keeps its end state.
						ScaleAnimation animation = new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 1.0f,
								Animation.RELATIVE_TO_SELF, 0);
						animation.setDuration(500);
						animation.setFillAfter(true);
						animation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								// The panel is hidden in onCreate and only becomes visible once
								// the animation begins.
								view.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
							}
						});
						view.setAnimation(animation);
						animation.start();

						waiting.dismiss();
					}

					@Override
					public void onError(String message) {
						// The server message is shown as is and the panel stays hidden.
						ToastEx.makeText(EvaluateActivity.this, message, Toast.LENGTH_SHORT).show();
						waiting.dismiss();
					}
				});
	}
}
