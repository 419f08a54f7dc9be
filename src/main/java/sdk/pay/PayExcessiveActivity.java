/*
 * Shows an invisible go-between screen while an external payment runs, then asks the payment flow
 * for the result when the user comes back. Callers go through startActivityForResult, which puts
 * the caller activity, PayFlow, KeyProvider, web view and callback flag into static fields before
 * launching. On the first onResume, dispatchPayAction marks the parameters dispatched and opens
 * the pay URL in one of three ways. On a later onResume while the window is still transparent, a
 * silent status query runs. Status 0 makes the confirmation page visible, status 2 just closes,
 * and any other value is broadcast and returned as result 99.
 */
package sdk.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import sdk.pay.callback.PayStatusListener;
import sdk.pay.channel.KeyProvider;
import sdk.pay.util.Logger;

/**
 * 中转页面
 */
public class PayExcessiveActivity extends Activity {

    private RelativeLayout rootLayout;
    private Button unfinishedButton; // 未完成按钮
    private Button confirmButton; // 已完成按钮
    /**
     * Static, so it is shared by every instance and replaced by each startActivityForResult call.
     */
    private static PayWebView webView;

    private static PayFlow payImpl;
    private static KeyProvider payParams;

    /**
     * Counter shared by all instances for view ids; it starts at 1, so the first id handed out is
     * 1.
     */
    private static final AtomicInteger idGenerator = new AtomicInteger(1);

    // 通过 startActivityForResult 获得
    private static Activity activity;
    /**
     * When false, every status query finishes the activity at once, with no broadcast and no
     * result set.
     */
    private static boolean payStatusCallBack;

    /**
     * Kept so later calls can reuse or dismiss the current dialog instead of opening another one.
     */
    protected Dialog progressDialog;

    /**
     * The statics must be set before the launch because onCreate, onResume and onDestroy read
     * them. A second call overwrites them for any instance that is still open. The caller receives
     * request code 100 and, from finishWithStatus, result code 99.
     */
    public static void startActivityForResult(Activity activity, PayFlow payImpl, KeyProvider payParams, PayWebView webView, boolean payStatusCallBack) {
        PayExcessiveActivity.activity = activity;
        PayExcessiveActivity.payStatusCallBack = payStatusCallBack;
        PayExcessiveActivity.payImpl = payImpl;
        PayExcessiveActivity.payParams = payParams;
        PayExcessiveActivity.webView = webView;
        activity.startActivityForResult(new Intent(activity, PayExcessiveActivity.class), 100);
    }

    /**
     * True while the window alpha is 0. onResume uses it to choose the silent status query, and
     * onPause uses it to skip the loading dialog.
     */
    private boolean hidden = false;

