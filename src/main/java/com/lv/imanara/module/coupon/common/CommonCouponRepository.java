/*
 * Keeps one shared in-memory list of the user's server coupons and merges it with active coupons
 * stored in the local database for display. executeRefresh first gets the current time from
 * TrueTimeManager and then requests all coupons. On success it replaces the list, rewrites the
 * downloaded-coupon rows, removes expired exchanges and reports to an OnAllFetchFinishListener.
 * getCategoryList, getListByCategory, getCouponsForView and getCommonCouponListMergeDLCoupon
 * combine that list with database coupons to build the category tabs and the coupons to show.
 * cancel and clear stop a refresh in flight, using a generation counter for the time fetch and the
 * Rx subscription for the request.
 */
package com.lv.imanara.module.coupon.common;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lv.imanara.core.base.device.db.dao.CommonCouponDao;
import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.manager.LiteralManager;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.maapi.MaBaasApiUtil;
import com.lv.imanara.core.maapi.result.MaBaasApiGetUserIndividualCouponResult;
import com.lv.imanara.core.maapi.result.entity.CommonCoupon;
import com.mv.tokai.coupon.CouponExchangeManager;
import com.mv.tokai.coupon.TrueTimeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Func1;

/**
 * クーポン情報保持用。シングルトンパターン
 */
public class CommonCouponRepository {

    /**
     * Ids of the fixed categories: the default category and the downloaded-coupons entry.
     */
    public static final String NO_CATEGORY_ID = "0";

    /**
     * Id of the entry that getCategoryList adds for downloaded coupons when
     * CommonCouponUtils.isAppendDownloadList() is true. It has order 1, so it follows the default
     * category.
     */
    public static final String DOWNLOAD_CATEGORY_ID = "-1";

    /**
     * Created lazily by getInstance and dropped by clear, so the next getInstance after a clear
     * builds a new repository with an empty list.
     */
    private static CommonCouponRepository INSTANCE;

    /**
     * The latest server coupons. A successful refresh replaces this list as a whole rather than
     * merging into it.
     */
    private List<CommonCoupon> mCommonCouponList;

    private CommonCouponRepository() {
        // The field is always null at this point, so every new repository starts with an empty
        // list.
        if (mCommonCouponList == null) {
            mCommonCouponList = new ArrayList<CommonCoupon>();
        }
    }

    // 自身のシングルトンインスタンスを返すメソッド
    public static CommonCouponRepository getInstance() {
        if (INSTANCE == null) {
            LogUtil.e("mCommonCouponList:newInstance");
            INSTANCE = new CommonCouponRepository();
        }
        return INSTANCE;
    }

    /**
     * 何度も呼ばれても大丈夫なようにする
     */
    public void clear() {
        // Runs first so that neither stage of a pending refresh can deliver into this repository
        // after it is emptied.
        cancel();
        mCommonCouponList = null;
        mCommonCouponList = new ArrayList<CommonCoupon>();
        // Code that still holds this instance keeps seeing the emptied list, while getInstance
        // returns a fresh object.
        INSTANCE = null;
    }

    /**
     * mCommonCouponListのgetter
     */
    public List<CommonCoupon> getCommonCouponList() {
        // Returns the live list, not a copy. A later refresh replaces the field, so a reference
        // taken earlier keeps pointing at the old list.
        return mCommonCouponList;
    }

    /**
     * Set by the three-argument executeRefresh so that cancel can unsubscribe the running request.
     */
    Subscription mCouponListSubscription;

    /**
     * Advanced by every cancel(), so a time fetch that answers after a later refresh or a clear()
     * neither starts its request nor reports.
     */
    private int mRefreshGeneration;

    public void cancel() {
        // The counter is advanced before unsubscribing, so every time-fetch callback that captured
        // the old value returns early.
        mRefreshGeneration++;
        if (mCouponListSubscription != null) {
            mCouponListSubscription.unsubscribe();
        }
    }

