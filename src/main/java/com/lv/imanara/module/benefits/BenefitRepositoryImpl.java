/*
 * Holds one shared copy of the app benefit list and the favorite-shop benefit list, and fills them
 * page by page from two BaaS calls. fetchAll asks for both first pages together and reports once
 * both have answered; executeRefresh reloads page 1 of one category; executeAddNext asks for the
 * next page of one category when the last stored page was full. Every answer goes through
 * storePage, which either replaces a held list or appends only benefits not yet held, and updates
 * the page index and has-next state that the next call reads. Each fetch keeps its Subscription
 * while in flight, so a newer fetch or cancel can unsubscribe it.
 */
package com.lv.imanara.module.benefits;

import android.content.Context;
import android.text.TextUtils;

import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.manager.LiteralManager;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.base.util.MADateTimeUtil;
import com.lv.imanara.core.maapi.MaBaasApiUtil;
import com.lv.imanara.core.maapi.result.MaBaasApiGetShopBenefitResult;
import com.lv.imanara.core.maapi.result.MaBaasApiGetUserIndividualBenefitResult;
import com.lv.imanara.core.maapi.result.MaBaasApiResult;
import com.lv.imanara.core.maapi.result.entity.BenefitData;
import com.lv.imanara.core.model.actor.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import rx.Observable;
import rx.Observer;
import rx.Subscription;

/**
 * 特典情報保持用。シングルトンパターン
 * アプリ特典・個別特典 (get_user_individual_benefit) とお気に入り店舗の店舗特典 (get_shop_benefit) を
 * それぞれページ単位で取得して保持する。アプリ特典の2ページ目以降と更新はカテゴリーごとに取得する。
 * 取得結果が空のときはダミー特典1件を置き、一覧に「特典なし」の行を出す。
 */
public class BenefitRepositoryImpl implements BenefitRepository {

    /** 店舗特典が無いことを示すダミー特典のID */
    public static final String BENEFIT_ID_DUMMY_SHOP_BENEFIT = "BENEFIT_ID_DUMMY_SHOP_BENEFIT";
    /** アプリ特典が無いことを示すダミー特典のID */
    public static final String BENEFIT_ID_DUMMY_APP_BENEFIT = "BENEFIT_ID_DUMMY_APP_BENEFIT";
    /** アプリ特典 (カテゴリー指定なし) のカテゴリーID */
    public static final String CATEGORY_ID_APP_BENEFIT = "0";
    /** 店舗特典のカテゴリーID (PickUpBenefitsListActivity も同じ値で作る) */
    public static final String CATEGORY_ID_SHOP_BENEFIT = "CATEGORY_ID_SHOP_BENEFIT";
    /** 1ページの件数 */
    static int VIEW_COUNT = 20;

    /**
     * Created lazily by getInstance; every caller shares this one instance and its lists.
     */
    private static BenefitRepositoryImpl INSTANCE;

    /**
     * App benefits of every category in one list, in stored order; categories are picked out later
     * by isInCategory. After any replace it holds at least the app dummy, never zero items.
     */
    private ArrayList<BenefitData> mAppBenefitList = new ArrayList<>();
    /**
     * Favorite-shop benefits across all shops; after a first page with no results it holds only
     * the shop dummy.
     */
    private ArrayList<BenefitData> mShopBenefitList = new ArrayList<>();
    /** 取得済みの最後のページ (1始まり、0は未取得) */
    private int mShopPageIndex = 0;
    /** 次のページがあるか (最後に取得したページが VIEW_COUNT 件に満たなければ終端) */
    private boolean mAppHasNext = false;
    /**
     * Same rule for the shop list; executeAddNext reads it directly, since shop benefits have no
     * categories.
     */
    private boolean mShopHasNext = false;
    /** アプリ特典のカテゴリーごとの取得済みの最後のページと次のページがあるか (未取得のカテゴリーは無い) */
    private final Map<String, Integer> mCategoryPageIndex = new HashMap<>();
    /**
     * Both maps are cleared whenever the all-category first page is stored, so every category
     * starts again from page 1 and falls back to mAppHasNext.
     */
    private final Map<String, Boolean> mCategoryHasNext = new HashMap<>();

