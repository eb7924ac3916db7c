/*
 * Sends MA BaaS requests as form-encoded POSTs and delivers the parsed XML result objects to an
 * Observer on the UI thread. Each exec method gets a MaBaasApi proxy from RestAdapterHelper with
 * the caller's ErrorHandler and fills in the install ID read from preferences. It then passes the
 * Observable to subscribe, which runs the request on the io scheduler and observes on MAIN_THREAD.
 * For handling results, checkApiFailure takes a parsed response and shows a non-cancelable error
 * dialog when stat is not "ok".
 */
package com.lv.imanara.core.maapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lv.imanara.core.base.manager.LiteralManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.maapi.result.MaBaasApiAppInfoResult;
import com.lv.imanara.core.maapi.result.MaBaasApiDownloadCommonCouponResult;
import com.lv.imanara.core.maapi.result.MaBaasApiExchangeCommonCouponResult;
import com.lv.imanara.core.maapi.result.MaBaasApiGetPointHistoryTotalResult;
import com.lv.imanara.core.maapi.result.MaBaasApiGetShopBenefitResult;
import com.lv.imanara.core.maapi.result.MaBaasApiGetUserIndividualBenefitResult;
import com.lv.imanara.core.maapi.result.MaBaasApiGetUserIndividualCouponResult;
import com.lv.imanara.core.maapi.result.MaBaasApiPushHistoryResult;
import com.lv.imanara.core.maapi.result.MaBaasApiResult;
import com.lv.imanara.core.maapi.result.MaBaasApiShopDetailResult;
import com.mv.tokai.util.RestAdapterHelper;

import java.util.List;
import java.util.concurrent.Executor;

import retrofit.ErrorHandler;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;
import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * MA BaaS API の呼び出し。RestAdapterHelper のアダプタ (ModuleSettingManager.MA_BAAS_API_DOMAIN, XML 応答) で
 * 送り、結果は UI スレッドで Observer へ返す。利用者はインストールIDで識別する。
 */
public class MaBaasApiUtil {

    /**
     * Every call is a form-encoded POST that carries the User-Agent header plus install_id and
     * window_id, with the fields specific to each endpoint after them.
     */
    interface MaBaasApi {
        @FormUrlEncoded
        @POST("/app_info")
        Observable<MaBaasApiAppInfoResult> appInfo(@Header("User-Agent") String userAgent, @Field("install_id") String installId,
                @Field("window_id") String windowId, @Field("last_update_date") String lastUpdateDate);

        @FormUrlEncoded
        @POST("/push_history")
        Observable<MaBaasApiPushHistoryResult> pushHistory(@Header("User-Agent") String userAgent, @Field("install_id") String installId,
                @Field("window_id") String windowId, @Field("page_index") int pageIndex, @Field("view_count") int viewCount,
                @Field("last_update_date") String lastUpdateDate);

        @FormUrlEncoded
        @POST("/shop_detail")
        Observable<MaBaasApiShopDetailResult> shopDetail(@Header("User-Agent") String userAgent, @Field("install_id") String installId,
                @Field("window_id") String windowId, @Field("shop_ids") String shopIds);

        /**
         * pageIndex and viewCount are boxed Integer here, so unlike the int paging fields of the
         * other endpoints they can be null.
         */
        @FormUrlEncoded
        @POST("/get_user_individual_coupon")
        Observable<MaBaasApiGetUserIndividualCouponResult> getUserIndividualCoupon(@Header("User-Agent") String userAgent,
                @Field("install_id") String installId, @Field("window_id") String windowId,
                @Field("category_id") String categoryId, @Field("common_coupon_id") String commonCouponId,
                @Field("coupon_type") String couponType, @Field("exchange_id") String exchangeId,
                @Field("page_index") Integer pageIndex, @Field("view_count") Integer viewCount,
                @Field("last_update_date") String lastUpdateDate);

        /**
         * lat and lon are Strings, so any formatting of the coordinates has to happen before the
         * call.
         */
        @FormUrlEncoded
        @POST("/download_common_coupon")
        Observable<MaBaasApiDownloadCommonCouponResult> downloadCommonCoupon(@Header("User-Agent") String userAgent,
                @Field("install_id") String installId, @Field("window_id") String windowId,
                @Field("common_coupon_id") String commonCouponId, @Field("coupon_type") String couponType,
                @Field("exchange_id") String exchangeId, @Field("lat") String lat, @Field("lon") String lon);

        @FormUrlEncoded
        @POST("/exchange_common_coupon")
        Observable<MaBaasApiExchangeCommonCouponResult> exchangeCommonCoupon(@Header("User-Agent") String userAgent,
                @Field("install_id") String installId, @Field("window_id") String windowId,
                @Field("common_coupon_download_id") String commonCouponDownloadId, @Field("coupon_type") String couponType,
                @Field("exchange_code") String exchangeCode, @Field("lat") String lat, @Field("lon") String lon);

