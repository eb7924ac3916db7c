/*
 * Opens one shared SQLite database through a process-wide SQLiteOpenHelper singleton and defines
 * both tables in onCreate. Callers obtain it with getInstance, and createDatabase forces the first
 * open and records that the database exists.
 */
package com.lv.imanara.core.base.device.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.LogUtil;

/**
 * アプリのデータベース (ダウンロード済み共通クーポン、会員属性のブランドマスタ).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "imanara.db";
    private static final int DB_VERSION = 1;

    public static final String TABLE_DL_COMMON_COUPON = "dl_common_coupon";
    public static final String TABLE_MEMBER_ATTRIBUTE_BRAND_MASTER = "member_attribute_brand_master";

    private static DatabaseHelper sInstance;

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            // Keeps the application context, so the singleton does not hold on to an activity.
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /** データベースを開き (無ければテーブルを作成し)、作成済みフラグを立てる. getInstance の後に呼ぶ. */
    public static void createDatabase() {
        // sInstance is null until getInstance has run, so calling this first throws
        // NullPointerException; the open triggers onCreate when the file is new.
        sInstance.getWritableDatabase();
        PreferencesManager.setCreateDbFlag(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtil.d("DatabaseHelper#onCreate");
        db.execSQL("CREATE TABLE " + TABLE_DL_COMMON_COUPON + " ("
                + "common_coupon_id TEXT, coupon_type TEXT, exchange_id TEXT, status INTEGER, data TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_MEMBER_ATTRIBUTE_BRAND_MASTER + " ("
                + "brand_id TEXT PRIMARY KEY, brand_name TEXT, sort_order INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only when DB_VERSION is raised, and drops both tables, including downloaded
        // coupons, before rebuilding them empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DL_COMMON_COUPON);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEMBER_ATTRIBUTE_BRAND_MASTER);
        onCreate(db);
    }
}