    /**
     * Set by fetchAll and read only when both of its pages have answered; cleared after notifying
     * or by cancel, so a late answer then notifies nobody.
     */
    private OnAllFetchFinishListener mOnAllFetchFinishListener;
    /** 実行中のアプリ特典の取得 (カテゴリーID ごと、全カテゴリーは null) */
    private final Map<String, Subscription> mAppSubscriptions = new HashMap<>();
    /**
     * Non-null only between a shop request and its onNext or onError; executeAddNext treats
     * non-null as busy.
     */
    private Subscription mShopSubscription;

    /**
     * Private so that instances come only from getInstance.
     */
    private BenefitRepositoryImpl() {
    }

    // 自身のシングルトンインスタンスを返すメソッド
    public static synchronized BenefitRepositoryImpl getInstance(Context context) {
        // The check runs under the class lock taken by synchronized, so two threads cannot both
        // create an instance. The context argument is not read.
        if (INSTANCE == null) {
            INSTANCE = new BenefitRepositoryImpl();
        }
        return INSTANCE;
    }

    /**
     * 実行中の取得を止める。待っていた fetchAll のリスナーには通知しない。
     */
    public void cancel() {
        // In RxJava, unsubscribing stops further delivery to the Observer, so no page from a
        // stopped request reaches storePage; the stored lists are left as they are.
        for (Subscription subscription : mAppSubscriptions.values()) {
            subscription.unsubscribe();
        }
        mAppSubscriptions.clear();
        if (mShopSubscription != null) {
            mShopSubscription.unsubscribe();
            mShopSubscription = null;
        }
        // A fetchAll counter that still reaches zero afterwards finds no listener and notifies
        // nobody.
        mOnAllFetchFinishListener = null;
    }

    /**
     * fetchAll の完了を待っているリスナーがあるか
     */
    public boolean hasOnAllFetchFinishListener() {
        // True from fetchAll until both of its pages answer or cancel runs.
        return mOnAllFetchFinishListener != null;
    }

    @Override
    public void fetchAll(final OnAllFetchFinishListener listener, final MAActivity activity) {
        // Cancelling first stops any earlier fetchAll or page fetch, so two runs do not share the
        // listener field or race to store a first page.
        cancel();
        mOnAllFetchFinishListener = listener;
        // 0: 残り件数, 1: 失敗件数
        final int[] state = {2, 0};
        PageListener pageListener = new PageListener() {
            @Override
            public void onPageFetched(boolean success, boolean added) {
                state[0]--;
                if (!success) {
                    state[1]++;
                }
                if (state[0] == 0) {
                    LogUtil.d("BenefitRepositoryImpl fetchAll finished failures:" + state[1]);
                    // Read from the field rather than captured, so cancel suppresses this call;
                    // the field is nulled before the call so the listener may start another
                    // fetchAll.
                    OnAllFetchFinishListener l = mOnAllFetchFinishListener;
                    mOnAllFetchFinishListener = null;
                    if (l != null) {
                        l.onAllFetchFinished(state[1] == 0);
                    }
                }
            }
        };
        // categoryId null asks for all categories; storing that first page replaces the whole app
        // list and resets every per-category page.
        fetchAppPage(null, 1, false, activity, pageListener);
        fetchShopPage(1, activity, pageListener);
    }

    @Override
    public void executeRefresh(final BenefitCategory category, final OnRefreshFinishListener listener, final MAActivity activity) {
        // Only success is passed on; whether items changed is dropped.
        PageListener pageListener = new PageListener() {
            @Override
            public void onPageFetched(boolean success, boolean added) {
                if (listener != null) {
                    listener.onRefreshFinished(success);
                }
            }
        };
        if (category.isShopBenefitCategory()) {
            // Page 1 with no category always replaces the whole shop list.
            fetchShopPage(1, activity, pageListener);
        } else {
            // refresh=true makes storePage swap only this category's benefits and keep those of
            // the other categories.
            fetchAppPage(category.getId(), 1, true, activity, pageListener);
        }
    }