        @FormUrlEncoded
        @POST("/get_shop_benefit")
        Observable<MaBaasApiGetShopBenefitResult> getShopBenefit(@Header("User-Agent") String userAgent,
                @Field("install_id") String installId, @Field("window_id") String windowId,
                @Field("shop_id") String shopId, @Field("shop_account_id") String shopAccountId,
                @Field("page_index") int pageIndex, @Field("view_count") int viewCount, @Field("benefit_id") String benefitId);

        @FormUrlEncoded
        @POST("/get_user_individual_benefit")
        Observable<MaBaasApiGetUserIndividualBenefitResult> getUserIndividualBenefit(@Header("User-Agent") String userAgent,
                @Field("install_id") String installId, @Field("window_id") String windowId,
                @Field("category_id") String categoryId, @Field("page_index") int pageIndex, @Field("view_count") int viewCount,
                @Field("benefit_id") String benefitId, @Field("individual_benefit_id") String individualBenefitId,
                @Field("last_update_date") String lastUpdateDate, @Field("shop_id") String shopId);

        @FormUrlEncoded
        @POST("/get_point_history_total")
        Observable<MaBaasApiGetPointHistoryTotalResult> getPointHistoryTotal(@Header("User-Agent") String userAgent,
                @Field("install_id") String installId, @Field("window_id") String windowId);
    }

