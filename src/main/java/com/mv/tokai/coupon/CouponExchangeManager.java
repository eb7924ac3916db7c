/*
 * Keeps, per coupon ID, the end of the coupon's exchange window as one JSON map of ID to date
 * string in app-private SharedPreferences. It also answers whether that window is still open and
 * how many milliseconds remain. updateExpireTime opens a window, inTime and getRemainTimeMillis
 * read it, and deleteIfExpire rewrites the map keeping only live entries for listed coupons. Each
 * call reloads the whole map and each write replaces it, so the single instance holds no state
 * between calls.
 */
package com.mv.tokai.coupon;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.base.util.MADateTimeUtil;
import com.lv.imanara.core.maapi.result.entity.CommonCoupon;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import rx.Observable;

public class CouponExchangeManager {

    /**
     * Gson needs this captured generic type to rebuild the stored JSON as a HashMap of coupon ID
     * to date string.
     */
    private static final Type TYPE_COUPON_EXPIRES_TIMES = new TypeToken<HashMap<String, String>>() {
    }.getType();

    /**
     * Preference file name; the next constant is the key inside that file holding the JSON map.
     */
    private static final String SHARED_PREF = "PetRgFQJYXLZ67s9fQ2D";
    private static final String COUPON_EXPIRE_TIMES = "8dwry9UirwYKR8Z9aYnK";
    private static CouponExchangeManager sInstance;

    /**
     * Lazily creates the one shared instance on the first call.
     */
    public static CouponExchangeManager getInstance() {
        if (sInstance == null) {
            sInstance = new CouponExchangeManager();
        }
        return sInstance;
    }

    private CouponExchangeManager() {

    }

    /**
     * Returns null when nothing is stored (the empty default parses to null) or when the stored
     * text is not valid JSON, so every caller must handle null.
     */
    private Map<String, String> getCouponExpireTimes(Context context) {
        String json = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)
                .getString(COUPON_EXPIRE_TIMES, "");
        Map<String, String> map = null;
        try {
            map = new Gson().fromJson(json, TYPE_COUPON_EXPIRES_TIMES);
        } catch (JsonSyntaxException e) {
        }
        return map;
    }

    private void setCouponExpireTimes(Context context, Map<String, String> couponExpireTimes) {
        // Serialises the whole map and overwrites the previous value; apply() writes to disk in
        // the background, but later reads in this process already see the new value.
        String json = new Gson().toJson(couponExpireTimes);
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(COUPON_EXPIRE_TIMES, json);
        editor.apply();
    }

    // 交換期限がまだ切れていないか判定
    public boolean inTime(Context context, String couponId, DateTime now) {
        // Returns false when no map is stored or the ID's date cannot be parsed; a missing now
        // instead returns true.
        Map<String, String> couponExpireTimeMap = getCouponExpireTimes(context);
        if (couponExpireTimeMap == null) {
            return false;
        }
        String str = couponExpireTimeMap.get(couponId);
        DateTime expireTime = MADateTimeUtil.convertFromJSTyyyyMMdd(str);
        if (expireTime == null) {
            return false;
        }

        if (now == null) {
            LogUtil.d("CouponExchangeManager#inTime now is null");
            return true;
        }

        // Strictly after, so at exactly the stored end time the window counts as closed.
        return expireTime.isAfter(now.getMillis());
    }

    /**
     * 交換期限の切れたクーポンの期限情報を削除する.
     */
    public void deleteIfExpire(Context context, List<CommonCoupon> coupons, DateTime now) {
        if(now == null){
            LogUtil.d("CouponExchangeManager#deleteIfExpire now is null");
            return;
        }
        Map<String, String> previous = getCouponExpireTimes(context);
        if (previous == null) {
            return;
        }
        // クーポンIDのみのリスト
        List<String> couponIds = Observable.from(coupons).map(commonCoupon -> commonCoupon.commonCouponId).toList().toBlocking().single();

        // Builds a fresh map rather than removing from previous while iterating it. An entry is
        // kept only if its coupon is listed and its end lies after now, e.g. an end at midnight
        // survives a call at 23:00 but not one at midnight.
        Map<String, String> newMap = new HashMap<>();
        for(Map.Entry<String, String> entry : previous.entrySet()){
            if(couponIds.contains(entry.getKey())){
                DateTime time = MADateTimeUtil.convertFromJSTyyyyMMdd(entry.getValue());
                if(time.isAfter(now.getMillis())){
                    newMap.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Rewrites the stored map even when nothing was dropped.
        setCouponExpireTimes(context, newMap);
    }

    public void updateExpireTime(Context context, String id, DateTime now) {
        if(now == null){
            LogUtil.d("CouponExchangeManager#updateExpireTime now is null");
            return;
        }
        Map<String, String> map = getCouponExpireTimes(context);
        if (map == null) {
            map = new HashMap<>();
        }
        // The window ends at the start of the day after now: a call at 15:30 or at 23:59 stores
        // the same next-day midnight, and repeat calls on one day overwrite it with the same
        // value.
        map.put(id, MADateTimeUtil.convertToJSTyyyyMMdd(now.withTimeAtStartOfDay().plusDays(1)));
        setCouponExpireTimes(context, map);
    }

    // 交換期限まで残りmillisを返す
    public long getRemainTimeMillis(Context context, String id, DateTime now) {
        if(now == null){
            LogUtil.d("CouponExchangeManager#getRemainTimeMillis now is null");
            return 0;
        }
        Map<String, String> map = getCouponExpireTimes(context);
        if (map == null) {
            return 0;
        }
        DateTime time = MADateTimeUtil.convertFromJSTyyyyMMdd(map.get(id));
        // Remaining time from now to the stored end as computed by getDurationMillis; 0 is
        // returned earlier when now is missing or no map is stored.
        long duration = MADateTimeUtil.getDurationMillis(now, time);

        return duration;
    }
}
