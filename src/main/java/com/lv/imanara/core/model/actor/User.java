/*
 * Keeps app-wide user state behind one shared instance. The selected shop, nearest shop, selected
 * downloaded coupon, selected benefit, selected news item and the downloaded shop coupons are
 * written as serialized objects to private app files through save and load. Location, map center,
 * search view state, favorites and IDs go to preferences through PreferencesManager and
 * SharedPreferencesUtil. Adding or deleting a coupon rewrites the whole list file and then
 * refreshes the downloaded-coupon flag, so isDLCoupon follows the file after each change. Member
 * attributes are saved locally before being sent, and server attribute definitions are fetched
 * with the outcome reported to an optional listener.
 */
package com.lv.imanara.core.model.actor;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.manager.LVWindowManager;
import com.lv.imanara.core.base.manager.MemberAttributeManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.base.util.SharedPreferencesUtil;
import com.lv.imanara.core.base.logic.network.result.ApiResult;
import com.lv.imanara.core.maapi.result.entity.BenefitData;
import com.lv.imanara.core.maapi.result.entity.Shop;
import com.lv.imanara.core.module.data.InfoData;
import com.lv.imanara.core.module.data.LVLocation;
import com.lv.imanara.core.module.data.multi.info;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observer;

/**
 * アプリ利用者の状態. 画面間で受け渡す選択中の店舗・クーポン・特典・お知らせはファイル (*.dat) に、
 * 位置・お気に入り・会員属性などはプリファレンスに保存する.
 */
public class User {

    /**
     * File names for openFileOutput and openFileInput; each file holds one serialized object, and
     * the downloaded coupons file holds an ArrayList of Shop.
     */
    private static final String FILE_SELECTED_SHOP = "selectShopEntity.dat";
    private static final String FILE_SELECTED_DOWNLOADED_COUPON = "selectDownloadCoupon.dat";
    private static final String FILE_NEAREST_SHOP = "nearestShopEntity.dat";
    private static final String FILE_SELECTED_BENEFIT = "selectBenefitData.dat";
    private static final String FILE_SELECTED_NEWS = "selectNewsData.dat";
    private static final String FILE_DOWNLOADED_SHOP_COUPONS = "downloadedShopCoupons.dat";

    /**
     * Shop IDs joined with commas, read and rewritten whole by the favorite methods.
     */
    private static final String PREF_FAVORITE_SHOP_IDS = "FAVORITE_SHOP_IDS";
    /**
     * Latitude and longitude are stored under two separate string keys and combined into an
     * LVLocation again on read.
     */
    private static final String PREF_SHOP_SEARCH_MAP_CENTER_LAT = "SHOP_SEARCH_MAP_CENTER_LAT";
    private static final String PREF_SHOP_SEARCH_MAP_CENTER_LON = "SHOP_SEARCH_MAP_CENTER_LON";

    /** 会員属性の取得結果を受け取る */
    public interface OnServerMemberAttributeUpdatedListener {
        /**
         * success is true only when a result with stat "ok" arrived; an error or any other stat
         * gives false.
         */
        void onUpdated(boolean success);
    }

    /**
     * Eagerly created single instance; the class has no instance fields, so all state lives in
     * files and preferences rather than in memory.
     */
    private static final User INSTANCE = new User();

    private User() {
    }

    public static User getInstance() {
        return INSTANCE;
    }

    // ---- 選択中の店舗・クーポン・特典・お知らせ ----

    public void setSelectedShopEntity(Context context, Shop shop) {
        // Overwrites the previous selection; passing null writes a serialized null, which the
        // getter then returns as null.
        save(context, FILE_SELECTED_SHOP, shop);
    }

    public Shop getSelectedShopEntity(Context context) {
        return (Shop) load(context, FILE_SELECTED_SHOP);
    }

    public void setSelectedDownloadedCoupon(Context context, Shop coupon) {
        save(context, FILE_SELECTED_DOWNLOADED_COUPON, coupon);
    }

    public Shop getSelectedDownloadedCoupon(Context context) {
        return (Shop) load(context, FILE_SELECTED_DOWNLOADED_COUPON);
    }

    /**
     * Uses its own file, so the nearest shop and the selected shop never overwrite each other.
     */
    public void setNearestShopEntity(Context context, Shop shop) {
        save(context, FILE_NEAREST_SHOP, shop);
    }

    public Shop getNearestShopEntity(Context context) {
        return (Shop) load(context, FILE_NEAREST_SHOP);
    }

    public void setSelectedBenefitData(Context context, BenefitData benefitData) {
        save(context, FILE_SELECTED_BENEFIT, benefitData);
    }

    public BenefitData getSelectedBenefitData(Context context) {
        return (BenefitData) load(context, FILE_SELECTED_BENEFIT);
    }

    public void setSelectedNewsData(Context context, InfoData infoData) {
        save(context, FILE_SELECTED_NEWS, infoData);
    }

    public InfoData getSelectedNewsData(Context context) {
        return (InfoData) load(context, FILE_SELECTED_NEWS);
    }