    @Override
    public void executeAddNext(final BenefitCategory category, final OnAddNextFinishListener listener, final MAActivity activity) {
        boolean shop = category.isShopBenefitCategory();
        String categoryId = category.getId();
        // カテゴリーのページが未取得なら、全件の1ページ目に続きがあるかで判断する
        boolean hasNext = shop ? mShopHasNext
                : mCategoryHasNext.containsKey(categoryId) ? mCategoryHasNext.get(categoryId) : mAppHasNext;
        // 終端まで取得済み、または取得中のときは追加しない
        if (!hasNext || (shop ? mShopSubscription : mAppSubscriptions.get(categoryId)) != null) {
            // Skipping still answers the listener, with false.
            if (listener != null) {
                listener.onAddNextFinished(false);
            }
            return;
        }
        // added is false on failure and when every item of the page was already held.
        PageListener pageListener = new PageListener() {
            @Override
            public void onPageFetched(boolean success, boolean added) {
                if (listener != null) {
                    listener.onAddNextFinished(added);
                }
            }
        };
        if (shop) {
            fetchShopPage(mShopPageIndex + 1, activity, pageListener);
        } else {
            // A category with no stored page starts at page 1 even if the all-category page
            // already brought its first items; storePage drops those duplicates.
            fetchAppPage(categoryId, (mCategoryPageIndex.containsKey(categoryId) ? mCategoryPageIndex.get(categoryId) : 0) + 1,
                    false, activity, pageListener);
        }
    }

    /**
     * Callback a fetch calls when it ends; added tells whether the stored list gained items.
     */
    private interface PageListener {
        void onPageFetched(boolean success, boolean added);
    }