    public void executeRefresh(final MAActivity activity, final OnAllFetchFinishListener onAllFetchFinishListener) {
        // Cancelling before reading the counter gives this refresh its own generation. For
        // example, the counter goes from 4 to 5 here; if another refresh or clear moves it to 6
        // before the time arrives, this callback sees 5 != 6 and stops.
        cancel();
        final int generation = mRefreshGeneration;
        TrueTimeManager.getInstance().fetchTrueTime(new TrueTimeManager.TrueTimeListener() {
            @Override
            public void onSuccess(DateTime trueDateTime) {
                if (generation != mRefreshGeneration) {
                    return;
                }
                executeRefresh(activity, onAllFetchFinishListener,trueDateTime);
            }

            @Override
            public void onFailure() {
                if (generation != mRefreshGeneration) {
                    return;
                }
                LogUtil.d(activity.getClass().getName() + " onFailure");
                // The failure goes to checkApiFailure with no result object, and the listener is
                // then called with true.
                MaBaasApiUtil.checkApiFailure(null, activity, null);
                onAllFetchFinishListener.onAllFetchFinished(true);
            }
        });
    }

    /**
     * Does not cancel anything itself; the two-argument form calls cancel first. trueDateTime is
     * passed on only to the expiry check.
     */
    public void executeRefresh(final MAActivity activity, final OnAllFetchFinishListener onAllFetchFinishListener,final DateTime trueDateTime) {
        // 全クーポン取得する。 リクエストパラメータは必要ない
    	mCouponListSubscription = MaBaasApiUtil.execGetUserIndividualCoupon(null, null, null, null, null,
                null, null,  activity.getWindowId(), activity.getUserAgent(), new Observer<MaBaasApiGetUserIndividualCouponResult>() {
            @Override
            public void onCompleted() {
                LogUtil.d(activity.getClass().getName() + " onCompleted");
            }

            @Override
            public void onError(final Throwable e) {
                LogUtil.d(activity.getClass().getName() + " onError: "+ e.getMessage());
                MaBaasApiUtil.checkApiFailure(null, activity, null);
                onAllFetchFinishListener.onAllFetchFinished(true);
            }

            @Override
            public void onNext(final MaBaasApiGetUserIndividualCouponResult maBaasApiGetUserIndividualCouponResult) {
                // Only a non-null result whose stat is "ok" counts as success. Anything else
                // reports false to the listener and then goes to checkApiFailure.
                if(maBaasApiGetUserIndividualCouponResult != null && "ok".equals(maBaasApiGetUserIndividualCouponResult.stat)) {
                    LogUtil.d(activity.getClass().getName() + "CommonCouponListFragment onNext 1");
                    if (maBaasApiGetUserIndividualCouponResult.commonCouponList != null) {
                        // The server list replaces the held list. A response without a list gives
                        // an empty one, so later reads of the field never meet null from this
                        // path.
                        mCommonCouponList = (ArrayList<CommonCoupon>) maBaasApiGetUserIndividualCouponResult.commonCouponList;
                    } else {
                        mCommonCouponList = new ArrayList<CommonCoupon>();
                    }

                    // レスポンスを反映
                    CommonCouponDao commonCouponDao = new CommonCouponDao(activity);
                    // All downloaded rows are deleted before reinserting, so the table mirrors
                    // this response instead of keeping rows from earlier ones.
                    ArrayList<CommonCoupon> commonCouponArrayList = commonCouponDao.selectDLCommonCouponAll();
                    for (CommonCoupon commonCoupon : commonCouponArrayList) {
                        commonCouponDao.deleteDLCommonCoupon(commonCoupon.commonCouponId, commonCoupon.couponType, commonCoupon.exchangeId);
                    }
                    // A coupon with an exchange id gets status 2 and a stored row. Otherwise, a
                    // coupon with a download id gets status 1 and a row, and one with neither gets
                    // 0 and no row. A coupon with both ids gets 2, because the exchange id is
                    // tested first.
                    for (CommonCoupon coupon : mCommonCouponList) {
                        if (coupon.commonCouponExchangeId != null) {// 個別クーポン
                            coupon.status = 2;
                            commonCouponDao.insertDLCommonCoupon(coupon);
                        } else if (coupon.downloadId != null) {// 一般クーポン
                            coupon.status = 1;
                            commonCouponDao.insertDLCommonCoupon(coupon);
                        } else {
                            coupon.status = 0;
                        }
                    }
                    // レスポンスを反映ここまで

                    //全共通＆個別クーポン取得後に期限切れチェック
                    CouponExchangeManager.getInstance().deleteIfExpire(activity, mCommonCouponList, trueDateTime);

                    // Called only after the database rewrite and the expiry check, so a listener
                    // that reads the repository or database sees the updated data.
                    onAllFetchFinishListener.onAllFetchFinished(true);
                }else{
                    onAllFetchFinishListener.onAllFetchFinished(false);
                    MaBaasApiUtil.checkApiFailure(maBaasApiGetUserIndividualCouponResult, activity, null);
                }
            }

        }, new ErrorHandler() {

            @Override
            public Throwable handleError(final RetrofitError cause) {
                // Hands the Retrofit error on unchanged, so the Observer's onError receives it.
                return cause;
            }

        });

    }

