/*
 * Stores downloaded common coupons in one SQLite table, keeping the key fields and status as
 * columns and the whole coupon as Gson JSON. Reads rebuild each coupon from the JSON and then take
 * its status from the column. Deletes and the status update find rows by the three-part key, built
 * by where and args so that null key parts still match.
 */
package com.lv.imanara.core.base.device.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.lv.imanara.core.base.device.db.helper.DatabaseHelper;
import com.lv.imanara.core.maapi.result.entity.CommonCoupon;

import java.util.ArrayList;

/**
 * ダウンロード済み共通クーポン (status 1: ダウンロード済み, 2: 使用済み).
 * 行は (共通クーポンID, クーポン種別, 交換ID) で識別し、クーポン全体は JSON で保存する.
 */
public class CommonCouponDao {

    private static final String TABLE = DatabaseHelper.TABLE_DL_COMMON_COUPON;
    private static final String[] KEY_COLUMNS = {"common_coupon_id", "coupon_type", "exchange_id"};

    private final DatabaseHelper mHelper;
    private final Gson mGson = new Gson();

    public CommonCouponDao(Context context) {
        mHelper = DatabaseHelper.getInstance(context);
    }

    /** 保存順 (古い順) の全件. */
    public ArrayList<CommonCoupon> selectDLCommonCouponAll() {
        ArrayList<CommonCoupon> list = new ArrayList<>();
        Cursor c = mHelper.getReadableDatabase().query(TABLE, new String[]{"status", "data"}, null, null, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                CommonCoupon coupon = mGson.fromJson(c.getString(1), CommonCoupon.class);
                // The status column wins over the status stored inside the JSON.
                coupon.status = c.getInt(0);
                list.add(coupon);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public long insertDLCommonCoupon(CommonCoupon coupon) {
        ContentValues values = new ContentValues();
        values.put("common_coupon_id", coupon.commonCouponId);
        values.put("coupon_type", coupon.couponType);
        values.put("exchange_id", coupon.exchangeId);
        values.put("status", coupon.status);
        values.put("data", mGson.toJson(coupon));
        // The table has no unique key, so inserting the same key again adds a second row. The
        // result is the new rowid, or -1 on error.
        return mHelper.getWritableDatabase().insert(TABLE, null, values);
    }

    public int deleteDLCommonCoupon(String commonCouponId, String couponType, String exchangeId) {
        String[] key = {commonCouponId, couponType, exchangeId};
        // Removes every row with that key and returns how many were removed.
        return mHelper.getWritableDatabase().delete(TABLE, where(key), args(key));
    }

    /** 使用済み (status 2) にする. 対象行があれば true. */
    public boolean updateExchangeCommonCoupon(String commonCouponId, String couponType, String exchangeId) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String[] key = {commonCouponId, couponType, exchangeId};
        Cursor c = db.query(TABLE, new String[]{"rowid", "data"}, where(key), args(key), null, null, null);
        int updated = 0;
        try {
            while (c.moveToNext()) {
                CommonCoupon coupon = mGson.fromJson(c.getString(1), CommonCoupon.class);
                // Status is set in the JSON as well as in the column, keeping the stored copy in
                // step with it.
                coupon.status = 2;
                ContentValues values = new ContentValues();
                values.put("status", 2);
                values.put("data", mGson.toJson(coupon));
                // Each matching row is updated by its own rowid, so every duplicate with the key
                // becomes used.
                updated += db.update(TABLE, values, "rowid = ?", new String[]{String.valueOf(c.getLong(0))});
            }
        } finally {
            c.close();
        }
        return updated > 0;
    }

    /** キーの条件. null の値は IS NULL で一致させる (null はバインドできないため). */
    private static String where(String[] key) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < key.length; i++) {
            // For example, key {"C1", null, "E9"} gives "common_coupon_id = ? AND coupon_type IS
            // NULL AND exchange_id = ?", matched by args ["C1", "E9"].
            sb.append(i == 0 ? "" : " AND ").append(KEY_COLUMNS[i]).append(key[i] == null ? " IS NULL" : " = ?");
        }
        return sb.toString();
    }

    private static String[] args(String[] key) {
        ArrayList<String> args = new ArrayList<>();
        for (String k : key) {
            // Skips nulls exactly where where wrote IS NULL, keeping each remaining ? aligned with
            // its value.
            if (k != null) args.add(k);
        }
        return args.toArray(new String[0]);
    }
}