    /** アプリ特典のページを取得する (categoryId が null なら全カテゴリー、refresh ならカテゴリーの特典を置き換える) */
    private void fetchAppPage(final String categoryId, final int pageIndex, final boolean refresh, final MAActivity activity, final PageListener pageListener) {
        // 全カテゴリーの1ページ目は、取得中のカテゴリーのページも止める (遅れたページを新しい一覧に足さない)
        for (String id : categoryId == null ? new ArrayList<>(mAppSubscriptions.keySet()) : Collections.singletonList(categoryId)) {
            // The key set is copied because removing inside the loop would otherwise change the
            // map being iterated; for a single category only that category's request is stopped.
            Subscription previous = mAppSubscriptions.remove(id);
            if (previous != null) {
                previous.unsubscribe();
            }
        }
        // The key is the category id, or null for all categories, which HashMap allows; a request
        // for one category leaves the all-category request running.
        mAppSubscriptions.put(categoryId, MaBaasApiUtil.execGetUserIndividualBenefit(categoryId, pageIndex, VIEW_COUNT, null, null, null, null,
                activity.getWindowId(), activity.getUserAgent(), new Observer<MaBaasApiGetUserIndividualBenefitResult>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.d("BenefitRepositoryImpl app onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.d("BenefitRepositoryImpl app onError:" + e.getMessage());
                        // Removing the entry marks the category idle again, so executeAddNext may
                        // ask for it again.
                        mAppSubscriptions.remove(categoryId);
                        pageListener.onPageFetched(false, false);
                    }

                    @Override
                    public void onNext(MaBaasApiGetUserIndividualBenefitResult result) {
                        mAppSubscriptions.remove(categoryId);
                        boolean added = false;
                        // A non-ok stat stores nothing and is reported as failure through isOk
                        // below.
                        if (result != null && "ok".equals(result.stat)) {
                            added = storePage(false, categoryId, pageIndex, refresh, result.benefitDataList, activity);
                            // 保持済みの特典だけのページなら、カテゴリーの次のページを続けて取得する
                            if (!added && categoryId != null && mCategoryHasNext.get(categoryId)) {
                                fetchAppPage(categoryId, pageIndex + 1, false, activity, pageListener);
                                return;
                            }
                        }
                        pageListener.onPageFetched(isOk(result), added);
                    }
                }, new ErrorHandler() {
                    @Override
                    public Throwable handleError(RetrofitError cause) {
                        // Returns the Retrofit error unchanged, so onError receives it as is.
                        return cause;
                    }
                }));
    }

    private void fetchShopPage(final int pageIndex, final MAActivity activity, final PageListener pageListener) {
        // Only one shop request runs at a time; a newer one replaces the older.
        if (mShopSubscription != null) {
            mShopSubscription.unsubscribe();
            mShopSubscription = null;
        }
        // お気に入り店舗が無ければ店舗特典も無い
        List<String> favorites = User.getInstance().getFavoriteList(activity.getApplicationContext());
        if (favorites == null || favorites.isEmpty()) {
            // Stored as an empty page, so page 1 leaves only the shop dummy and hasNext becomes
            // false; the listener is called before this method returns.
            boolean added = storePage(true, null, pageIndex, false, null, activity);
            pageListener.onPageFetched(true, added);
            return;
        }
        // Favorite shop ids go as one comma-joined string: ids a and b become "a,b".
        mShopSubscription = MaBaasApiUtil.execGetShopBenefit(TextUtils.join(",", favorites), null, pageIndex, VIEW_COUNT, null,
                activity.getWindowId(), activity.getUserAgent(), new Observer<MaBaasApiGetShopBenefitResult>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.d("BenefitRepositoryImpl shop onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.d("BenefitRepositoryImpl shop onError:" + e.getMessage());
                        // Clearing the field marks the shop list idle, so executeAddNext may ask
                        // again.
                        mShopSubscription = null;
                        pageListener.onPageFetched(false, false);
                    }

                    @Override
                    public void onNext(MaBaasApiGetShopBenefitResult result) {
                        mShopSubscription = null;
                        boolean added = false;
                        if (result != null && "ok".equals(result.stat)) {
                            added = storePage(true, null, pageIndex, false, result.benefitDataList, activity);
                        }
                        pageListener.onPageFetched(isOk(result), added);
                    }
                }, new ErrorHandler() {
                    @Override
                    public Throwable handleError(RetrofitError cause) {
                        return cause;
                    }
                });
    }

    private static boolean isOk(MaBaasApiResult result) {
        // Same test as the inline checks in the onNext callbacks: a non-null result whose stat is
        // "ok".
        return result != null && "ok".equals(result.stat);
    }

    /**
     * 取得したページを保持する。全カテゴリーの1ページ目は置き換え、更新 (refresh) したカテゴリーの1ページ目は
     * そのカテゴリーの特典だけを置き換え、以降 (カテゴリーのページ) は未保持の特典 (ID・種別で判定) だけを末尾に追加する。
     *
     * @return 特典が追加されたか
     */
    private boolean storePage(boolean shop, String categoryId, int pageIndex, boolean refresh, List<BenefitData> page, MAActivity activity) {
        int size = page == null ? 0 : page.size();
        // A null page counts as zero items. A page is full at VIEW_COUNT items: 20 items set
        // hasNext true, 7 set it false.
        boolean hasNext = size >= VIEW_COUNT;
        boolean added;
        // Replace covers the first page of the all-category and shop fetches and a refreshed
        // category's first page; a non-refresh category page 1 from executeAddNext appends
        // instead.
        if (pageIndex == 1 && (categoryId == null || refresh)) {
            ArrayList<BenefitData> kept = new ArrayList<>();
            // Nothing is kept for the all-category and shop cases; on refresh, app benefits
            // outside the category stay ahead of the new page. Example: held [A(cat 5), B(cat 0)]
            // and a refresh of "5" returning [C] gives [B, C].
            for (BenefitData data : categoryId == null ? Collections.<BenefitData>emptyList() : mAppBenefitList) {
                if (!isInCategory(categoryId, data)) {
                    kept.add(data);
                }
            }
            kept.addAll(page == null ? Collections.<BenefitData>emptyList() : page);
            // An empty result becomes a one-item list holding the matching dummy, shop or app.
            ArrayList<BenefitData> prepared = prepareBenefitDataList(kept, activity, !shop, shop);
            if (shop) {
                mShopBenefitList = prepared;
            } else {
                mAppBenefitList = prepared;
            }
            // Any non-empty page counts as added, even if it equals what was held.
            added = size > 0;
        } else {
            // Appends in place to the held list; existing items keep their order.
            ArrayList<BenefitData> list = shop ? mShopBenefitList : mAppBenefitList;
            int before = list.size();
            for (BenefitData data : page == null ? Collections.<BenefitData>emptyList() : page) {
                // Duplicates are matched on benefitId and benefitType together, so the same id
                // with another type is still added.
                if (!contains(list, data)) {
                    list.add(data);
                }
            }
            added = list.size() > before;
        }
        // Page state goes to one of three places: the shop fields, the per-category maps, or
        // mAppHasNext for the all-category page, which also clears the per-category maps.
        if (shop) {
            mShopPageIndex = pageIndex;
            mShopHasNext = hasNext;
        } else if (categoryId != null) {
            mCategoryPageIndex.put(categoryId, pageIndex);
            mCategoryHasNext.put(categoryId, hasNext);
        } else {
            mAppHasNext = hasNext;
            mCategoryPageIndex.clear();
            mCategoryHasNext.clear();
        }
        LogUtil.d("BenefitRepositoryImpl stored " + (shop ? "shop" : "app " + categoryId) + " page:" + pageIndex + " size:" + size + " hasNext:" + hasNext);
        return added;
    }

    private static boolean contains(List<BenefitData> list, BenefitData data) {
        // Linear scan, so appending a page costs list size times page size comparisons;
        // TextUtils.equals lets two null ids or types match.
        for (BenefitData d : list) {
            if (TextUtils.equals(d.benefitId, data.benefitId) && TextUtils.equals(d.benefitType, data.benefitType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 取得した特典を一覧用に整える。特典が無いときは、アプリ特典 (isAppBenefit) / 店舗特典 (isShopBenefit)
     * それぞれのダミー特典1件を返す。
     */
    public ArrayList<BenefitData> prepareBenefitDataList(List<BenefitData> benefitDataList, MAActivity activity,
                                                         boolean isAppBenefit, boolean isShopBenefit) {
        ArrayList<BenefitData> prepared = new ArrayList<>();
        // Non-empty input is copied as is. Empty or null input gives the shop dummy when
        // isShopBenefit is set (checked first), else the app dummy when isAppBenefit is set, else
        // an empty list.
        if (benefitDataList != null && !benefitDataList.isEmpty()) {
            prepared.addAll(benefitDataList);
        } else if (isShopBenefit) {
            // The dummy text comes from the activity's string lookup, so activity is used only
            // when a dummy is made.
            prepared.add(createDummy(BENEFIT_ID_DUMMY_SHOP_BENEFIT, CATEGORY_ID_SHOP_BENEFIT, activity.getStr("benefits_no_shop_benefit")));
        } else if (isAppBenefit) {
            prepared.add(createDummy(BENEFIT_ID_DUMMY_APP_BENEFIT, CATEGORY_ID_APP_BENEFIT, activity.getStr("benefits_no_app_benefit")));
        }
        return prepared;
    }

    private static BenefitData createDummy(String benefitId, String categoryId, String title) {
        // Only id, category id and title are set; the adapter tells a dummy apart by benefitId
        // alone.
        BenefitData dummy = new BenefitData();
        dummy.benefitId = benefitId;
        dummy.categoryId = categoryId;
        dummy.benefitTitle = title;
        return dummy;
    }

    private static boolean isDummy(BenefitData data) {
        // Dummies carry no release date, so getLatestBenefitReleaseDate skips them.
        return BENEFIT_ID_DUMMY_APP_BENEFIT.equals(data.benefitId) || BENEFIT_ID_DUMMY_SHOP_BENEFIT.equals(data.benefitId);
    }

    private static boolean isAppCategoryId(String categoryId) {
        // Null, empty and "0" all count as the uncategorized app category.
        return TextUtils.isEmpty(categoryId) || CATEGORY_ID_APP_BENEFIT.equals(categoryId);
    }

    /**
     * 保持しているアプリ特典のカテゴリー (表示順、カテゴリー指定なしはアプリ特典のカテゴリー) と、最後に店舗特典のカテゴリー
     */
    @Override
    public List<BenefitCategory> getCategoryList() {
        final LiteralManager literal = LiteralManager.getInstance();
        List<BenefitCategory> resultList = new ArrayList<>();
        // Each held app benefit yields a category, with uncategorized ones collapsed to id "0" and
        // order 0. distinct keeps the first benefit seen per id, so a category's name and order
        // come from its first benefit in list order; the result is then sorted by order.
        resultList.addAll(Observable.from(mAppBenefitList)
                .map(data -> isAppCategoryId(data.categoryId)
                        ? new BenefitCategory(CATEGORY_ID_APP_BENEFIT, literal.getStr("app_benefits_list_tab_text"), 0)
                        : new BenefitCategory(data.categoryId, data.categoryName, data.categoryOrder))
                .distinct(BenefitCategory::getId)
                .toSortedList((l, r) -> Integer.compare(l.getOrder(), r.getOrder()))
                .toBlocking().single());
        // Empty only before any app page is stored, since a stored app list holds at least the
        // dummy, whose category is "0".
        if (resultList.isEmpty()) {
            resultList.add(new BenefitCategory(CATEGORY_ID_APP_BENEFIT, literal.getStr("app_benefits_list_tab_text"), 0));
        }
        // Appended after sorting, so the shop tab is always last whatever its order value.
        resultList.add(new BenefitCategory(CATEGORY_ID_SHOP_BENEFIT, literal.getStr("shop_benefits_list_tab_text"), 2));
        return resultList;
    }

    /**
     * カテゴリーの特典 (保持している一覧の順)。店舗特典のカテゴリーは店舗特典すべて。
     */
    @Override
    public ArrayList<BenefitData> getListByCategory(BenefitCategory category) {
        // Always a new list, so callers may change it without touching the held lists.
        ArrayList<BenefitData> result = new ArrayList<>();
        if (category == null) {
            return result;
        }
        if (category.isShopBenefitCategory()) {
            result.addAll(mShopBenefitList);
            return result;
        }
        for (BenefitData data : mAppBenefitList) {
            if (isInCategory(category.getId(), data)) {
                result.add(data);
            }
        }
        return result;
    }

    private static boolean isInCategory(String categoryId, BenefitData data) {
        // For the app category, benefits with a null, empty or "0" category match; any other id
        // must match exactly, so "5" matches only "5".
        return isAppCategoryId(categoryId) ? isAppCategoryId(data.categoryId) : categoryId.equals(data.categoryId);
    }

    /**
     * 保持している特典のうち一番新しい配信開始日時 (特典が無ければ null)
     */
    public DateTime getLatestBenefitReleaseDate() {
        DateTime latest = null;
        // App and shop benefits are walked together; dates that convert to null are skipped, so
        // with only dummies held the result is null.
        List<BenefitData> all = new ArrayList<>(mAppBenefitList);
        all.addAll(mShopBenefitList);
        for (BenefitData data : all) {
            DateTime release = isDummy(data) ? null : MADateTimeUtil.convertFromJSTyyyyMMddHHmmss(data.releaseDay);
            if (release != null && (latest == null || release.isAfter(latest))) {
                latest = release;
            }
        }
        return latest;
    }

    /**
     * lastUpdate より後に配信された特典があるか (lastUpdate が null なら特典があるか)
     */
    public boolean hasNewContents(DateTime lastUpdate) {
        DateTime latest = getLatestBenefitReleaseDate();
        // Example: latest release 10:00 with lastUpdate 09:00 gives true; equal times give false,
        // as isAfter is strict.
        return latest != null && (lastUpdate == null || latest.isAfter(lastUpdate));
    }
}
