/*
 * Shows the static PayRequest handed in by startActivity, loads the available payment types
 * through PayUtil into a grid, and on submit asks BusinessConfigClient for a pay configuration
 * before calling PayUtil.pay with the chosen type code. startActivity must run first, because
 * onCreate reads the static hostActivity and payOrder fields. Once pay begins, payStarted makes
 * pausing the screen or receiving a PayUtil message close it. A local com.pay.close broadcast also
 * closes it.
 */
package io.dcloud;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import sdk.pay.PayUtil;
import sdk.pay.callback.MessageListener;
import sdk.pay.callback.PayCallback;
import sdk.pay.channel.PayRequest;
import sdk.pay.channel.PayTypeModel;

public class PayActivity extends Activity implements MessageListener {
	/**
	 * -1 means no type is chosen yet; loadPayTypesTask then picks a default, and grid clicks
	 * overwrite it.
	 */
	private int selectedIndex = -1;
	private BusinessConfigClient payHelper;
	private PayTypeAdapter payTypeAdapter;// 支付列表
	protected Dialog progressDialog;
	private TextView nameView, priceView;
	private GridView payTypeGrid;
	private boolean payStarted;

	private static Activity hostActivity;
	private static PayRequest payOrder;
	private Toast toast;
	private Handler handler = new Handler();
	private PayUtil payUtil;
	private static String userId = "";
	/**
	 * A null or empty list returns early and leaves the progress dialog showing. The default is
	 * the first type whose code is WX, otherwise 0. For codes [ALI, WX], the loop sets 0, then 1,
	 * and breaks. For [ALI, UNION], it ends at 0. A choice already made is kept, because the loop
	 * runs only while selectedIndex is -1.
	 */
	private final Runnable loadPayTypesTask = new Runnable() {
		public void run() {
			List<PayTypeModel> list = payUtil.getPayTypeModels();
			if (list == null || list.size() == 0) {
				return;// 没有任何支付方式可用
			}

			dismissProgress();
			if (list.size() > 0) {
				payTypeAdapter.setPayTypes(list);
				payTypeAdapter.setPortrait(isPortrait());
				if (selectedIndex == -1) {
					for (PayTypeModel model : list) {
						if ("WX".equals(model.getCode())) {
							selectedIndex = list.indexOf(model);
							break;
						} else {
							selectedIndex = 0;
						}
					}
				}
				payTypeAdapter.setSelectedIndex(selectedIndex);
				payTypeGrid.setAdapter(payTypeAdapter);
			} else {
				Toast.makeText(PayActivity.this, "Did not get the payment!", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(io.dcloud.qianying.R.layout.pay_layout);

		payHelper = new BusinessConfigClient();
		toast = Toast.makeText(PayActivity.this, "", Toast.LENGTH_SHORT);
		payTypeAdapter = new PayTypeAdapter(PayActivity.this, new ArrayList<PayTypeModel>());

		// PayUtil is built with the host activity rather than this one, and with this activity as
		// the MessageListener that receives onMessage.
		payUtil = new PayUtil(hostActivity, payOrder.getAppId(), payOrder.getAppSdkKey(), payOrder.getAppAesXl(), this,
				true);
		progressDialog = ProgressDialog.show(PayActivity.this, "",
				getString(io.dcloud.qianying.R.string.init_tips), false, true, null);
		PayCallback callback = new PayCallback() {
			@Override
			public void onComplete() {
				// Posted with runOnUiThread so the adapter and grid are changed on the UI thread,
				// whichever thread calls onComplete.
				runOnUiThread(loadPayTypesTask);
			}
		};
		payUtil.getPayType(getPayOrder(), callback);
		refreshViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-inflating creates new views, so refreshViews rebinds them and their listeners before
		// the existing adapter is set on the new grid.
		setContentView(io.dcloud.qianying.R.layout.pay_layout);
		refreshViews();
		payTypeAdapter.setPortrait(isPortrait());
		payTypeGrid.setAdapter(payTypeAdapter);
	}

	private boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	private void refreshViews() {
		bindViews();
		nameView.setText(payOrder.getProduct());
		// A money of 388 shows as 388元.
		priceView.setText(String.format("%s元", payOrder.getMoney()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager instance = LocalBroadcastManager.getInstance(PayActivity.this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.pay.close");
		instance.registerReceiver(closeReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		dismissProgress();
		// After pay has begun, leaving the screen finishes it; before that, pausing only hides the
		// progress dialog.
		if (payStarted) {
			finish();
		}
	}

	/**
	 * The values travel in static fields rather than Intent extras, so each launch overwrites the
	 * previous order.
	 */
	public static void startActivity(Activity activity, PayRequest pOrder, String id) {
		Intent intent = new Intent(activity, PayActivity.class);
		hostActivity = activity;
		payOrder = pOrder;
		userId = id;

		activity.startActivity(intent);

	}

	private PayRequest getPayOrder() {
		return payOrder;
	}

	private void bindViews() {
		nameView = findViewById(io.dcloud.qianying.R.id.junpay_TextView_name);
		priceView = findViewById(io.dcloud.qianying.R.id.junpay_TextView_price);
		payTypeGrid = findViewById(io.dcloud.qianying.R.id.junpay_listview);
		payTypeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedIndex = position;
				payTypeAdapter.setSelectedIndex(selectedIndex);
			}
		});
		findViewById(io.dcloud.qianying.R.id.junpay_button_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog = ProgressDialog.show(PayActivity.this, "",
						getString(io.dcloud.qianying.R.string.pay_info), false, true, null);
				if (selectedIndex >= 0) {
					final String payTypeCode = getPayTypeCode(selectedIndex);

					// 设置支付监听
					BusinessConfigClient.PayInfoListener payInfoListener = new BusinessConfigClient.PayInfoListener() {
						@Override
						public void onSuccess(PayRequest payOrder) {
							// The order returned by the server replaces the static one, so
							// getPayOrder passes it to pay.
							PayActivity.payOrder = payOrder;
							// Set before pay() so that onPause and onMessage close the screen.
							payStarted = true;
							payUtil.pay(payTypeCode, getPayOrder());
						}

						@Override
						public void onError(String s) {
							// payStarted is unchanged on failure, so the screen stays open for
							// another attempt.
							dismissProgress();
							showToast(s);
						}
					};
					payHelper.setPayListener(payInfoListener);

					// 发送请求
					payHelper.requestPayConfig(PayActivity.this, payOrder.getMoney(), payTypeCode,
							payOrder.getOrderNumber(), payOrder.getRemark(), userId);
				} else {
					// 未选择支付方式时的提示信息
					Toast.makeText(PayActivity.this, "Payment has not yet chosen", Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(io.dcloud.qianying.R.id.junpay_button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish is posted with zero delay, so it runs after this click handler returns.
				payStarted = false;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 0);

			}
		});
	}

	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private String getPayTypeCode(int i) {
		// The list is read again from PayUtil, so the index must follow the order the grid was
		// filled in.
		return payUtil.getPayTypeModels().get(i).getCode();
	}

	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onMessage(String resultCode) {
		dismissProgress();

		if (payStarted) {
			payStarted = false;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 2500);
		}
	}

	private void showToast(final String msg) {
		// One shared Toast is reused, so new text replaces the old, and the post lets any thread
		// call this.
		runOnUiThread(new Runnable() {
			public void run() {
				toast.setText(msg);
				toast.show();
			}
		});
	}
}
