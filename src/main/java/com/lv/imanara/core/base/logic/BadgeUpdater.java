/*
 * Refreshes the app's badge counters. start() fires several independent server queries (nearby
 * coupon count, news, push history, favorite-shop coupons, common coupons) and one local benefits
 * check. It writes each result into PreferencesManager or the User singleton, then calls the
 * listener so the UI can reread the stored values. The four Rx subscriptions are kept in fields so
 * that a repeated start() or a stop() can cancel them. The coupon-count reply comes through a
 * Handler and is muted through mStopped instead. Replies arrive in no fixed order, and the
 * listener may fire once per result.
 */
package com.lv.imanara.core.base.logic;

import android.os.Handler;
import android.os.Message;

import com.lv.imanara.core.base.logic.network.result.ApiCouponCountResult;
import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.CoreUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.base.util.MADateTimeUtil;
import com.lv.imanara.core.maapi.MaBaasApiUtil;
import com.lv.imanara.core.maapi.result.MaBaasApiAppInfoResult;
import com.lv.imanara.core.maapi.result.MaBaasApiGetUserIndividualCouponResult;
import com.lv.imanara.core.maapi.result.MaBaasApiPushHistoryResult;
import com.lv.imanara.core.maapi.result.MaBaasApiShopDetailResult;
import com.lv.imanara.core.maapi.result.entity.Shop;
import com.lv.imanara.core.model.actor.User;
import com.lv.imanara.core.module.data.ModuleSettingData;
import com.lv.imanara.module.benefits.BenefitRepositoryImpl;

import java.util.List;

import org.joda.time.DateTime;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

import rx.Observer;
import rx.Subscription;

public class BadgeUpdater {
    /**
     * One subscription per Rx request. start() unsubscribes each one before replacing it, so
     * calling start() again cancels the earlier in-flight request of the same kind and only the
     * newest reply updates the badge.
     */
    private Subscription mGetCommonCouponApiSubscription;
    private Subscription mPushHistorySubscription;
    private Subscription mAppInfoSubscription;
    private Subscription mFavoriteCouponSubscription;
    private final MAActivity mMAActivity;
    /**
     * Optional. Every result path checks it for null, so results are still stored when no listener
     * is set.
     */
    private OnBadgeUpdatedListener mOnBadgeUpdatedListener;
    /** stop() 後に届いたクーポン枚数の応答は捨てる */
    private boolean mStopped;

    public BadgeUpdater(final MAActivity maActivity) {
        mMAActivity = maActivity;
    }

    public void setOnBadgeUpdatedListener(final OnBadgeUpdatedListener onBadgeUpdatedListener) {
        mOnBadgeUpdatedListener = onBadgeUpdatedListener;
    }

    /**
     * 開始
     */
    public void start() {
        // Cleared on every start so that coupon-count replies for this run are applied; only
        // stop() sets it again.
        mStopped = false;
        // With no activity, start() issues no request and never calls the listener.
        if (mMAActivity != null) {
            {
                LogUtil.d("最終地点の周りにあるクーポン取得");
                // new Handler(Callback) binds to the calling thread's Looper, so start() must run
                // on a thread that has one, and the callback runs on that thread.
                final Handler getLastPositionCouponValueFetchedHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (mStopped) {
                            return true;
                        }
                        ApiCouponCountResult result = (ApiCouponCountResult) msg.obj;
                        // A null reply stores 0, so a failed fetch clears the nearby-coupon badge
                        // instead of keeping an old count.
                        int couponNum = 0;
                        if (result != null) {
                            couponNum = result.getCouponCountToInt();
                        }
                        PreferencesManager.setLastPosBadgeNum(couponNum);
                        if (mOnBadgeUpdatedListener != null) {
                            mOnBadgeUpdatedListener.onBadgeUpdated();
                        }
                        return true;
                    }
                });

