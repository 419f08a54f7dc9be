/*
 * Handles a payment whose URL holds an encoded, encrypted JSON payload. handlePay decrypts it,
 * reads url and type from the nested paramList JSON, and takes one of three paths. Type "3"
 * renders a QR code, saves it under qrcode for the media scanner and opens the com.tencent.mm
 * launcher screen. Type "4" renders a QR image and sends it to that package's share activity, and
 * any other type sends the decoded URL as text. Each path that reaches startIntent notifies the
 * callback inherited from UrlTask once, whether or not the activity starts.
 */
package sdk.pay.channel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.pay.util.Crypto;
import sdk.pay.util.DateUtils;
import sdk.pay.util.DialogUtil;
import sdk.pay.util.ErrorReporter;
import sdk.pay.util.Logger;
import sdk.pay.util.PermissionUtil;
import sdk.pay.util.QrCodeUtils;
import sdk.pay.util.StreamUtils;
import sdk.pay.url.UrlTask;

/**
 * 微信支付的处理类：按类型保存二维码并打开微信、分享二维码图片或分享链接
 */
public class PayInvoker extends UrlTask {

    /**
     * Logged and reported when showQrCode gets a null bitmap from QrCodeUtils.
     */
    private final String errorMessage;
    /**
     * Appended to DateUtils.getDate() to name share images; because it differs from scanSuffix, a
     * share image and a scan image never get the same file name.
     */
    private final String shareSuffix;
    private final String scanSuffix;

    /**
     * The url handed to the superclass is the encoded payload that handlePay later reads back
     * through getUrl.
     */
    public PayInvoker(String url, Context context) {
        super(url, context);
        errorMessage = "create qrcode failed!";
        shareSuffix = "_share.jpg";
        scanSuffix = "_scan.jpg";
    }