    /**
     * A null category gives an empty list.
     */
    @NonNull
    public ArrayList<CommonCoupon> getListByCategory(@NonNull final Context context
            , @NonNull final CommonCouponCategory commonCouponCategory) {
        ArrayList<CommonCoupon> categoryCouponList;
        if(commonCouponCategory == null){
            categoryCouponList = new ArrayList<>();
        }else {
            // 中分類でフィルタしたCouponList
            List<CommonCoupon> couponList = Observable.from(this.mCommonCouponList)
                    .filter(new Func1<CommonCoupon, Boolean>() {
                        // Calls getId() on the category, so the category id must not be null. A
                        // coupon whose categoryId is null never matches.
                        @Override
                        public Boolean call(CommonCoupon commonCoupon) {
                            // カテゴリＩＤが一致しているものだけ
                            if (commonCouponCategory.getId().equals(commonCoupon.categoryId)) {
                                return true;
                            }else {
                                return false;
                            }
                        }
                    }).distinct().toList().toBlocking().single();
            // DBのクーポンとマージしたcouponListを取得してくる
            List<CommonCoupon> commonCouponList = new ArrayList<>();

            // The category-filtered server coupons are merged with database coupons;
            // getCouponsForView decides which copy of a matching coupon is kept.
            commonCouponList.addAll(getCouponsForView(context, couponList, commonCouponCategory));

            if (commonCouponList == null) {
                categoryCouponList = new ArrayList<>();
            }else {
                LogUtil.e("CommonCouponListFragment commonCouponList:" + commonCouponList.toString());
                categoryCouponList = (ArrayList<CommonCoupon>)commonCouponList;
            }
        }
        return categoryCouponList;
    }