                //User mycoupon status check
                User.getInstance().checkMycoupon(mMAActivity.getApplicationContext());
                // This call returns no subscription, which is why its reply is ignored through
                // mStopped rather than cancelled.
                ApiConnectManager.getInstance().getCouponCount(
                        mMAActivity.getWindowId(),
                        mMAActivity,
                        getLastPositionCouponValueFetchedHandler);

            } //end 最終地点の周りにあるクーポン取得
            {
                final DateTime dt = MADateTimeUtil.nowJSTDateTime();
                String strDateTime = null;
                // On first launch strDateTime stays null. Otherwise the stored last update time is
                // sent, with the current JST time formatted as yyyyMMddHHmmss passed as
                // getLastUpdateDate's argument.
                if (PreferencesManager.getFirstInfoFlag()) {
                    //初回起動時は更新日時を送らない
                    strDateTime = null;
                } else {
                    strDateTime = PreferencesManager.getLastUpdateDate(MADateTimeUtil.convertToJSTyyyyMMddHHmmss(dt));
                }
                if (mAppInfoSubscription != null) {
                    mAppInfoSubscription.unsubscribe();
                }
                mAppInfoSubscription = MaBaasApiUtil.execAppInfo(strDateTime, mMAActivity.getWindowId(), mMAActivity.getUserAgent(), new Observer<MaBaasApiAppInfoResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    // Errors are swallowed here and in the other observers, so the stored value
                    // and the listener are left untouched on failure.
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(MaBaasApiAppInfoResult result) {
                        // Only a reply whose stat is "ok" changes the news badge; any other reply
                        // keeps the previous count.
                        if (result != null
                                && "ok".equals(result.stat)) {
                            int newsNum = result.newMatch;
                            PreferencesManager.setNewsBadgeNum(newsNum);
                            if (mOnBadgeUpdatedListener != null) {
                                mOnBadgeUpdatedListener.onBadgeUpdated();
                            }
                        }
                    }
                }, new ErrorHandler() {
                    @Override
                    public Throwable handleError(final RetrofitError cause) {
                        // Returns the Retrofit error unchanged so it reaches onError above.
                        return cause;
                    }
                });
            } // end ニュース記事情報取得
            {
                if (mPushHistorySubscription != null) {
                    mPushHistorySubscription.unsubscribe();
                }
                // Requests page 1 with the stored last push-history update time. The badge only
                // needs to know whether any entry comes back, not the entries themselves.
                int pageIndex = 1;
                int viewCount = 0;
                String strDateTime = null;
                strDateTime = PreferencesManager.getLastPushHistoryUpdateDate(strDateTime);
                mPushHistorySubscription = MaBaasApiUtil.execPushHistory(pageIndex, viewCount, strDateTime, mMAActivity.getWindowId(), mMAActivity.getUserAgent(), new Observer<MaBaasApiPushHistoryResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(MaBaasApiPushHistoryResult result) {
                        if (result != null && "ok".equals(result.stat)) {
                            boolean hasPushHistory = false;
                            // A null or empty list means nothing new; one entry or more raises the
                            // flag.
                            if (result.pushHistoryList != null && (!result.pushHistoryList.isEmpty())) {
                                hasPushHistory = true;
                            }
                            PreferencesManager.setNewlyPushHistoryFlag(hasPushHistory);
                            if (mOnBadgeUpdatedListener != null) {
                                mOnBadgeUpdatedListener.onBadgeUpdated();
                            }
                        }
                    }
                }, new ErrorHandler() {
                    @Override
                    public Throwable handleError(final RetrofitError cause) {
                        return cause;
                    }
                });
            }
            {
                ModuleSettingData favModuleSetting = ModuleSettingManager.getInstance().getModuleSetting("favorite");
                // Runs only when the favorite module is configured and enabled and the user has
                // registered favorites; otherwise the stored favorite coupon count is not touched.
                if (favModuleSetting != null && favModuleSetting.getUse() && (User.getInstance().isRegisteringFavorites(mMAActivity))) {
                    //お気に入りのクーポンがある場合はアイコン出す
                    if (mFavoriteCouponSubscription != null) {
                        mFavoriteCouponSubscription.unsubscribe();
                    }
                    mFavoriteCouponSubscription = MaBaasApiUtil.execShopDetail(User.getInstance().getFavoriteList(mMAActivity), mMAActivity.getWindowId(), mMAActivity.getUserAgent(), new Observer<MaBaasApiShopDetailResult>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onNext(MaBaasApiShopDetailResult result) {
                            // Unlike the other replies, a non-ok or list-less reply still writes 0
                            // and notifies, which resets the favorite-shop coupon badge.
                            int num = 0;
                            if (result != null && "ok".equals(result.stat)) {
                                List<Shop> list = result.getShopList();
                                if (list != null) {
                                    num = CoreUtil.getShopListHasCouponValue(list);
                                }
                            }
                            User.getInstance().setFavoriteShopCouponNum(num);
                            if (mOnBadgeUpdatedListener != null) {
                                mOnBadgeUpdatedListener.onBadgeUpdated();
                            }
                        }
                    }, new ErrorHandler() {
                        @Override
                        public Throwable handleError(RetrofitError cause) {
                            return cause;
                        }
                    });
                }
            }
            {
                //お得コンテンツ
                boolean newly = BenefitRepositoryImpl.getInstance(mMAActivity).hasNewContents(
                        MADateTimeUtil.convertFromJSTyyyyMMddHHmmss(PreferencesManager.getLastAppBenefitsUpdateDate(null))
                );
                // The benefits check runs synchronously inside start(), so this listener call
                // happens before start() returns and before any network reply. The last benefits
                // update time is read from preferences and parsed from JST yyyyMMddHHmmss.
                PreferencesManager.setNewlyBenefitsFlag(newly);
                if (mOnBadgeUpdatedListener != null) {
                    mOnBadgeUpdatedListener.onBadgeUpdated();
                }
            }
            // Common coupons are queried only when that module is enabled. The six null filters
            // are passed through, and only the last common-coupon update time is supplied.
            if (ModuleSettingManager.getInstance().getCommonCouponList().getUse()) {
                //共通クーポンがある場合はアイコン出す
                if (mGetCommonCouponApiSubscription != null) {
                    mGetCommonCouponApiSubscription.unsubscribe();
                }
                mGetCommonCouponApiSubscription = MaBaasApiUtil.execGetUserIndividualCoupon(null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        PreferencesManager.getLastCommonCouponUpdateDate(null),
                        mMAActivity.getWindowId(), mMAActivity.getUserAgent(), new Observer<MaBaasApiGetUserIndividualCouponResult>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                            }

                            @Override
                            public void onNext(MaBaasApiGetUserIndividualCouponResult result) {
                                if (result != null && "ok".equals(result.stat)) {
                                    boolean hasCommonCoupon = false;
                                    // As with push history, the badge is a flag: it is true as
                                    // soon as the common coupon list has one entry.
                                    if (result.commonCouponList != null && !result.commonCouponList.isEmpty()) {
                                        hasCommonCoupon = true;
                                    }
                                    PreferencesManager.setCommonCouponBadge(hasCommonCoupon);
                                    if (mOnBadgeUpdatedListener != null) {
                                        mOnBadgeUpdatedListener.onBadgeUpdated();
                                    }
                                }
                            }
                        }, new ErrorHandler() {
                            @Override
                            public Throwable handleError(final RetrofitError cause) {
                                return cause;
                            }
                        });
            }
        }
    }

    /**
     * Cancels the four subscriptions and drops a pending coupon count, so their pending results no
     * longer update badges or call the listener.
     */
    public void stop() {
        mStopped = true;
        if (mGetCommonCouponApiSubscription != null) {
            mGetCommonCouponApiSubscription.unsubscribe();
        }
        if (mPushHistorySubscription != null) {
            mPushHistorySubscription.unsubscribe();
        }
        if (mAppInfoSubscription != null) {
            mAppInfoSubscription.unsubscribe();
        }
        if (mFavoriteCouponSubscription != null) {
            mFavoriteCouponSubscription.unsubscribe();
        }
    }

    public interface OnBadgeUpdatedListener {
        void onBadgeUpdated();
    }
}
