/*
 * Maps rows of the member-attribute brand master table to ApiBrandListResult.Brand objects. Reads
 * return them as a sorted list, and writes rewrite the whole table inside one transaction.
 */
package com.lv.imanara.core.base.device.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lv.imanara.core.base.device.db.helper.DatabaseHelper;
import com.lv.imanara.core.base.logic.network.result.ApiBrandListResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 会員属性のブランドマスタ.
 */
public class MemberAttributeBrandMasterDao {

    private static final String TABLE = DatabaseHelper.TABLE_MEMBER_ATTRIBUTE_BRAND_MASTER;

    private final DatabaseHelper mHelper;

    public MemberAttributeBrandMasterDao(Context context) {
        mHelper = DatabaseHelper.getInstance(context);
    }

    /** 表示順の全件. */
    public List<ApiBrandListResult.Brand> selectBrandAll() {
        List<ApiBrandListResult.Brand> list = new ArrayList<>();
        // brand_id breaks ties between equal sort_order values, keeping the order the same across
        // reads.
        Cursor c = mHelper.getReadableDatabase().query(TABLE, new String[]{"brand_id", "brand_name", "sort_order"},
                null, null, null, null, "sort_order, brand_id");
        try {
            while (c.moveToNext()) {
                ApiBrandListResult.Brand brand = new ApiBrandListResult.Brand();
                brand.id = c.getString(0);
                brand.name = c.getString(1);
                brand.order = c.getInt(2);
                list.add(brand);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** マスタを受け取ったブランドで置き換える. */
    public void replaceBrandAll(List<ApiBrandListResult.Brand> brands) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Everything is deleted first, so brands missing from the new list disappear.
            db.delete(TABLE, null, null);
            for (ApiBrandListResult.Brand brand : brands) {
                ContentValues values = new ContentValues();
                values.put("brand_id", brand.id);
                values.put("brand_name", brand.name);
                values.put("sort_order", brand.order);
                // brand_id is the primary key, so a list that repeats an id keeps the later entry
                // instead of failing.
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // If this is never reached, for example when an insert or a null brands list throws,
            // endTransaction rolls back and the old master stays as it was.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