    public List<CommonCouponCategory> getCategoryList(MAActivity activity) {
        List<CommonCouponCategory> resultList = new ArrayList<>();
        boolean appendDownloadList = CommonCouponUtils.isAppendDownloadList();
        // Copied so that adding database coupons below leaves the held list unchanged.
        List<CommonCoupon> couponList = new ArrayList<>(mCommonCouponList);
        couponList.addAll(CommonCouponUtils.getActiveCouponsFromDB(activity));
        // With no coupons at all, the result is only the default category plus, if enabled, the
        // download entry.
        if(couponList.size() == 0){
            resultList.add(new CommonCouponCategory(NO_CATEGORY_ID, LiteralManager.getInstance().getStr("common_coupon_category_default"), 0));
            if(appendDownloadList){
                resultList.add(new CommonCouponCategory(DOWNLOAD_CATEGORY_ID, LiteralManager.getInstance().getStr("common_coupon_filter_button_2"), 1));
            }
        }else {
            // Each coupon is turned into its category. distinct then removes repeats as judged by
            // CommonCouponCategory's equals.
            List<CommonCouponCategory> categoryList = Observable.from(couponList)
                    .map(new Func1<CommonCoupon, CommonCouponCategory>() {
                        @Override
                        public CommonCouponCategory call(CommonCoupon coupon) {
                            return new CommonCouponCategory(coupon.categoryId, coupon.categoryName, coupon.categoryOrder);
                        }
                    }).distinct().toList().toBlocking().single();

            // Sorts ascending by order. Collections.sort is stable, so categories with equal order
            // keep their relative position.
            Collections.sort(categoryList, new Comparator<CommonCouponCategory>() {
                @Override
                public int compare(final CommonCouponCategory commonCouponCategoryLeft
                        , final CommonCouponCategory commonCouponCategoryRight) {
                    return commonCouponCategoryLeft.getOrder() < commonCouponCategoryRight.getOrder() ? -1
                            : commonCouponCategoryLeft.getOrder() > commonCouponCategoryRight.getOrder() ? 1 : 0;
                }
            });

            // Adds one default entry, with the localized default name, for each category whose id
            // is empty or "0".
            for (CommonCouponCategory item : categoryList) {
                if(TextUtils.isEmpty(item.getId()) || NO_CATEGORY_ID.equals(item.getId())){
                    resultList.add(new CommonCouponCategory(NO_CATEGORY_ID, LiteralManager.getInstance().getStr("common_coupon_category_default"), 0));
                }
            }
            if(appendDownloadList){
                resultList.add(new CommonCouponCategory(DOWNLOAD_CATEGORY_ID, LiteralManager.getInstance().getStr("common_coupon_filter_button_2"), 1));
            }
            // Skips categories with id "0", which the default entry already covers; the rest,
            // including any with an empty id, follow in sorted order. For example, sorted ids "0"
            // (order 0), "2" (order 1) and "5" (order 3), with the download entry enabled, give
            // default, download, "2", "5".
            for (CommonCouponCategory item : categoryList) {
                if(!TextUtils.isEmpty(item.getId()) && NO_CATEGORY_ID.equals(item.getId())){// just pass
                }else {
                    resultList.add(item);
                }
            }

            LogUtil.d("getCategoryList:" + resultList.toString());
        }
        return resultList;
    }

