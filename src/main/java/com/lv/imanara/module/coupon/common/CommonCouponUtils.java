/*
 * Static helpers that fill coupon list cells and coupon detail dialogs from a CommonCoupon: the
 * image with its gray overlay, the title, the remaining-count badge, the close date, the type icon
 * and the barcode. Each method writes directly to views passed in by the caller. Colours come from
 * ModuleSettingManager colour keys converted by CoreUtil.createColorCode. The exchanged state is
 * resolved through CouponExchangeManager.inTime with a caller-supplied time. The DB helpers read
 * downloaded coupons through a new CommonCouponDao on each call and return them in reverse order.
 * The static nowTask is the single task that cancelImageDownloadTask acts on.
 */
package com.lv.imanara.module.coupon.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lv.imanara.core.base.device.db.dao.CommonCouponDao;
import com.lv.imanara.core.base.manager.LiteralManager;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.util.CoreUtil;
import com.lv.imanara.core.base.util.MADateTimeUtil;
import com.lv.imanara.core.maapi.result.entity.CommonCoupon;
import com.lv.imanara.core.module.data.ModuleSettingData;
import com.mv.tokai.R;
import com.mv.tokai.coupon.CouponExchangeManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.joda.time.DateTime;

/**
 * 共通クーポンUtils .
 * 共通クーポン表示用の静的ヘルパークラス
 */
public class CommonCouponUtils implements Serializable {

    /** 切り替え用View.Cell */
    public static final int VIEW_TYPE_CELL = 0;

    /** 切り替え用View.Dialog */
    public static final int VIEW_TYPE_DIALOG = 1;

    /**
     * 利用できる有効なクーポンがDBに存在するか
     *
     * @param context コンテキスト
     * @return true:有効なクーポンが存在する false:有効なクーポンは存在しない
     */
    public static boolean existsActiveCouponsInDB(Context context) {
        // Builds the whole reversed list only to test whether it is empty, so this is true exactly
        // when the DAO returns at least one downloaded coupon.
        return getActiveCouponsFromDB(context).size() > 0 ? true : false;
    }

    /**
     * 使用されていないクーポンがDBに存在するか
     *
     * @param context コンテキスト
     * @return true:有効なクーポンが存在する false:有効なクーポンは存在しない
     */
    public static boolean existsUnusedCouponsInDB(Context context) {
        // Same test as above, but coupons with status 2 are filtered out first, so a DB holding
        // only status-2 coupons gives false.
        return getUnusedCouponsFromDB(context).size() > 0 ? true : false;
    }