    // dp转换为px函数
    private int dipToPx(float dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * The order matters. Other local listeners are told to close first. The window goes
     * transparent before the layout is built, so the page exists but stays unseen until a status-0
     * query reveals it.
     */
    private void initPage() {
        sendCloseBroadcast();
        // 设置窗口透明
        setWindowTransparent(true);
        // 显示加载框
        showProgress("加载中...", false);
        buildLayout();
    }

    /**
     * Start and end colours are the same, so the fill is solid. Type 1 adds a 1px blue stroke and
     * any other type gets none. The corner radii are raw pixels, not dp.
     */
    private Drawable createRoundedBackground(int type, int color) {
        //背景颜色渐变 type : 0 填充按钮， 1 描边按钮,
        // color : 填充色
        int startColor = color;//渐变色开始颜色
        int endColor = color;//渐变色结束颜色
        int[] colors = new int[]{startColor, endColor};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        //设置图形,有矩形、圆形、线形之分，分别对应：
        // GradientDrawable.RECTANGLE, GradientDrawable.OVAL, GradientDrawable.LINE
        gd.setShape(GradientDrawable.RECTANGLE);
        //设置渐变类型 有线形渐变、环形渐变、和径向渐变之分，分别对应：
        // GradientDrawable.LINEAR_GRADIENT, GradientDrawable.RADIAL_GRADIENT, GradientDrawable.SWEEP_GRADIENT
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gd.setCornerRadii(new float[]{10, 10, 10, 10, 10, 10, 10, 10});//设置四个角的圆角半径
        if (type == 1) {
            //这里就分别是(描边大小、描边颜色)
            gd.setStroke(1, Color.rgb(72, 148, 232));
        }
        return gd;
    }

    /**
     * 加载assets下的资源
     */
    private Drawable loadAssetDrawable(Context context, String pathName) {
        Drawable drawable = null;
        try (InputStream inputStream = context.getResources().getAssets().open(pathName)) {
            drawable = Drawable.createFromStream(inputStream, null);
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /**
     * Delivers the status twice with the same intent: as a local broadcast through the caller
     * activity's LocalBroadcastManager, and as result 99 for the caller's onActivityResult.
     */
    private void finishWithStatus(int payStatus) {
        Logger.info("goBack payStatus " + payStatus);
        Intent intent = new Intent("intent.action.pay.callback");
        intent.putExtra("payStatus", payStatus);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        setResult(99, intent);
        finish();
    }

    /**
     * Opens a new dialog only when none is showing, so repeated calls do not stack dialogs. The
     * cancel flag decides whether back can dismiss it.
     */
    private void showProgress(String title, boolean cancel) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(PayExcessiveActivity.this, "", title, false, cancel, null);
        }
    }

    /**
     * Alpha 0 hides the whole window while it stays in front. The field records this so the
     * lifecycle methods can branch on it.
     */
    private void setWindowTransparent(boolean hidden) {
        this.hidden = hidden;
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.alpha = hidden ? 0f : 1.0f;
        getWindow().setAttributes(attributes);
    }


    /**
     * Builds the whole page from scratch and gives every view fresh ids, so it can run again on
     * rotation. Portrait stacks the two buttons at 3/4 of the display width. Landscape puts them
     * side by side at 1/3 width each. For example, on a 1920px-wide screen at density 2, each
     * button is 640px, the first starts at 320 - 40 = 280px and the second at 280 + 640 + 80 =
     * 1000px.
     */
    private void buildLayout() {
        Display display = getWindowManager().getDefaultDisplay();

        int blue = Color.rgb(72, 148, 232);
        int dark = Color.rgb(153, 153, 153);

        unfinishedButton = new Button(this);
        confirmButton = new Button(this);

        rootLayout = new RelativeLayout(getApplicationContext());
        rootLayout.setId(generateViewId());
        unfinishedButton.setId(generateViewId());
        confirmButton.setId(generateViewId());

        // 设置父元素背景
        rootLayout.setBackgroundColor(Color.WHITE);
        confirmButton.setText("已完成付款");
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setBackgroundDrawable(createRoundedBackground(0, blue));
        unfinishedButton.setText("未完成付款");
        unfinishedButton.setTextColor(blue);
        unfinishedButton.setBackgroundDrawable(createRoundedBackground(1, Color.WHITE));

        ImageView image = new ImageView(this);
        image.setId(generateViewId());
        image.setBackgroundDrawable(loadAssetDrawable(this, "image_icon_pay_excessive.png"));
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(dipToPx(100), dipToPx(100));
        rl.setMargins(0, isPortrait() ? dipToPx(115) : dipToPx(40), 0, 0);
        rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rootLayout.addView(image, rl);

        TextView text1 = new TextView(this);
        text1.setId(generateViewId());
        text1.setText("1.如果你已完成，请点击“已完成付款”。");
        text1.setTextSize(dipToPx(5));
        text1.setTextColor(dark);
        RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rl1.setMargins(0, dipToPx(30), 0, 0);
        rl1.addRule(RelativeLayout.BELOW, image.getId());
        rootLayout.addView(text1, rl1);

        TextView text2 = new TextView(this);
        text2.setId(generateViewId());
        text2.setText("2.如果你未完成，请点击“未完成付款”。");
        text2.setTextSize(dipToPx(5));
        text2.setTextColor(dark);
        RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl2.addRule(RelativeLayout.BELOW, text1.getId());
        rl2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rl2.setMargins(0, dipToPx(10), 0, 0);
        rootLayout.addView(text2, rl2);

        if (isPortrait()) {
            RelativeLayout.LayoutParams rlBtn1 = new RelativeLayout.LayoutParams(display.getWidth() * 3 / 4, dipToPx(40));
            rlBtn1.addRule(RelativeLayout.BELOW, text2.getId());
            rlBtn1.setMargins(0, dipToPx(40), 0, 0);
            rlBtn1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rootLayout.addView(confirmButton, rlBtn1);

            RelativeLayout.LayoutParams rlBtn2 = new RelativeLayout.LayoutParams(display.getWidth() * 3 / 4, dipToPx(40));
            rlBtn2.setMargins(0, dipToPx(20), 0, 0);
            rlBtn2.addRule(RelativeLayout.BELOW, confirmButton.getId());
            rlBtn2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rootLayout.addView(unfinishedButton, rlBtn2);
        } else {
            RelativeLayout.LayoutParams rlBtn1 = new RelativeLayout.LayoutParams(display.getWidth() / 3, dipToPx(40));
            rlBtn1.addRule(RelativeLayout.BELOW, text2.getId());
            rlBtn1.setMargins(display.getWidth() / 6 - dipToPx(20), dipToPx(30), 0, 0);
            rootLayout.addView(confirmButton, rlBtn1);

            RelativeLayout.LayoutParams rlBtn2 = new RelativeLayout.LayoutParams(display.getWidth() / 3, dipToPx(40));
            rlBtn2.setMargins(dipToPx(40), dipToPx(30), 0, 0);
            rlBtn2.addRule(RelativeLayout.BELOW, text2.getId());
            rlBtn2.addRule(RelativeLayout.RIGHT_OF, confirmButton.getId());
            rootLayout.addView(unfinishedButton, rlBtn2);
        }

        // Replaces any layout set by an earlier call.
        setContentView(rootLayout);

        // Both buttons run the same non-silent query. The reported payment status, not the button
        // pressed, decides the outcome.
        unfinishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryPayStatus(false);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryPayStatus(false);
            }
        });
    }

    /**
     * A flag of true marks the silent check made from onResume. With the flag false, any status
     * ends in finishWithStatus, so status 0 from a button press finishes with result 99. With the
     * flag true, status 0 reveals the page and keeps the activity open, status 2 finishes without
     * a broadcast, and other values are reported.
     */
    private void queryPayStatus(final boolean flag) {
        Logger.info("queryStatus flag = " + flag + " mPayStatusCallBack = " + payStatusCallBack);
        if (!payStatusCallBack) {
            finish();
            return;
        }
        showProgress("加载中...", true);
        payImpl.getPayStatus(new PayStatusListener() {
            @Override
            public void onResult(int payStatus) {
                Logger.info("queryStatus flag = " + flag + " payStatus = " + payStatus);
                dismissProgress();
                if (flag) {
                    if (payStatus == 0) {
                        setWindowTransparent(false);
                        return;
                    } else if (payStatus == 2) {
                        finish();
                        return;
                    }
                }
                finishWithStatus(payStatus);
            }
        });
    }

    /**
     * Disabled in onPause and enabled again in onResume, so clicks cannot start queries while the
     * activity is in the background.
     */
    private void setButtonsClickable(boolean flag) {
        confirmButton.setClickable(flag);
        unfinishedButton.setClickable(flag);
    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT; //获取屏幕方向
    }

    /**
     * When a configuration change reaches this method instead of recreating the activity, the page
     * is rebuilt for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        buildLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPage();
    }

    /**
     * Clears the dispatched flag so the next launch dispatches again, and releases the payment
     * flow.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        payParams.setDispatched(false);
        payImpl.destroy();
        dismissProgress();
    }

    /**
     * Back is consumed: instead of closing the activity, it shows the confirm dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismissProgress();
            showExitConfirm();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * If url, action or typeId is empty, it returns before marking anything dispatched, so the
     * next onResume tries again. A URL that does not start with "http" is only logged and still
     * dispatched. Action "0" uses the shared web view, "1" starts PayWebViewActivity from the
     * caller activity, and "2" opens a browser. Any other action launches nothing but is still
     * marked dispatched, and the pending value is cleared.
     */
    private void dispatchPayAction() {
        String url = payParams.getUrl();
        String action = payParams.getPayAction();
        String typeId = payParams.getTypeId();
        if (TextUtils.isEmpty(url)) {
            Logger.warn("Pay url is empty");
            return;
        }
        if (TextUtils.isEmpty(action)) {
            Logger.warn("Pay action is empty");
            return;
        }
        if (TextUtils.isEmpty(typeId)) {
            Logger.warn("Pay typeId is empty");
            return;
        }
        if (TextUtils.isEmpty(url) || !url.toLowerCase().startsWith("http")) {
            Logger.error("url = " + url + " action = " + action + " typeId = " + typeId);
        }

        payParams.setDispatched(true);

        if ("0".equals(action)) {
            webView.loadUrl(url);
        } else if ("1".equals(action)) {
            PayWebViewActivity.startActivity(activity, url);

        } else if ("2".equals(action)) {
            openBrowser();
        }
        payParams.setPending("");
    }

    /**
     * startActivity throws ActivityNotFoundException when no app can view the URL.
     */
    private void openBrowser() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri url = Uri.parse(payParams.getUrl());
        intent.setData(url);
        startActivity(intent);
    }

    /**
     * A visible page gets a loading dialog that back cannot dismiss while the user is away. A
     * hidden page does not need one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        setButtonsClickable(false);
        dismissProgress();
        if (!hidden) {
            showProgress("加载中...", false);
        }
    }

    /**
     * Not yet dispatched means start the payment. Dispatched and still hidden means the user has
     * come back from the payment, so check its status silently. Otherwise the visible page only
     * drops the loading dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setButtonsClickable(true);
        if (!payParams.isDispatched()) {
            dispatchPayAction();
        } else if (hidden) {
            queryPayStatus(true);
        } else {
            dismissProgress();
        }
    }

    /**
     * Touches outside the dialog and the back key cannot dismiss it. Both buttons run the same
     * non-silent query.
     */
    private void showExitConfirm() {
        TextView titleTv = new TextView(this);
        titleTv.setText("确认支付");
        titleTv.setTextColor(Color.BLACK);
        titleTv.setPadding(10, 25, 10, 25);
        titleTv.setGravity(Gravity.CENTER);
        titleTv.setTextSize(20);

        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setCustomTitle(titleTv)
                .setCancelable(false)
                // 是否表示任何地方，即点击AlertDialog以外侧时，对话框不消失
                .setPositiveButton("未完成付款", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        queryPayStatus(false);
                    }
                }).setNegativeButton("已完成付款", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                queryPayStatus(false);
            }
        }).show();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The compare-and-set loop retries when another thread has moved the counter. The value
     * returned is the one read before the increment.
     */
    private int generateViewId() {
        for (; ; ) {
            final int result = idGenerator.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // clamp to avoid aapt-reserved space
            if (idGenerator.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Tells other local listeners registered for "com.pay.close" to close before this page
     * appears.
     */
    private void sendCloseBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.pay.close");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