    public ArrayList<CommonCoupon> getCouponsForView(Context context
            , List<CommonCoupon> serverCoupons, CommonCouponCategory commonCouponCategory) {
        // 現在のクーポンリストにDBのデータを引っ付ける
        List<CommonCoupon> resultCoupons = new ArrayList<>();
        // Active database coupons are loaded once per call and compared against every server
        // coupon.
        List<CommonCoupon> couponsFromDB = CommonCouponUtils.getActiveCouponsFromDB(context);
        for (CommonCoupon oneOfCouponsOfTarget : serverCoupons) {
            if (!oneOfCouponsOfTarget.isExpired()) {
                boolean existsSameCouponInDB = false;
                for (CommonCoupon oneOfCouponsOfDB : couponsFromDB) {
                    // Two coupons count as the same when their id and type match and their
                    // exchange ids are both null or equal. The database copy is then shown instead
                    // of the server copy, but only if it has not expired.
                    if (oneOfCouponsOfTarget.commonCouponId.equals(oneOfCouponsOfDB.commonCouponId)
                            && oneOfCouponsOfTarget.couponType.equals(oneOfCouponsOfDB.couponType)
                            && (oneOfCouponsOfTarget.exchangeId == null && oneOfCouponsOfDB.exchangeId == null
                            || oneOfCouponsOfTarget.exchangeId != null && oneOfCouponsOfTarget.exchangeId.equals(oneOfCouponsOfDB.exchangeId))) {// UI表示
                        existsSameCouponInDB = true;
                        if (!oneOfCouponsOfDB.isExpired()) {
                            resultCoupons.add(oneOfCouponsOfDB);
                        }
                    }
                }
                // A server coupon with no database match is shown as the server sent it.
                if (!existsSameCouponInDB && !oneOfCouponsOfTarget.isExpired()) {// UI表示
                    resultCoupons.add(oneOfCouponsOfTarget);
                }
            }
        }
        // Second pass: adds active database coupons that no server coupon matches.
        for (CommonCoupon oneOfCouponsOfDB : couponsFromDB) {
            if (!oneOfCouponsOfDB.isExpired()) {// UI表示
                // ローカルのクーポンは有効期限内
                boolean existsSameCouponInTarget = false;
                for (CommonCoupon oneOfCouponsOfTarget : serverCoupons) {
                    if (oneOfCouponsOfDB.commonCouponId.equals(oneOfCouponsOfTarget.commonCouponId)
                            && oneOfCouponsOfDB.couponType.equals(oneOfCouponsOfTarget.couponType)
                            && (oneOfCouponsOfTarget.exchangeId == null && oneOfCouponsOfDB.exchangeId == null
                            || oneOfCouponsOfTarget.exchangeId != null && oneOfCouponsOfTarget.exchangeId.equals(oneOfCouponsOfDB.exchangeId))) {
                        existsSameCouponInTarget = true;
                    }
                }
                if (!existsSameCouponInTarget && !oneOfCouponsOfDB.isExpired()) {// UI表示
                    LogUtil.e("oneOfCouponsOfDB:item:" + oneOfCouponsOfDB.categoryName + ":" + "mCommonCouponCategory:" + commonCouponCategory.getName());
                    // Only these database-only coupons are filtered by category here.
                    // getCommonCouponListMergeDLCoupon passes category "0", so it adds only
                    // database-only coupons of category "0".
                    if (commonCouponCategory.getId().equals(oneOfCouponsOfDB.categoryId)) {
                        resultCoupons.add(oneOfCouponsOfDB);
                    }
                }
            }
        }
        ArrayList<CommonCoupon> resultCouponList = new ArrayList<>();

        // The final order comes from CommonCouponUtils.sortCouponList, not from the server or
        // database order.
        resultCouponList.addAll(CommonCouponUtils.sortCouponList(resultCoupons));
        return resultCouponList;
    }

    /**
     * Union of activeCouponList and mCommonCouponList
     * @param context
     * @return list of the merged coupons without expired ones
     */
    public List<CommonCoupon> getCommonCouponListMergeDLCoupon(MAActivity context) {
        // A category with id "0" is built only so that getCouponsForView has a category to compare
        // database-only coupons against.
        CommonCouponCategory dummyCommonCouponCategory = new CommonCouponCategory(NO_CATEGORY_ID, "", 0);
        List<CommonCoupon> commonCouponList = getCouponsForView(context, mCommonCouponList, dummyCommonCouponCategory);
        return commonCouponList;
    }

    /**
     * 全クーポンのうち1番新しいリリース日を返す(Repositoryを参照し、マージはしない)
     */
    public DateTime getLatestReleaseDate() {
        DateTime latestDate = null;
        // Reads the server list only. If the first coupon has no release date, latestDate stays
        // null and the next coupon's date becomes the start. Null dates after that are skipped,
        // and an empty list gives null.
        for (CommonCoupon data : mCommonCouponList) {
            if (latestDate == null) {
                latestDate = data.getReleaseDateAsDateTime();
            } else if (data.getReleaseDateAsDateTime() != null &&
                    data.getReleaseDateAsDateTime().isAfter(latestDate)) {
                latestDate = data.getReleaseDateAsDateTime();
            }
        }
        return latestDate;
    }

    /**
     * Called with false only when the response is missing or its stat is not "ok". It is called
     * with true on success and also after a failed time fetch or request.
     */
    interface OnAllFetchFinishListener {
        void onAllFetchFinished(boolean isSuccess);
    }

}