    /**
     * Every intent goes through here. The finally block calls notifyCallback after a successful
     * start and after any exception, so the caller is released even when the activity is missing;
     * on failure the user also sees a dialog and the error is reported.
     */
    private void startIntent(Intent intent) {
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.error("startWeixin reason = " + e.getMessage());
            e.printStackTrace();
            DialogUtil.show(context, "WeiXin can't be found!");
            ErrorReporter.getInstance().report("startWeixin Exception e = " + e.getMessage());
        } finally {
            notifyCallback();
        }
    }

    /**
     * Writes to the qrcode directory on external storage. A failed write returns null.
     */
    private File saveShareImage(Bitmap bitmap) {
        // Same directory as saveScanImage; the permission check and directory creation run before
        // the stream is opened.
        File dir = new File(Environment.getExternalStorageDirectory(), "qrcode");
        PermissionUtil.checkPermission(context, dir);
        PermissionUtil.makeDirs(dir);
        // The name is the date string plus _share.jpg, so two shares that get the same date string
        // write to the same file.
        String path = DateUtils.getDate() + shareSuffix;
        File mFile = new File(dir, path);
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(mFile);
            // Quality 100 here, while the scan copy is written at 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.error("saveAndGetFile FileNotFoundException = " + e.getMessage());
            ErrorReporter.getInstance().report("saveAndGetFile FileNotFoundException = " + e.getMessage());
            // Null tells shareBitmap to skip sharing; the file object created above is not
            // deleted.
            mFile = null;
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error("saveAndGetFile IOException = " + e.getMessage());
            ErrorReporter.getInstance().report("saveAndGetFile IOException = " + e.getMessage());
            mFile = null;
        } finally {
            // StreamUtils.close receives null when the FileOutputStream constructor threw.
            StreamUtils.close(fOut);
        }
        return mFile;
    }

    /**
     * Turns URL-safe text back into standard Base64, decodes it and decrypts it with Crypto. Empty
     * or null input gives null, which handlePay treats as no payload; a failed decrypt gives an
     * empty string instead, which then fails JSON parsing in handlePay.
     */
    private String decryptResult(String result) {

        if (!TextUtils.isEmpty(result)) {
            // Maps the alphabet back: '-' to '+', '_' to '/', '~' to '='. For example "ab-c_d~~"
            // becomes "ab+c/d==" before Base64.decode.
            String base64 = result.replace("-", "+").replace("_", "/").replace("~", "=");
            byte[] bytes = Crypto.decrypt(Base64.decode(base64, Base64.DEFAULT), "", "");
            if (bytes == null) Logger.debug("getPayTypes decryptResult exception");
            if (bytes == null) bytes = new byte[]{};
            // Uses the platform default charset.
            result = new String(bytes);
        } else {
            result = null;
        }
        Logger.debug(result);
        return result;
    }

    /**
     * Sends the URL as plain text through an explicit ACTION_SEND to the com.tencent.mm share
     * activity.
     */
    private void shareUrl(String url) {
        Logger.debug("sendUrlToFriend url = " + url);
        // The one-argument URLDecoder.decode uses the platform default charset; for example
        // "a%20b" becomes "a b".
        final String finalUrl = URLDecoder.decode(url);
        Intent intent = new Intent();
        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/*");
        intent.putExtra(Intent.EXTRA_TEXT, finalUrl);
        startIntent(intent);
        Logger.info("sendUrlToFriend end");
    }

    /**
     * Scans this app's own declared providers for the support-library FileProvider class and
     * returns its authority. If several match the last one wins; null means none matched or the
     * package lookup failed.
     */
    private String getFileProviderAuthority() {
        try {
            String auth = null;
            PackageManager pm = context.getPackageManager();
            ProviderInfo[] pro = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo item : pro) {
                if (item.name.equals("android.support.v4.content.FileProvider")) {
                    auth = item.authority;
                    Logger.debug("getFileProvider auth = " + auth);
                }
            }
            return auth;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.error("getPayTypes onResponse PackageManager.NameNotFoundException = " + e.getMessage());
            ErrorReporter.getInstance().report("getPayTypes onResponse PackageManager.NameNotFoundException = " + e.getMessage());
            return null;
        }
    }

    /**
     * Renders the URL as a 200x200 QR bitmap, saves it with saveShareImage and shares the file as
     * an image stream. If either step yields null it only logs, and no intent is started, so the
     * callback is not notified.
     */
    private void shareBitmap(String url) {
        Logger.debug("sendBitmapToFriend url = " + url);
        Bitmap mapBitmap = QrCodeUtils.createQrCode(url, 200, 200);
        if (mapBitmap != null) {
            File file = saveShareImage(mapBitmap);
            if (file != null) {
                Intent intent = new Intent();
                ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                intent.setComponent(comp);
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/*");
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(context, getFileProviderAuthority(), file);
                } else {
                    uri = Uri.fromFile(file);
                }
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startIntent(intent);
            } else {
                Logger.debug("sendBitmapToFriend file not exsit");
            }
        } else {
            Logger.debug("sendBitmapToFriend bitmap not exsit");
        }
    }

    /**
     * openLauncher runs even when saving failed, because saveScanImage only logs and reports its
     * errors.
     */
    private void showQrCode(String url) {
        Bitmap bitmap = QrCodeUtils.createQrCode(url, 200, 200);
        if (bitmap != null) {
            saveScanImage(bitmap);
            openLauncher();
        } else {
            Logger.debug(errorMessage);
            ErrorReporter.getInstance().report(errorMessage);
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 under qrcode, named by the date plus _scan.jpg.
     * The scan request is made only after a successful write and flush, and it rebuilds the same
     * path from the directory and name.
     */
    public void saveScanImage(Bitmap bitmap) {
        File dir = new File(Environment.getExternalStorageDirectory(), "qrcode");
        PermissionUtil.checkPermission(context, dir);
        PermissionUtil.makeDirs(dir);
        //图片名称
        String format = DateUtils.getDate();
        Logger.debug("date = " + format);
        String name = format + scanSuffix;
        File mFile = new File(dir, name);
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(mFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.flush();
            //通知媒体库扫描该图片
            MediaScannerConnection.scanFile(context, new String[]{Environment.getExternalStorageDirectory() + File.separator + "qrcode" + File.separator + name}, null, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.error("saveImageToGallery FileNotFoundException = " + e.getMessage());
            ErrorReporter.getInstance().report("saveImageToGallery FileNotFoundException = " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error("saveImageToGallery IOException = " + e.getMessage());
            ErrorReporter.getInstance().report("saveImageToGallery IOException = " + e.getMessage());
        } finally {
            StreamUtils.close(fOut);
        }
    }

    /**
     * Stores the callback for startIntent, then decodes the payload from getUrl(). The payload
     * must be JSON whose paramList value is itself JSON text; for example
     * {"paramList":"{\"url\":\"u\",\"type\":\"4\"}"} leads to shareBitmap("u"). A null payload, a
     * JSON error or an empty url or type ends here before any intent, so notifyCallback is not
     * reached on those paths.
     */
    @Override
    public void handlePay(Callback callback) {
        this.callback = callback;
        String url;
        String type;
        String result = decryptResult(getUrl());
        if (result != null) {
            try {
                JSONObject object1 = new JSONObject(result);
                String params = object1.getString("paramList");
                JSONObject json = new JSONObject(params);
                url = json.getString("url");
                type = json.getString("type");
                Logger.info("type = " + type + " url = " + url);
                if (TextUtils.isEmpty(type) || TextUtils.isEmpty(url)) {
                    Logger.debug("pay type or url is null");
                    return;
                }
                // Only the exact strings "3" and "4" pick the QR paths; every other non-empty type
                // falls through to shareUrl.
                if ("3".equals(type)) {
                    showQrCode(url);
                } else if ("4".equals(type)) {
                    shareBitmap(url);
                } else {
                    shareUrl(url);
                }
            } catch (JSONException e) {
                Logger.error("pay json exception reason " + e.getMessage());
                e.printStackTrace();
                ErrorReporter.getInstance().report("pay json exception reason " + e.getMessage());
            }
        } else {
            Logger.debug("pay result is null");
        }
    }

    //打开微信主界面（扫一扫入口）
    public void openLauncher() {
        // Explicit ACTION_MAIN launch of the package's LauncherUI with the launcher category and a
        // boolean extra; FLAG_ACTIVITY_NEW_TASK lets the start work from a non-activity context.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        ComponentName componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        intent.setComponent(componentName);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent(intent);
    }
}