    /**
     * 共通クーポンイメージ (View.ImageViewとView.FrameLayoutとView.ProgressBar) 初期化.
     * @param context           コンテキスト
     * @param targetImageView   対象ImageView
     * @param exchangeGrayLayout  exchange layout.
     * @param coupon    クーポン情報
     */
    public static void initCommonCouponImage(final Context context,
                                             final ImageView targetImageView,
                                             final FrameLayout exchangeGrayLayout,
                                             final ProgressBar progressBar,
                                             final CommonCoupon coupon) {
        // With no image URL there is nothing to wait for, so the progress bar is hidden at once
        // and the bundled fallback drawable is loaded in place of a remote image.
        if (TextUtils.isEmpty(coupon.commonCouponImageUrl)) {
            progressBar.setVisibility(View.GONE);
            Picasso.with(context)
                    .load(R.drawable.no_image_common_coupon)
                    .into(targetImageView);
        } else {
            // The remote load shows the fallback drawable while loading and on failure, and the
            // callback is what hides the progress bar in both outcomes.
            Picasso.with(context)
                    .load(coupon.commonCouponImageUrl)
                    .placeholder(R.drawable.no_image_common_coupon)
                    .error(R.drawable.no_image_common_coupon)
                    .into(targetImageView, new Callback() {

                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                            // After a successful load, the same URL is requested again into the
                            // same view with only a placeholder; the progress bar is hidden before
                            // that second request.
                            Picasso.with(context)
                                    .load(coupon.commonCouponImageUrl)
                                    .placeholder(R.drawable.no_image_common_coupon)
                                    .into(targetImageView);
                        }

                        @Override
                        public void onError() {
                            // On failure the fallback drawable is also set explicitly on the view
                            // after the progress bar is hidden.
                            progressBar.setVisibility(View.GONE);
                            targetImageView.setImageResource(R.drawable.no_image_common_coupon);
                        }
                    });
        }
        // Update image background.
        updateCommonCouponImage(context, exchangeGrayLayout, coupon, null);
    }

    /**
     * Update common coupon image.
     * @param context           context.
     * @param exchangeGrayLayout exchangeGrayLayout
     * @param coupon            coupon entity.
     */
    public static void updateCommonCouponImage(final Context context,
                                               final View exchangeGrayLayout,
                                               final CommonCoupon coupon,
                                               final DateTime presTimeFromServer) {
        // The overlay is dimmed when the coupon is sold out, or when it is exchanged and inTime
        // reports false for the given time; every other state gets a transparent background.
        if ((coupon.isExchanged() && !CouponExchangeManager.getInstance().inTime(context, coupon.commonCouponId, presTimeFromServer))
                || coupon.isSold()) {
            // The light colour filter from the module settings is laid over the image to mark the
            // coupon as no longer usable.
            exchangeGrayLayout.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_FILTER_LIGHT));
        } else {
            // A fully transparent colour is set explicitly so that a view reused for an active
            // coupon loses any earlier dimming.
            exchangeGrayLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
        }
    }

    /**
     * 共通クーポンタイトル (View.TextView) 初期化.<br>
     * クーポンの状態に応じて文字色/背景色を動的に制御する.<br>
     * @param viewType         Cell or Dialog
     * @param targetTextView    対象TextView
     * @param coupon    クーポン情報
     */
    public static void initCommonCouponTitle(final int viewType,
                                             final TextView targetTextView,
                                             final CommonCoupon coupon) {
        ModuleSettingData commonCouponList = ModuleSettingManager.getInstance().getCommonCouponList();
        // Active coupons show their regular title, while inactive ones show inactiveTitle; an
        // empty result hides the view in either view type.
        String title = coupon.isActiveAsBoolean() ? coupon.commonCouponTitle : coupon.inactiveTitle;

        // A cell draws white text over a gradient background, and that background is swapped for
        // the empty drawable once the coupon is exchanged or sold out.
        if (viewType == VIEW_TYPE_CELL) {
            if (!TextUtils.isEmpty(title)) {
                targetTextView.setVisibility(View.VISIBLE);
                targetTextView.setText(title);
                targetTextView.setTextColor(Color.WHITE);
            } else {
                targetTextView.setVisibility(View.GONE);
            }

            // 利用済、枚数切れ
            if (coupon.isExchanged() || coupon.isSold()) {
                targetTextView.setBackgroundResource(R.drawable.empty);
            } else {
                targetTextView.setBackgroundResource(R.drawable.grad_1);
            }
        } else if (viewType == VIEW_TYPE_DIALOG) {
            // A dialog leaves the background alone and only dims the text colour for exchanged or
            // sold-out coupons.
            if (!TextUtils.isEmpty(title)) {
                targetTextView.setVisibility(View.VISIBLE);
                targetTextView.setText(title);
                if (coupon.isExchanged()
                        || coupon.isSold()
                        ) {
                    targetTextView.setTextColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_TEXT_SUB));
                } else {
                    targetTextView.setTextColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_TEXT));
                }

            } else {
                targetTextView.setVisibility(View.GONE);
            }
        } else {
            // Any viewType other than VIEW_TYPE_CELL or VIEW_TYPE_DIALOG fails here with a
            // message-less IllegalArgumentException.
            throw new IllegalArgumentException();
        }
    }

    /**
     * 共通クーポン使用枚数 (View.TextView) 初期化.<br>
     * クーポンの状態に応じて文字色/背景色を動的に制御する.<br>
     * @param targetTextView    対象TextView
     * @param coupon    クーポン情報
     */
    public static void initCommonCouponDownloadCount(final TextView targetTextView,
                                                     final CommonCoupon coupon,
                                                     final DateTime presTime) {

        // The remaining-count text is set first as a default, and the branches below may replace
        // it. Precedence runs exchanged, downloaded, sold out, show-only or unlimited (hidden),
        // then the accent-coloured count. For example, with exchangeType 1, maxSheet 10 and
        // downloadCount 3, and no other state set, the view shows "残り 7枚" in accent colours.
        targetTextView.setText(getRestCouponNum(coupon));
        targetTextView.setVisibility(View.VISIBLE);

        if (coupon.isExchanged()) {
            Context context = targetTextView.getContext();
            // For an exchanged coupon, the label depends on whether inTime holds for presTime:
            // while it holds, the use-today string resource is shown, and otherwise the literal
            // exchange status label.
            boolean inTime = CouponExchangeManager.getInstance().inTime(context, coupon.commonCouponId, presTime);
            targetTextView.setText(
                    inTime
                            ? context.getString(R.string.waon_coupon_only_use_day)
                            : LiteralManager.getInstance().getStr("common_coupon_exchange_status_label"));
            targetTextView.setTextColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_BACKGROUND));
            targetTextView.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_TEXT_SUB));
        } else if (coupon.isDownloaded()) {
            // A downloaded coupon uses the literal keyed exactly as written here, together with
            // the dedicated download drawable as its background.
            targetTextView.setText(LiteralManager.getInstance().getStr("common_coupon_downnload_status_label"));
            targetTextView.setBackgroundResource(R.drawable.common_coupon_download_text_view);
            targetTextView.setTextColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_TEXT));
        } else if (coupon.isSold()) {
            targetTextView.setText(LiteralManager.getInstance().getStr("common_coupon_sold_out"));
            targetTextView.setTextColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_BACKGROUND));
            targetTextView.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_TEXT_SUB));
        } else if (coupon.exchangeType == 0 || coupon.maxSheet == 0) {
            // 見せるクーポン、または枚数無制限の場合
            targetTextView.setVisibility(View.INVISIBLE);
        } else {
            targetTextView.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_ACCENT));
            targetTextView.setTextColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_ACCENT_OPPOSITE));
        }
    }

    /**
     * 共通クーポン掲載期限 (View.TextView) 初期化.<br>
     * クーポンの状態に応じて文字色/背景色を動的に制御する.<br>
     * @param targetTextView    対象TextView
     * @param coupon    クーポン情報
     */
    public static void initCommonCouponCloseDate(final TextView targetTextView,
                                                 final CommonCoupon coupon) {

        // A null coupon or an empty closeDate makes the view INVISIBLE rather than GONE, so it
        // still takes up its place in the layout.
        if (coupon == null || TextUtils.isEmpty(coupon.closeDate)) {
            targetTextView.setVisibility(View.INVISIBLE);
        } else {
            targetTextView.setVisibility(View.VISIBLE);
            // closeDate must be parseable by convertFromJSTyyyyMMddHHmmss, because
            // getCloseDateString converts it without any checks of its own.
            targetTextView.setText(getCloseDateString(coupon));

            if (coupon.isExchanged() || coupon.isSold()) {
                targetTextView.setTextColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_TEXT_SUB));
            } else {
                targetTextView.setTextColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_TEXT_SUB));
            }
        }
    }

    /**
     * クーポンの種類を表すアイコン (View.ImageView) 初期化.<br>
     * 個別クーポンである場合、画像が表示される。<br>
     * 共通クーポンである場合、非表示にする。<br>
     *
     * @param targetImageView   対象ImageView
     * @param coupon    クーポン情報
     */
    public static void initCommonCouponIndividualIcon(final ImageView targetImageView, final CommonCoupon coupon) {
        // A null view is ignored silently, and a null coupon or couponType hides the icon.
        if (targetImageView == null) { return; }
        if (coupon == null || coupon.couponType == null) {
            targetImageView.setVisibility(View.INVISIBLE);
            return;
        }
        // couponType is matched as a string code. "1" is hidden, "2" shows foryou, and "3" and "4"
        // show welcome only while the coupon is active. "5" shows win, "6" shows win_point, and
        // any other value is hidden.
        if ("1".equals(coupon.couponType)) {
            targetImageView.setVisibility(View.INVISIBLE);
        } else if ("2".equals(coupon.couponType)) {
            targetImageView.setImageResource(R.drawable.foryou);
            targetImageView.setVisibility(View.VISIBLE);
        } else if ("3".equals(coupon.couponType)) {
            if (coupon.isActiveAsBoolean()) {
                targetImageView.setImageResource(R.drawable.welcome);
                targetImageView.setVisibility(View.VISIBLE);
            } else {
                targetImageView.setVisibility(View.INVISIBLE);
            }
        } else if ("4".equals(coupon.couponType)) {
            if (coupon.isActiveAsBoolean()) {
                targetImageView.setImageResource(R.drawable.welcome);
                targetImageView.setVisibility(View.VISIBLE);
            } else {
                targetImageView.setVisibility(View.INVISIBLE);
            }
        } else if ("5".equals(coupon.couponType)) {
            targetImageView.setImageResource(R.drawable.win);
            targetImageView.setVisibility(View.VISIBLE);
        } else if ("6".equals(coupon.couponType)) {
            targetImageView.setImageResource(R.drawable.win_point);
            targetImageView.setVisibility(View.VISIBLE);
        } else {
            targetImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * サーバからダウンロードしたバーコード画像を表示 (View.ImageView) 初期化.<br>
     * バーコード画像URLの有無に応じて画像の表示/非表示を切り替える<br>
     * @param context           コンテキスト
     * @param targetImageView   対象ImageView
     * @param coupon    クーポン情報
     */
    public static void initCommonCouponBarcode(final Context context,
                                               final ImageView targetImageView,
                                               final CommonCoupon coupon) {

        // バーコード画像URLが存在しなければ非表示
        if (!TextUtils.isEmpty(coupon.barcodeImageUrl)) {
            //　表示
            targetImageView.setVisibility(View.VISIBLE);
            // The no_image drawable is shown at once as a placeholder and is also handed to the
            // download task. The task is built in dialog mode with a null second view and is then
            // executed with the coupon.
            Drawable bgDrawable = context.getResources().getDrawable(R.drawable.no_image);
            targetImageView.setImageResource(R.drawable.no_image);
            CommonCouponImageDownloadTask task = new CommonCouponImageDownloadTask(
                    VIEW_TYPE_DIALOG, targetImageView, null, bgDrawable);
            task.execute(coupon);
        } else {
            // 非表示
            targetImageView.setVisibility(View.GONE);
        }
    }

    /**
     * DLした共通クーポンリストを返す
     * <p>DBから取得した共通クーポンリストを逆順に並び替える</p>
     *
     * @param context コンテキスト
     * @return 共通クーポンのリスト
     */
    public static List<CommonCoupon> getActiveCouponsFromDB(Context context) {
        // The DAO order is reversed, so rows [A, B, C] come back as [C, B, A]; an empty DAO result
        // gives an empty list.
        List<CommonCoupon> dispList = new ArrayList<>();
        CommonCouponDao util = new CommonCouponDao(context);
        List<CommonCoupon> dbCouponList = util.selectDLCommonCouponAll();

        // The iterator starts past the last element and walks backwards with previous() until the
        // front is reached.
        ListIterator<CommonCoupon> li = dbCouponList.listIterator(dbCouponList.size());
        while (li.hasPrevious()) {
            dispList.add(li.previous());
        }

        return dispList;
    }

    /**
     * 未使用の共通クーポンリストを返す.<p>
     *
     * @param context コンテキスト
     * @return 共通クーポンのリスト
     */
    public static List<CommonCoupon> getUnusedCouponsFromDB(Context context) {
        List<CommonCoupon> dispList = new ArrayList<>();
        CommonCouponDao util = new CommonCouponDao(context);
        List<CommonCoupon> dbCouponList = util.selectDLCommonCouponAll();

        ListIterator<CommonCoupon> li = dbCouponList.listIterator(dbCouponList.size());
        while (li.hasPrevious()) {
            // Reversal and filtering happen in one backward pass. For example, A, B and C with
            // statuses 1, 2 and 1 yield [C, A].
            CommonCoupon coupon = li.previous();
            // status=2 (使用済み) を除く
            if (coupon.status != 2) {
                dispList.add(coupon);
            }
        }
        return dispList;
    }

    /**
     * 画像のダウンロードを中断する
     */
    public static void cancelImageDownloadTask() {
        // Does nothing when no task is held; otherwise cancellation is requested with the
        // interrupt flag set to true.
        if (null != nowTask) {
            nowTask.cancel(true);
        }
    }

    /**
     * クーポンの残り枚数表示文字列を返す
     *
     * @return クーポン状態文字列
     */
    private static String getRestCouponNum(CommonCoupon coupon) {

        String restStr;
        // exchangeType 0 takes priority over maxSheet. For other exchange types, maxSheet 0 means
        // unlimited, and otherwise the remaining count is maxSheet minus downloadCount with no
        // lower bound, so maxSheet 5 with downloadCount 7 gives "残り -2枚".
        if (coupon.exchangeType == 0) {
            restStr = "見せるクーポン";
        } else {
            if (coupon.maxSheet == 0) {
                restStr = "枚数無制限";
            } else {
                int restValue = coupon.maxSheet - coupon.downloadCount;
                restStr = "残り " + restValue + "枚";
            }
        }

        return restStr;
    }

    /**
     * 共通クーポン掲載期限の表示文字列を作成する
     *
     * @return 掲載期限の表示文字列
     */
    private static String getCloseDateString(CommonCoupon coupon) {
        // The label sits on its own line, followed by closeDate, which is parsed as a JST
        // yyyyMMddHHmmss string and reformatted as a JST presentation string.
        return "掲載期限" + "\n"
                + MADateTimeUtil.convertToJSTPresentationDateTimeString(MADateTimeUtil.convertFromJSTyyyyMMddHHmmss(coupon.closeDate));
    }

    /** 実行中の画像ダウンロードタスク. */
    public static CommonCouponImageDownloadTask nowTask;

    /**
     * Follows the same rule as the dialog title: sub text colour for exchanged or sold-out
     * coupons, and normal text colour otherwise.
     */
    public static int getDialogContentsTextColor(CommonCoupon coupon) {
        return coupon.isExchanged() || coupon.isSold()
                ? CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_TEXT_SUB)
                : CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_TEXT);
    }

    /**
     * Groups coupons by couponType in the order "6", "5", "4", "3", "2", then everything else,
     * including "1", null and unknown codes. Order within each group is kept, so a list of types
     * [2, 6, 1, 6] becomes [6a, 6b, 2, 1]. A null input returns null, and an empty input gives a
     * new empty list.
     */
    public static List<CommonCoupon> sortCouponList(List<CommonCoupon> couponList) {

        if (couponList == null) return null;

        List<CommonCoupon> sortedCouponList = new ArrayList<>();

        List<CommonCoupon> commerceAllList = new ArrayList<>(),
                forYouList = new ArrayList<>(),
                welcomeList = new ArrayList<>(),
                checkInList = new ArrayList<>(),
                winList = new ArrayList<>(),
                winPointList = new ArrayList<>();

        for (CommonCoupon coupon : couponList) {
            if ("6".equals(coupon.couponType)) {
                winPointList.add(coupon);
            } else if ("5".equals(coupon.couponType)) {
                winList.add(coupon);
            } else if ("4".equals(coupon.couponType)) {
                welcomeList.add(coupon);
            } else if ("3".equals(coupon.couponType)) {
                checkInList.add(coupon);
            } else if ("2".equals(coupon.couponType)) {
                forYouList.add(coupon);
            } else {
                commerceAllList.add(coupon);
            }
        }

        sortedCouponList.addAll(winPointList);
        sortedCouponList.addAll(winList);
        sortedCouponList.addAll(welcomeList);
        sortedCouponList.addAll(checkInList);
        sortedCouponList.addAll(forYouList);
        sortedCouponList.addAll(commerceAllList);

        return sortedCouponList;
    }

    /**
     * DLリスト追記設定が有効化されているかを返す
     */
    public static boolean isAppendDownloadList() {
        // When no common coupon list setting exists, the flag defaults to false; otherwise the
        // boolean under append_list_download_common_coupon is returned.
        ModuleSettingData moduleSetting = ModuleSettingManager.getInstance().getCommonCouponList();
        boolean appendDownloadList = false;
        if (moduleSetting != null) {
            appendDownloadList = moduleSetting.getBoolean("append_list_download_common_coupon");
        }
        return appendDownloadList;
    }
}