    /**
     * MODE_PRIVATE replaces the file's contents, so each file holds only the latest value. Any
     * exception is logged and swallowed, so callers get no signal that the save failed.
     */
    private static void save(Context context, String fileName, Serializable value) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(value);
        } catch (Exception e) {
            LogUtil.e("User#save " + fileName + " failed: " + e);
        }
    }

    /** 保存されたオブジェクト. 無い・読めない場合は null. */
    private static Object load(Context context, String fileName) {
        // try-with-resources closes the stream on every path. A missing file is the normal
        // never-saved case and returns null without logging; other errors, such as a stored class
        // that no longer deserializes, are logged before returning null.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return in.readObject();
        } catch (FileNotFoundException e) {
            return null;
        } catch (Exception e) {
            LogUtil.e("User#load " + fileName + " failed: " + e);
            return null;
        }
    }

    // ---- 位置 ----

    /** 現在地 (最後に取得した位置. 未取得は "0"). */
    public LVLocation getCurrentLocation() {
        // Builds a new LVLocation on each call from the stored strings, so editing the returned
        // object does not change the stored location; use setCurrentLocation for that.
        return new LVLocation(PreferencesManager.getLat(), PreferencesManager.getLon());
    }

    public void setCurrentLocation(LVLocation location) {
        // A null location throws NullPointerException before anything is written.
        PreferencesManager.setLat(location.getLat());
        PreferencesManager.setLon(location.getLon());
    }

    /** 店舗検索地図の中心を保存する (空の LVLocation で未設定に戻る). */
    public void saveCenterPositionOfShopSearchMap(LVLocation location) {
        SharedPreferencesUtil.setString(PREF_SHOP_SEARCH_MAP_CENTER_LAT, location.getLat());
        SharedPreferencesUtil.setString(PREF_SHOP_SEARCH_MAP_CENTER_LON, location.getLon());
    }

    public LVLocation getCenterPositionOfShopSearchMap() {
        // Returns whatever saveCenterPositionOfShopSearchMap last stored; LVLocation's double
        // getters turn an empty value into 0.
        return new LVLocation(SharedPreferencesUtil.getString(PREF_SHOP_SEARCH_MAP_CENTER_LAT),
                SharedPreferencesUtil.getString(PREF_SHOP_SEARCH_MAP_CENTER_LON));
    }

    /** 店舗検索の結果表示 (true: リスト, false: 地図). */
    public void setSavedCurrentStateOfShopSearchResultView(boolean listIsTrue) {
        PreferencesManager.setCurrentStateOfShopSearchResultView(listIsTrue);
    }

    public boolean getSavedCurrentStateOfShopSearchResultView() {
        return PreferencesManager.getCurrentStateOfShopSearchResultView();
    }

    /** 店舗検索の条件欄の開閉. */
    public void setSavedCurrentStateOfShopSearchConditionView(boolean open) {
        PreferencesManager.setCurrentStateOfShopSearchConditionView(open);
    }

    public boolean getSavedCurrentStateOfShopSearchConditionView() {
        return PreferencesManager.getCurrentStateOfShopSearchConditionView();
    }

    // ---- ダウンロードした店舗クーポン ----

    /** ダウンロードした店舗クーポンがあるか (checkMycoupon で更新). */
    public boolean isDLCoupon() {
        return PreferencesManager.getDLCouponFlag();
    }

    /** 保存されている店舗クーポンの有無を DL クーポンフラグへ反映する. */
    public void checkMycoupon(Context context) {
        // Reloads the coupon file to decide the flag, so it is true only when at least one coupon
        // is stored; a missing or unreadable file counts as empty and clears the flag.
        PreferencesManager.setDLCouponFlag(!getDownloadedShopCouponList(context).isEmpty());
    }

    @SuppressWarnings("unchecked")
    public List<Shop> getDownloadedShopCouponList(Context context) {
        // Within this class the file is written only by the add and delete methods with an
        // ArrayList<Shop>, which matches this cast. A null from load means nothing is saved and
        // yields a new empty list.
        ArrayList<Shop> list = (ArrayList<Shop>) load(context, FILE_DOWNLOADED_SHOP_COUPONS);
        return list != null ? list : new ArrayList<Shop>();
    }

    /** 店舗クーポンを保存する (同じクーポン ID のものは置き換える). */
    public void addDownloadedShopCoupon(Context context, Shop coupon) {
        // Works on a fresh copy and writes the whole list back afterwards.
        ArrayList<Shop> list = new ArrayList<>(getDownloadedShopCouponList(context));
        // Dropping any entry with the same coupon ID before appending keeps IDs unique and moves a
        // re-downloaded coupon to the end: for [A, B, C], adding a new B gives [A, C, B].
        removeCoupon(list, coupon.getCouponId());
        list.add(coupon);
        save(context, FILE_DOWNLOADED_SHOP_COUPONS, list);
        // The flag is recomputed from the file just written, so if the save failed the flag
        // follows whatever the file still holds.
        checkMycoupon(context);
    }

    public void deleteDownloadedShopCoupon(Context context, String couponId) {
        ArrayList<Shop> list = new ArrayList<>(getDownloadedShopCouponList(context));
        // Deleting an ID that is not stored still rewrites the unchanged list and refreshes the
        // flag.
        removeCoupon(list, couponId);
        save(context, FILE_DOWNLOADED_SHOP_COUPONS, list);
        checkMycoupon(context);
    }

    private static void removeCoupon(List<Shop> list, String couponId) {
        // Walks backwards so that removing index i does not shift items still to be checked. Every
        // match is removed, not just the first. TextUtils.equals treats two nulls as equal, so a
        // null couponId removes coupons that have no ID.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(list.get(i).getCouponId(), couponId)) {
                list.remove(i);
            }
        }
    }

    // ---- お気に入り店舗 ----

    /** お気に入り店舗 ID (登録順). */
    public List<String> getFavoriteList(Context context) {
        String ids = SharedPreferencesUtil.getString(PREF_FAVORITE_SHOP_IDS);
        // The empty check avoids returning [""] for an unset value. The result is a new mutable
        // ArrayList, so callers can change it without touching the preference.
        return TextUtils.isEmpty(ids) ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(ids.split(",")));
    }

    public boolean isRegisteringFavorites(Context context) {
        return !getFavoriteList(context).isEmpty();
    }

    public boolean isFavorite(Context context, String shopId) {
        return getFavoriteList(context).contains(shopId);
    }

    public void addFavorite(Context context, String shopId) {
        List<String> ids = getFavoriteList(context);
        // Duplicates are ignored, so each ID appears once and keeps its first position; nothing is
        // written when the ID is already present.
        if (!ids.contains(shopId)) {
            ids.add(shopId);
            SharedPreferencesUtil.setString(PREF_FAVORITE_SHOP_IDS, TextUtils.join(",", ids));
        }
    }

    public void deleteFavorite(Context context, String shopId) {
        List<String> ids = getFavoriteList(context);
        // remove(Object) drops only the first match and returns false when the ID is absent, in
        // which case the preference is not rewritten. Removing the last ID stores an empty string,
        // which getFavoriteList reads back as an empty list.
        if (ids.remove(shopId)) {
            SharedPreferencesUtil.setString(PREF_FAVORITE_SHOP_IDS, TextUtils.join(",", ids));
        }
    }

    /** 端末のお気に入り店舗一覧をサーバへ送る. 結果は handler へ届く. */
    public void sendCurrentFavoriteShops(String windowId, Context context, Handler handler, String userAgent) {
        // The list is read at call time, so favorites changed after this call are not included in
        // the request.
        ApiConnectManager.getInstance().sendFavoriteShops(windowId, context, getFavoriteList(context), handler);
    }

    /** クーポンのあるお気に入り店舗の数 (お気に入りのバッジ). */
    public void setFavoriteShopCouponNum(int num) {
        PreferencesManager.setFavoriteCount(num);
    }

    // ---- ID・会員属性 ----

    /** 端末の顧客 ID (InstallID). */
    public String getCID() {
        return PreferencesManager.getInstallId();
    }

    public String getImanaraId() {
        return PreferencesManager.getImanaraId();
    }

    /** ページで入力された会員属性を保存し、サーバへ送る. */
    public void updateMemberAttribute(Context context, HashMap<String, String> param) {
        // Each entry is stored before the JSON is built, so the request carries these new values
        // together with whatever else createMemberAttributeToJsonData reads. A null param sends
        // the stored attributes unchanged.
        if (param != null) {
            for (Map.Entry<String, String> entry : param.entrySet()) {
                PreferencesManager.setMemberAttributeValue(entry.getKey(), entry.getValue());
            }
        }
        String json = new Gson().toJson(MemberAttributeManager.createMemberAttributeToJsonData());
        // The window ID is derived from the context's class. Send errors are only logged, and the
        // values saved above stay saved whether or not the server accepts them.
        ApiConnectManager.subscribe(ApiConnectManager.getInstance().sendMemberAttribute(
                LVWindowManager.getWindowId(context.getClass()), json), new Observer<ApiResult>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                LogUtil.e("User#updateMemberAttribute send failed: " + e);
            }

            @Override
            public void onNext(ApiResult result) {
                LogUtil.d("User#updateMemberAttribute sent: " + (result == null ? null : result.stat));
            }
        });
    }

    /** サーバから最新の会員情報 (会員属性の項目定義) を取得して保存する. listener は null 可. */
    public void updateServerMemberAttribute(Context context, final OnServerMemberAttributeUpdatedListener listener) {
        ApiConnectManager.subscribe(ApiConnectManager.getInstance().getMemberInfoMulti(
                LVWindowManager.getWindowId(context.getClass())), new Observer<info>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                LogUtil.e("User#updateServerMemberAttribute failed: " + e);
                if (listener != null) listener.onUpdated(false);
            }

            @Override
            public void onNext(info result) {
                // A null result or any stat other than "ok" reports false without passing
                // properties to MemberAttributeManager. The listener is called from onNext or
                // onError, never from onCompleted.
                boolean ok = result != null && "ok".equals(result.stat);
                if (ok) {
                    MemberAttributeManager.setProperties(result.appendAttributeProperties.property);
                }
                if (listener != null) listener.onUpdated(ok);
            }
        });
    }
}
