/*
 * Stateless helpers that parse colours, build the user agent, delete a saved file, copy text to
 * the clipboard, sum coupon counts and open the in-app or external browser, dialer, mail app and
 * store. The only shared state is the weak reference that pairs brightnessIncrease with
 * backToUserSetBrightness. The first records which activity was brightened. The second restores
 * that activity's window and clears the record. External launches other than the first store
 * attempt go through the private startActivity, which logs and returns when no app can handle the
 * intent.
 */
package com.lv.imanara.core.base.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.WindowManager;

import com.lv.imanara.core.maapi.result.entity.Shop;
import com.lv.imanara.core.module.data.InternalWebBrowserSetting;
import com.mv.tokai.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * アプリ共通の処理 (色, ユーザーエージェント, 保存ファイル, 他アプリ・ブラウザの起動, 画面の明るさ など).
 */
public final class CoreUtil {

    /** 明るさを上げた画面 (backToUserSetBrightness で戻す). */
    private static WeakReference<Activity> sBrightenedActivity;

    private CoreUtil() {
    }

    /** 色コード ("#RRGGBB" / "#AARRGGBB", "#" は省略可) を色の値にする. */
    public static int createColorCode(String colorCode) {
        // A missing "#" is added first, so "FF0000" and "#FF0000" both parse to opaque red. Any
        // other text makes parseColor throw IllegalArgumentException, and a null colorCode fails
        // on startsWith.
        return Color.parseColor(colorCode.startsWith("#") ? colorCode : "#" + colorCode);
    }

    /** 通信に使うユーザーエージェント: 端末の http.agent に "アプリ識別名/バージョン" を続けたもの. */
    public static String getUserAgent(Context context) {
        String version;
        try {
            // If the package lookup fails, the version stays empty and the agent ends in
            // "<identify name>/".
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        // The empty default keeps "null" out of the result when the property is unset, and trim
        // then drops the leading space left in that case.
        String systemAgent = System.getProperty("http.agent", "");
        return (systemAgent + " " + context.getString(R.string.app_identify_name) + "/" + version).trim();
    }

    /** ローカルストレージに保存したシリアライズデータのファイルを削除する. */
    public static void deleteSerialData(Context context, String fileName) {
        // deleteFile returns false when nothing was deleted, for example when the file did not
        // exist. The result is only logged and never reported to the caller.
        boolean deleted = context.deleteFile(fileName);
        LogUtil.d("CoreUtil#deleteSerialData " + fileName + " deleted:" + deleted);
    }

    /**
     * ブラウザで開く. 開く先は url に redirectParam を続けたもの (url が無い場合は redirectParam).
     * internal ならアプリ内ブラウザ (setting の表示・付加設定), そうでなければ外部ブラウザ.
     * アプリ内ブラウザ (WebServiceActivity) はクラス名と Intent キー (WebServiceActivity.EXTRA_KEY_*) で指定する
     * (このユーティリティを画面のクラスと切り離してコンパイルするため).
     */
    public static void startWebBrowser(Activity activity, String url, String redirectParam, boolean internal,
                                       InternalWebBrowserSetting setting) {
        String target = (url == null ? "" : url) + (redirectParam == null ? "" : redirectParam);
        LogUtil.d("CoreUtil#startWebBrowser " + target + " internal:" + internal);
        if (TextUtils.isEmpty(target)) {
            return;
        }
        if (internal) {
            Intent intent = new Intent().setClassName(activity, "com.lv.imanara.module.basic.WebServiceActivity");
            intent.putExtra("url", target);
            // スクラッチのページにはスクラッチ用の ID を付ける
            intent.putExtra("appendScratchIDs", target.equals(activity.getString(R.string.scratch_landing_page_url)));
            // Without a setting, only url and appendScratchIDs are put on the intent and the other
            // extras stay unset.
            if (setting != null) {
                intent.putExtra("TITLE", setting.getTitle());
                intent.putExtra("SHOW_BACK_BUTTON", setting.isUpButtonEnable());
                intent.putExtra("appendCID", setting.isAppendCID());
                intent.putExtra("appendImanaraID", setting.isAppendImanaraID());
                intent.putExtra("WINDOW_ID", setting.getWindowID());
            }
            // This launch is direct, so an ActivityNotFoundException here reaches the caller,
            // unlike the external path.
            activity.startActivity(intent);
        } else {
            startActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
        }
    }

    /** 電話をかける (ダイヤル画面に番号を入れて開く). */
    public static void callTelephone(Activity activity, String tel) {
        if (TextUtils.isEmpty(tel)) {
            return;
        }
        // ACTION_DIAL only opens the dialer with the number filled in. It does not place the call.
        startActivity(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
    }

    /** 宛先・件名・本文を入れてメーラーを開く. */
    public static void sendMail(Activity activity, String address, String subject, String text) {
        // SENDTO with a mailto: URI targets mail apps. A null address gives a bare "mailto:", and
        // the user then fills in the recipient.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (address == null ? "" : address)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(activity, intent);
    }

    /** このアプリのストアページを開く (ストアアプリが無ければブラウザ). */
    public static void startGooglePlay(Activity activity) {
        String id = activity.getPackageName();
        try {
            // The market: intent is launched directly so that its ActivityNotFoundException can
            // trigger the https fallback, which in turn goes through the logging wrapper.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            startActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    /** 文字列をクリップボードにコピーする. */
    public static void copyStringToClipBoard(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The app name is used as the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
    }

    /** 画面を最大の明るさにする (バーコード表示用). */
    public static void brightnessIncrease(Activity activity) {
        setBrightness(activity, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
        // Only the latest activity is remembered, so a second call replaces the reference and a
        // later restore affects only that one. The weak reference lets a finished activity be
        // collected.
        sBrightenedActivity = new WeakReference<>(activity);
    }

    /** brightnessIncrease で上げた明るさを、ユーザーの設定に戻す. */
    public static void backToUserSetBrightness() {
        // When the activity was never brightened or has already been collected, nothing is
        // restored. The reference is still cleared, so a repeat call does nothing.
        Activity activity = sBrightenedActivity == null ? null : sBrightenedActivity.get();
        if (activity != null) {
            setBrightness(activity, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        }
        sBrightenedActivity = null;
    }

    private static void setBrightness(Activity activity, float brightness) {
        // The attributes are read, changed and set back, because the window only applies the new
        // brightness through setAttributes.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = brightness;
        activity.getWindow().setAttributes(lp);
    }

    /** Google API (カレンダー) のキー. */
    public static String getGoogleApiKey(Context context) {
        return context.getString(R.string.google_api_key);
    }

    /** 店舗一覧の店舗が発行しているクーポンの合計枚数. */
    public static int getShopListHasCouponValue(List<Shop> shops) {
        int count = 0;
        if (shops != null) {
            for (Shop shop : shops) {
                // Adds up each shop's coupon count, so a null or empty list gives 0.
                count += shop.getCouponCount();
            }
        }
        return count;
    }

    /**
     * Starts the intent and swallows ActivityNotFoundException after logging it with the intent,
     * so the caller gets no signal that nothing opened.
     */
    private static void startActivity(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.e("CoreUtil no activity for " + intent + " : " + e);
        }
    }
}