    /** 結果を返す UI スレッド */
    private static final Scheduler MAIN_THREAD = Schedulers.from(new Executor() {
        // This Handler is bound to the main looper and is created once, when the class is
        // initialised.
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // Posting queues each task on the UI thread in submission order, so the callbacks of
            // one response stay in order.
            mHandler.post(command);
        }
    });

    /**
     * An adapter carrying this errorHandler is requested on every call, so each request can use
     * its own error handling.
     */
    private static MaBaasApi api(ErrorHandler errorHandler) {
        return RestAdapterHelper.getRestAdapter(errorHandler).create(MaBaasApi.class);
    }

    /**
     * Every exec method goes through here. The request runs on the io scheduler and its callbacks
     * arrive on MAIN_THREAD. Unsubscribing the returned Subscription drops a response the caller
     * no longer wants.
     */
    private static <T> Subscription subscribe(Observable<T> observable, Observer<T> observer) {
        return observable.subscribeOn(Schedulers.io()).observeOn(MAIN_THREAD).subscribe(observer);
    }

    /**
     * The ID is read from preferences on each call, so every request sends the install ID stored
     * at that moment.
     */
    private static String installId() {
        return PreferencesManager.getInstallId();
    }

    /** アプリ情報 (lastUpdateDate より後のニュース件数。null は全件) */
    public static Subscription execAppInfo(String lastUpdateDate, String windowId, String userAgent,
                                           Observer<MaBaasApiAppInfoResult> observer, ErrorHandler errorHandler) {
        // The argument order differs from this method's: userAgent and the install ID come first,
        // then windowId, then lastUpdateDate.
        return subscribe(api(errorHandler).appInfo(userAgent, installId(), windowId, lastUpdateDate), observer);
    }

    /** プッシュ通知履歴 (pageIndex は 1 始まり、viewCount 0 は全件) */
    public static Subscription execPushHistory(int pageIndex, int viewCount, String lastUpdateDate, String windowId, String userAgent,
                                               Observer<MaBaasApiPushHistoryResult> observer, ErrorHandler errorHandler) {
        // Paging values are sent unchanged; nothing here enforces the 1-based pageIndex.
        return subscribe(api(errorHandler).pushHistory(userAgent, installId(), windowId, pageIndex, viewCount, lastUpdateDate), observer);
    }

    /** 指定した店舗IDの店舗詳細 */
    public static Subscription execShopDetail(List<String> shopIds, String windowId, String userAgent,
                                              Observer<MaBaasApiShopDetailResult> observer, ErrorHandler errorHandler) {
        // The IDs are sent as one comma-joined field, so ["12", "34"] becomes "12,34" and an empty
        // list sends an empty string.
        return subscribe(api(errorHandler).shopDetail(userAgent, installId(), windowId, TextUtils.join(",", shopIds)), observer);
    }

    /** 共通・個別クーポン一覧。条件は null で指定なし (lastUpdateDate はその日時より後に公開されたもの) */
    public static Subscription execGetUserIndividualCoupon(String categoryId, String commonCouponId, String couponType, String exchangeId,
                                                           Integer pageIndex, Integer viewCount, String lastUpdateDate,
                                                           String windowId, String userAgent,
                                                           Observer<MaBaasApiGetUserIndividualCouponResult> observer, ErrorHandler errorHandler) {
        // Each filter is forwarded unchanged; this method neither drops nor checks any of them.
        return subscribe(api(errorHandler).getUserIndividualCoupon(userAgent, installId(), windowId, categoryId, commonCouponId,
                couponType, exchangeId, pageIndex, viewCount, lastUpdateDate), observer);
    }

    /** 共通クーポンのダウンロード (結果コード DCCxxx) */
    public static Subscription execDownloadCommonCoupon(String commonCouponId, String couponType, String exchangeId, String lat, String lon,
                                                        String windowId, String userAgent,
                                                        Observer<MaBaasApiDownloadCommonCouponResult> observer, ErrorHandler errorHandler) {
        // The DCC code arrives in the response's own result field, separate from stat, so passing
        // checkApiFailure does not by itself mean the coupon was obtained.
        return subscribe(api(errorHandler).downloadCommonCoupon(userAgent, installId(), windowId, commonCouponId, couponType,
                exchangeId, lat, lon), observer);
    }

    /** 共通クーポンの交換 (使用)。exchangeCode は交換コード入力型のみ (結果コード ECCxxx) */
    public static Subscription execExchangeCommonCoupon(String commonCouponDownloadId, String couponType, String exchangeCode, String lat, String lon,
                                                        String windowId, String userAgent,
                                                        Observer<MaBaasApiExchangeCommonCouponResult> observer, ErrorHandler errorHandler) {
        // exchangeCode is forwarded whatever the coupon type is; this method does not check it
        // against the exchange type. The ECC code, like the DCC code, is independent of stat.
        return subscribe(api(errorHandler).exchangeCommonCoupon(userAgent, installId(), windowId, commonCouponDownloadId, couponType,
                exchangeCode, lat, lon), observer);
    }

    /** 店舗特典 (pageIndex 1 始まり、0 以下は先頭ページ。viewCount 0 は全件) */
    public static Subscription execGetShopBenefit(String shopId, String shopAccountId, int pageIndex, int viewCount, String benefitId,
                                                  String windowId, String userAgent,
                                                  Observer<MaBaasApiGetShopBenefitResult> observer, ErrorHandler errorHandler) {
        // Neither pageIndex nor viewCount is adjusted here; values of 0 or below go out as given.
        return subscribe(api(errorHandler).getShopBenefit(userAgent, installId(), windowId, shopId, shopAccountId, pageIndex,
                viewCount, benefitId), observer);
    }

    /**
     * アプリ特典 (benefitType "1") と利用者の個別特典 ("2")。benefitId / individualBenefitId を指定するとその特典だけ
     * (片方だけ指定したときはその種類だけ)。lastUpdateDate はその日時より後に公開されたもの、shopId はその店舗の特典。
     */
    public static Subscription execGetUserIndividualBenefit(String categoryId, int pageIndex, int viewCount, String benefitId,
                                                            String individualBenefitId, String lastUpdateDate, String shopId,
                                                            String windowId, String userAgent,
                                                            Observer<MaBaasApiGetUserIndividualBenefitResult> observer, ErrorHandler errorHandler) {
        // The argument order must match the interface exactly: most ID and date fields are
        // Strings, so a swapped pair would still compile and send the wrong values.
        return subscribe(api(errorHandler).getUserIndividualBenefit(userAgent, installId(), windowId, categoryId, pageIndex, viewCount,
                benefitId, individualBenefitId, lastUpdateDate, shopId), observer);
    }

    /** 利用者の保有ポイントと直近の失効予定 */
    public static Subscription execGetPointHistoryTotal(String windowId, String userAgent,
                                                        Observer<MaBaasApiGetPointHistoryTotalResult> observer, ErrorHandler errorHandler) {
        // This call takes no filters; the result is scoped only by the install ID and the window
        // ID.
        return subscribe(api(errorHandler).getPointHistoryTotal(userAgent, installId(), windowId), observer);
    }

    /**
     * 失敗した呼び出し (応答なし、または stat が ok 以外) を通信エラーのダイアログで知らせる。
     * 応答に理由 (message) があればそれを出す。
     */
    public static void checkApiFailure(MaBaasApiResult result, Activity activity, DialogInterface.OnClickListener onClickListener) {
        // Success needs both a response and a stat exactly equal to "ok" (the check is
        // case-sensitive); a missing stat attribute counts as failure.
        if (result != null && "ok".equals(result.stat)) {
            return;
        }
        LogUtil.d("MaBaasApiUtil#checkApiFailure stat=" + (result == null ? null : result.stat));
        // Without an Activity the failure is only logged and no dialog is shown.
        if (activity == null) {
            return;
        }
        LiteralManager literal = LiteralManager.getInstance();
        // The server's message is used when it is non-empty; a null result or an empty message
        // falls back to the api_connect_failure literal. For example, stat "ng" with message ""
        // shows the literal.
        String message = result != null && !TextUtils.isEmpty(result.message) ? result.message : literal.getStr("api_connect_failure");
        // The dialog is not cancelable, so it closes only through the OK button, which runs
        // onClickListener.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(literal.getStr("button_ok"), onClickListener)
                .setCancelable(false)
                .show();
    }
}
