/*
 * Stores and reads the app's persisted settings and flags as key/value pairs, with most static
 * getters and setters forwarding to SharedPreferencesUtil under one of the string key constants
 * declared at the top. No values are cached in this class, so a setter's value is what the next
 * getter for the same key sees. A getter chooses the fallback for a missing key in one of two
 * ways: it passes an explicit default, or it calls a one-argument util overload whose default is
 * decided inside SharedPreferencesUtil. init must run before TAG is read. getZoomLevel derives its
 * default from module settings, and getMemberAttributeValue can write a value while reading.
 */
package com.lv.imanara.core.base.manager;

import android.content.Context;

import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.base.util.MapUtil;
import com.lv.imanara.core.base.util.SharedPreferencesUtil;
import com.lv.imanara.core.module.data.ModuleSettingData;
import com.mv.tokai.R;

/**
 * Has only static members, so every caller shares the same key namespace; two methods that use the
 * same key string read and write the same stored value.
 */
public class PreferencesManager {

	/**
	 * Key behind isCommonCouponBadge and setCommonCouponBadge; the stored key text is what
	 * matters, so renaming the constant is harmless but changing its value orphans flags already
	 * saved on devices.
	 */
	private static final String KEY_COMMON_COUPON_BATCH = "key_common_coupon_batch";

	private static final String KEY_VERSION_UP_FIRST = "version_up_first";

	private static final String KEY_VALID_INSTALL_ID = "valid_install_id";

	/**
	 * Keys for the cached commercial's link, id, text, time, resume flag and image; each has its
	 * own getter and setter pair below.
	 */
	public static final String CM_LINK = "CM_LINK";
	public static final String CM_ID = "CM_ID";
	public static final String CM_TEXT = "CM_TEXT";
	public static final String CM_TIME = "CM_TIME";
	public static final String CM_RESUME = "CM_RESUME";
	public static final String CM_IMAGE = "CM_IMAGE";

	/**
	 * Holds the whole commercial value as one string; getCOMMERCIAL and setCOMMERCIAL log it on
	 * every access.
	 */
	public static final String COMMERCIAL = "COMMERCIAL";

	/**
	 * Boolean read by getCreateDbFlag through the one-argument overload, so its unset value comes
	 * from SharedPreferencesUtil.
	 */
	public static final String CREATE_DB_FLAG = "CreateDbFlag";

	public static final String FIRST_INFO_FLAG = "FIRST_INFO_FLAG";

	public static final String PREF_DL_COUPON_FLAG = "DL_COUPON_FLAG";

	private static final String PREF_LAST_PUSH_HISTORY_UPDATE = "LAST_PUSH_HISTORY_UPDATE";
	private static final String PREF_NEWLY_PUSH_HISTORY_FLAG = "NEWLY_PUSH_HISTORY_FLAG";

  /**
   * Backs getNewlyBenefitsFlag and setNewlyBenefitsFlag; the stored key text must stay exactly as
   * written for existing saved values to be found.
   */
  public static final String PREF_NEWIY_BENEFITS_FLAG = "NEWIY_BENEFITS_FLAG";
  public static final String PREF_LAST_APP_BENEFITS_UPDATE = "LAST_APP_BENEFITS_UPDATE";

  private static final String PREF_LAST_COMMON_COUPON_UPDATE = "PREF_LAST_COMMON_COUPON_UPDATE";

  /**
   * The key text is "LAST_UPD", not the constant's name, and getLastUpdateDate and
   * setLastUpdateDate both use it.
   */
  public static final String LAST_UPDATE = "LAST_UPD";

	public static final String PREF_FAVORITE_COUNT = "FAVORITE_COUNT";

	/**
	 * Latitude and longitude are saved as strings, not numbers, and read back with "0" when unset.
	 */
	private static final String PREF_KEY_NAME_LAT = "LAT";
	private static final String PREF_KEY_NAME_LON = "LON";
	public static final String PREF_KEY_NAME_ZOOM_LEVEL = "ZOOM_LEVEL";
	public static final String PREF_KEY_NAME_RANGE = "PREF_KEY_NAME_RANGE";
	public static final String PREF_ALERT_ALTERNATIVE_FLAG = "PREF_ALERT_ALTERNATIVE_FLAG";

	// zipファイルのバージョン
	public static final String ZIP_FILE_VERSION = "ZIP_FILE_VERSION";

	public static final String SAVE_APP_VERSION = "save_app_version";

	/**
	 * One key shared by getGCMCheckKey and getGCMCheckKeyDefaultFalse; the two differ only in the
	 * default they return before anything has been written.
	 */
	public static final String GCM_CHECK_KEY = "gcm_pref_enable";

	/**
	 * Value stored by setImanaraID and returned by getImanaraId.
	 */
	public static final String KEY_IMANARA_ID = "IMANARA_ID";

	public static final String KEY_AGREE_TO_TERMS = "isAgreeToTerms";

	public static final String FIRST_BOOT = "FIRST_BOOT";

	/**
	 * Read with an explicit null default, so callers can tell that no install id has been saved.
	 */
	public static final String INSTALL_ID = "INSTALL_ID";

	public static final String KEY_INTRODUCTION_ALREADY_DISPLAYED = "isIntroductionAlreadyDisplayed";
	public static final String KEY_REGISTER_MEMBER_ALREADY_DISPLAYED = "isRegisterMemberAlreadyDisplayed";

	public static final String KEY_OCR_TUTORIAL_HAS_SHOWN = "key_ocr_tutorial_has_shown";

	public static final String KEY_SHOW_INDUCTION_ADD_FAVORITES_DIALOG = "isShowInductionAddFavoritesDialog";

	public static final String KEY_REGISTER_ATTRIBUTE = "register_attribute";

	public static final String PREF_SKIP_MEMBER_REGISTER = "PREF_SKIP_MEMBER_REGISTER";

	/** お気に入りリスト画面のリストビュー・マップビューの状態を保持するためのkey値 */
	private static final String PREF_CURRENT_STATE_OF_SHOP_SEARCH_RESULT_VIEW = "PREF_CURRENT_STATE_OF_SHOP_SEARCH_RESULT_VIEW";
	/** お気に入りリスト画面の｢クリップとは｣表示の状態を保持するためのkey値 */
	private static final String PREF_CURRENT_STATE_OF_SHOP_SEARCH_CONDITION_VIEW = "PREF_CURRENT_STATE_OF_SHOP_SEARCH_CONDITION_VIEW";
	/** ごみカレンダーカレンダーID */
	public static final String PREF_GARBAGE_CALENDAR_SELECTED_CALENDAR_ID = "PREF_GARBAGE_CALENDAR_SELECTED_CALENDAR_ID";
	/** ごみカレンダー今日のゴミ通知フラグ */
	public static final String PREF_GARBAGE_CALENDAR_TODAY_NOTIFICATION_ENABLE = "PREF_GARBAGE_CALENDAR_TODAY_NOTIFICATION_ENABLE";
	/** ごみカレンダー今日のゴミ通知時刻 */
	public static final String PREF_GARBAGE_CALENDAR_TODAY_NOTIFICATION_TIME = "PREF_GARBAGE_CALENDAR_TODAY_NOTIFICATION_TIME";
	/** ごみカレンダー明日のゴミ通知フラグ */
	public static final String PREF_GARBAGE_CALENDAR_TOMORROW_NOTIFICATION_ENABLE = "PREF_GARBAGE_CALENDAR_TOMORROW_NOTIFICATION_ENABLE";
	/** ごみカレンダー明日のゴミ通知時刻 */
	public static final String PREF_GARBAGE_CALENDAR_TOMORROW_NOTIFICATION_TIME = "PREF_GARBAGE_CALENDAR_TOMORROW_NOTIFICATION_TIME";
	/** ごみカレンダー通知する予定 */
	public static final String PREF_GARBAGE_CALENDAR_SELECTED_ALERT_EVENT_IDS = "PREF_GARBAGE_CALENDAR_SELECTED_ALERT_EVENT_IDS";
	/** ごみカレンダー カレンダー取得初回実行 */
	public static final String PREF_GARBAGE_CALENDAR_EXEC_INITIAL_FETCH_FLAG = "PREF_GARBAGE_CALENDAR_EXEC_INITIAL_FETCH_FLAG";
	/** 位置情報バッヂ 表示数 */
	private static final String PREF_LASTPOS_BADGE_NUM = "PREF_LASTPOS_BADGE_NUM";
	/** お知らせバッヂ 表示数 */
	private static final String PREF_NEWS_BADGE_NUM = "PREF_NEWS_BADGE_NUM";

	/** 最新のCMViewを送信したときのCMID */
	private static final String PREF_LATEST_CMVIEW_SENT_ID = "PREF_LATEST_CMVIEW_SENT_ID";
	/** 最新のCMViewを送信したときの時間 */
	private static final String PREF_LATEST_CMVIEW_SENT_MILLIS = "PREF_LATEST_CMVIEW_SENT_MILLIS";

	/**
	 * おすすめ店舗検索条件「都道府県ID」
	 */
	public static final String PREF_SHOP_SEARCH_CONDITION_PREFECTURE_ID = "PREF_SHOP_SEARCH_CONDITION_PREFECTURE_ID";

	/**
	 * おすすめ店舗検索条件「都道府県名」
	 */
	public static final String PREF_SHOP_SEARCH_CONDITION_PREFECTURE_NAME = "PREF_SHOP_SEARCH_CONDITION_PREFECTURE_NAME";

	/**
	 * おすすめ店舗検索条件「市区町村ID」
	 */
	public static final String PREF_SHOP_SEARCH_CONDITION_MUNICIPALITY_ID = "PREF_SHOP_SEARCH_CONDITION_MUNICIPALITY_ID";

	/**
	 * おすすめ店舗検索条件「市区町村名」
	 */
	public static final String PREF_SHOP_SEARCH_CONDITION_MUNICIPALITY_NAME = "PREF_SHOP_SEARCH_CONDITION_MUNICIPALITY_NAME";

	/**
	 * おすすめ店舗検索条件「業種ID」
	 */
	public static final String PREF_SHOP_SEARCH_CONDITION_BUSINESS_CATEGORY_ID = "PREF_SHOP_SEARCH_CONDITION_BUSINESS_CATEGORY_ID";

	/**
	 * おすすめ店舗検索条件「業種名」
	 */
	public static final String PREF_SHOP_SEARCH_CONDITION_BUSINESS_CATEGORY_NAME = "PREF_SHOP_SEARCH_CONDITION_BUSINESS_CATEGORY_NAME";

	/**
	 * おすすめ店舗検索条件「場所の名前」
	 */
	public static final String PREF_SHOP_SEARCH_CONDITION_NAME_OF_PLACE = "PREF_SHOP_SEARCH_CONDITION_NAME_OF_PLACE";

	/**
	 * おすすめ店舗検索条件「場所の検索距離」
	 */
	public static final String PREF_SHOP_SEARCH_CONDITION_RANGE_OF_PLACE = "PREF_SHOP_SEARCH_CONDITION_RANGE_OF_PLACE";

	/**
	 * おすすめ店舗検索条件「場所の中心の緯度」
	 */
	public static final String PREF_SHOP_SEARCH_CONDITION_CENTRAL_LATITUDE_OF_PLACE = "PREF_SHOP_SEARCH_CONDITION_CENTRAL_LATITUDE_OF_PLACE";

	/**
	 * おすすめ店舗検索条件「場所の中心の経度」
	 */
	public static final String PREF_SHOP_SEARCH_CONDITION_CENTRAL_LONGTITUDE_OF_PLACE = "PREF_SHOP_SEARCH_CONDITION_CENTRAL_LONGTITUDE_OF_PLACE";

	/**
	 * おすすめ店舗検索条件「キーワード」
	 */
	public static final String PREF_SHOP_SEARCH_CONDITION_KEYWORD = "PREF_SHOP_SEARCH_CONDITION_KEYWORD";

	/**
	 * おすすめ店舗検索条件「クーポン検索」
	 */
	public static final String PREF_SHOP_SEARCH_CONDITION_COUPON_ONLY_SEARCH = "PREF_SHOP_SEARCH_CONDITION_COUPON_ONLY_SEARCH";

	/**
	 * Set only by init; it stays null until init has run.
	 */
	public static Context context;

    /**
     * Filled by init from a string resource; it is null before init, so any read of it must come
     * after init.
     */
    public static String TAG;

	/**
	 * Needs a non-null context: getString is called on it immediately, so passing null throws.
	 */
	public static final void init(Context applicatonContext) {
		context = applicatonContext;

        TAG = context.getString(R.string.app_identify_name);
	}

	/**
	 * No default is passed here, so the value before setCreateDbFlag is first called comes from
	 * SharedPreferencesUtil's one-argument getBoolean.
	 */
	public static final boolean getCreateDbFlag() {
		return SharedPreferencesUtil.getBoolean(CREATE_DB_FLAG);
	}

	public static final void setCreateDbFlag(boolean CreateDbFlag) {
		SharedPreferencesUtil.setBoolean(CREATE_DB_FLAG, CreateDbFlag);
	}

	/**
	 * Passes true as the default, so this reads true until setFirstInfoFlag(false) is stored.
	 */
	public static final boolean getFirstInfoFlag() {
		return SharedPreferencesUtil.getBoolean(FIRST_INFO_FLAG, true);
	}

	public static final void setFirstInfoFlag(boolean FirstInfoFlag) {
		SharedPreferencesUtil.setBoolean(FIRST_INFO_FLAG, FirstInfoFlag);
	}

	/**
	 * 最終更新日取得
	 * 
	 * @return
	 */
	public static final String getLastUpdateDate(String dfault) {
		// The caller's dfault is handed to the util as the fallback for a missing key, so a first
		// run sees whatever value the caller chose.
		return SharedPreferencesUtil.getString(PreferencesManager.LAST_UPDATE, dfault);
	}

	/**
	 * 最終更新日保存
	 * 
	 * @param date
	 */
	public static final void setLastUpdateDate(String date) {
		SharedPreferencesUtil.setString(PreferencesManager.LAST_UPDATE, date);
	}

	/**
	 * PreferenceからIncoming用クーポンフラグ取得
	 * 
	 * @return
	 */
	public static final boolean getDLCouponFlag() {
		return SharedPreferencesUtil.getBoolean(PreferencesManager.PREF_DL_COUPON_FLAG);
	}

	/**
	 * Preferenceへ保存
	 * 
	 * @param dlCouponFlag
	 */
	public static final void setDLCouponFlag(boolean dlCouponFlag) {
		SharedPreferencesUtil.setBoolean(PreferencesManager.PREF_DL_COUPON_FLAG, dlCouponFlag);
	}

  /**
   * 新着BenefitsがあるかのFlag取得
   * 
   * @return
   */
  public static final boolean getNewlyBenefitsFlag() {
        return SharedPreferencesUtil.getBoolean(PreferencesManager.PREF_NEWIY_BENEFITS_FLAG);
  }

  /**
   * Preferenceへ保存
   * 
   * @param newlyBenefitsFlag
   */
  public static final void setNewlyBenefitsFlag(boolean newlyBenefitsFlag) {
      SharedPreferencesUtil.setBoolean(PreferencesManager.PREF_NEWIY_BENEFITS_FLAG, newlyBenefitsFlag);
  }

    /**
     * 最終更新日取得
     * 
     * @return
     */
    public static final String getLastAppBenefitsUpdateDate(String dfault) {
        return SharedPreferencesUtil.getString(PreferencesManager.PREF_LAST_APP_BENEFITS_UPDATE, dfault);
    }

    /**
     * 最終更新日保存
     * 
     * @param date
     */
    public static final void setLastAppBenefitsUpdateDate(String date) {
        SharedPreferencesUtil.setString(PreferencesManager.PREF_LAST_APP_BENEFITS_UPDATE, date);
    }

	/**
	 * お気に入りの件数をPreferenceから取得
	 * 
	 * @return
	 */
	public static final int getFavoriteCount() {
		// Uses the one-argument getInt, so the count before the first setFavoriteCount comes from
		// the util's default.
		return SharedPreferencesUtil.getInt(PreferencesManager.PREF_FAVORITE_COUNT);
	}

	/**
	 * お気に入りの件数をPreferenceに登録
	 * 
	 * @param favoriteCount
	 */
	public static final void setFavoriteCount(int favoriteCount) {
		SharedPreferencesUtil.setInt(PreferencesManager.PREF_FAVORITE_COUNT, favoriteCount);
	}

	/**
	 * CM LINKを取得
	 * 
	 * @return
	 */
	public static final String getCM_LINK() {
		// Passes "" as the fallback, unlike getCM_ID and getCM_IMAGE, which use the one-argument
		// overload.
		return SharedPreferencesUtil.getString(PreferencesManager.CM_LINK, "");
	}

	public static final void setCM_LINK(final String link) {
		SharedPreferencesUtil.setString(PreferencesManager.CM_LINK, link);
	}

	/**
	 * COMMERCIALを取得
	 * 
	 * @return
	 */
	public static final String getCOMMERCIAL() {
		// The value is logged at debug level before it is returned, so it appears in the log on
		// every read.
		String strCm = SharedPreferencesUtil.getString(PreferencesManager.COMMERCIAL, "");
		LogUtil.d("CM getCOMMERCIAL: " + strCm);

		return strCm;
	}

	public static final void setCOMMERCIAL(final String commercial) {
		LogUtil.d("CM setCOMMERCIAL: " + commercial);

		SharedPreferencesUtil.setString(PreferencesManager.COMMERCIAL, commercial);
	}

	/**
	 * CM IDを取得
	 * 
	 * @return
	 */
	public static final String getCM_ID() {
		// The missing-key result is left to SharedPreferencesUtil's one-argument getString, which
		// may not match the "" that getCM_LINK and getCM_TEXT return.
		return SharedPreferencesUtil.getString(PreferencesManager.CM_ID);
	}

	public static final void setCM_ID(final String cmid) {
		SharedPreferencesUtil.setString(PreferencesManager.CM_ID, cmid);
	}

	/**
	 * CM TEXTを取得
	 * 
	 * @return
	 */
	public static final String getCM_TEXT() {
		return SharedPreferencesUtil.getString(PreferencesManager.CM_TEXT, "");

	}

	public static final void setCM_TEXT(final String cmtext) {
		SharedPreferencesUtil.setString(PreferencesManager.CM_TEXT, cmtext);
	}

	/**
	 * ZoomLevelをPreferenceから取得
	 * 
	 * @return
	 */
	public static final float getZoomLevel() {
		// A null setting only means that MapUtil's default is not used; the stored zoom level
		// still takes priority over both defaults.
		ModuleSettingData fgMadisonSearchSetting = ModuleSettingManager.getInstance().getShopCouponSearchSetting();
		// Fallback zoom used when no shop coupon search setting exists and no zoom level has been
		// saved.
		double fgMadisonZoomLevel = 14;

		if (fgMadisonSearchSetting != null) {
			// Replaces the fixed 14 only when a search setting is present, so the fallback follows
			// MapUtil whenever that module is configured.
			fgMadisonZoomLevel = MapUtil.getDefaultZoomLevel();
		}

		// A stored zoom always wins. For example, with no setting and nothing saved this returns
		// 14.0f, and after setZoomLevel(16.5f) it returns 16.5f whatever the default is. The
		// double is narrowed to float here.
		return SharedPreferencesUtil.getFloat(PreferencesManager.PREF_KEY_NAME_ZOOM_LEVEL, (float) fgMadisonZoomLevel);
	}

  /**
   * ZoomLevelをPreferenceに登録
   * 
   * @param zoomLevel
   */
  public static final void setZoomLevel(final float zoomLevel) {
    SharedPreferencesUtil.setFloat(PreferencesManager.PREF_KEY_NAME_ZOOM_LEVEL, zoomLevel);
  }

	/**
	 * Rangeをpreferenceから取得
	 * 
	 * @return
	 */
	public static final int getRange() {
		// Returns 0 until setRange is called, so callers should treat 0 as "no range chosen".
		return SharedPreferencesUtil.getInt(PREF_KEY_NAME_RANGE, 0);
	}

	/**
	 * Rangeをpreferenceに登録
	 * 
	 * @param range
	 */
	public static final void setRange(final int range) {
		SharedPreferencesUtil.setInt(PREF_KEY_NAME_RANGE, range);
	}

	/**
	 * CM TIMEを取得
	 * 
	 * @return
	 */
	public static final long getCM_TIME() {
		// A result of 0 means no time has been stored yet; the value is also logged at debug level
		// on every read.
		long time = SharedPreferencesUtil.getLong(PreferencesManager.CM_TIME, 0);

		LogUtil.d("PreferencesManager getCM_TIME: " + time);
		return time;
	}

	public static final void setCM_TIME(final long time) {
		// Logged before the write, so a log line can appear even if the store call then fails.
		LogUtil.d("PreferencesManager setCM_TIME: " + time);

		SharedPreferencesUtil.setLong(PreferencesManager.CM_TIME, time);
	}

	/**
	 * CM RESUMEを取得
	 * 
	 * @return
	 */
	public static final boolean getCM_RESUME() {
		return SharedPreferencesUtil.getBoolean(PreferencesManager.CM_RESUME);
	}

	public static final void setCM_RESUME(final boolean resume) {
		SharedPreferencesUtil.setBoolean(PreferencesManager.CM_RESUME, resume);
	}

	/**
	 * CM IMAGEを取得
	 * 
	 * @return
	 */
	public static final String getCM_IMAGE() {
		// Falls back to the util's own default for a missing key, as getCM_ID does.
		return SharedPreferencesUtil.getString(PreferencesManager.CM_IMAGE);
	}

	public static final void setCM_IMAGE(final String image) {
		SharedPreferencesUtil.setString(PreferencesManager.CM_IMAGE, image);
	}

	/**
	 * 最後に更新した緯度を取得します。
	 * 
	 * @return
	 */
	public static final String getLat() {
		// Returns the string "0" when unset, so a caller that parses it gets 0.0 rather than an
		// error for a first read.
		return SharedPreferencesUtil.getString(PREF_KEY_NAME_LAT, "0");
	}

	/**
	 * 現在の位置情報の緯度を保存します。
	 * 
	 * @param lat
	 */
	public static final void setLat(final String lat) {
		SharedPreferencesUtil.setString(PREF_KEY_NAME_LAT, lat);
	}

	/**
	 * 最後に更新した経度を取得します。
	 * 
	 * @return
	 */
	public static final String getLon() {
		return SharedPreferencesUtil.getString(PREF_KEY_NAME_LON, "0");
	}

  /**
   * 現在の位置情報の経度を保存します。
   * 
   * @param lon
   */
  public static final void setLon(final String lon) {
      SharedPreferencesUtil.setString(PREF_KEY_NAME_LON, lon);
  }

	/****************************** VERSION UP DB RECREATE用 *******************************/

	/**
	 * ZIPファイルのバージョン取得
	 * 
	 * @return
	 */
	public static String getZipFileVersion() {
		// The version string is stored as given; this class does no comparison or parsing of it.
		return SharedPreferencesUtil.getString(ZIP_FILE_VERSION);
	}

	/**
	 * ZIPファイルのバージョン設定
	 * 
	 * @param version
	 */
	public static void setZipFileVersion(String version) {
		SharedPreferencesUtil.setString(ZIP_FILE_VERSION, version);
	}

	/** 初回起動か */
	public static boolean isFirstBoot() {
		// Uses getBooleanNonKeyTrue instead of the plain getBoolean, so the result for a missing
		// key is decided by that util method.
		return SharedPreferencesUtil.getBooleanNonKeyTrue(FIRST_BOOT);
	}

	/** 初回起動フラグ変更 */
	public static void setFirstBoot(final boolean value) {
		SharedPreferencesUtil.setBoolean(FIRST_BOOT, value);
	}

	public static String getInstallId() {
		// An explicit null fallback lets callers check whether an install id has ever been saved.
		return SharedPreferencesUtil.getString(INSTALL_ID, null);
	}

	public static void setInstallId(String value) {
		SharedPreferencesUtil.setString(INSTALL_ID, value);
	}

	public static boolean getGCMCheckKey() {
		// Defaults to true, so this reads true until setGCMCheckKey(false) is saved.
		return SharedPreferencesUtil.getBoolean(PreferencesManager.GCM_CHECK_KEY, true);
	}

	public static void setGCMCheckKey(final boolean active) {
		// Logged at error level on every call, whatever value is passed.
		LogUtil.e("GCMを登録する:" + active);
		SharedPreferencesUtil.setBoolean(PreferencesManager.GCM_CHECK_KEY, active);
	}

	// 初回起動フラグなし
	public static boolean getGCMCheckKeyDefaultFalse() {
		// Reads the same GCM_CHECK_KEY as getGCMCheckKey but defaults to false. For example, on a
		// fresh install getGCMCheckKey returns true while this returns false; after any write both
		// return the stored value.
		return SharedPreferencesUtil.getBoolean(PreferencesManager.GCM_CHECK_KEY, false);
	}

	/**
	 * バージョンアップ前のアプリバージョン取得
	 * 
	 * @return
	 */
	public static String getSavedAppVersionName() {
		// Holds the version saved before an update; it is read through the util's one-argument
		// overload, so its unset value comes from there.
		return SharedPreferencesUtil.getString(SAVE_APP_VERSION);
	}

	/**
	 * バージョンアップ前のアプリバージョン設定
	 * 
	 * @param version
	 */
	public static void setSavedAppVersionName(String version) {
		SharedPreferencesUtil.setString(SAVE_APP_VERSION, version);
	}

	public static void setVersionUpInitFlag(final String version) {
		// The version string itself is the key, so setVersionUpInitFlag("2.0") stores a true
		// boolean under "2.0". Such a key shares the namespace with every constant here, and this
		// method only ever writes true.
		SharedPreferencesUtil.setBoolean(version, true);
	}

	public static Boolean getVersionUpInitFlag(final String version) {
		// Looks up the flag under the raw version string and returns it boxed as a Boolean from
		// the one-argument getBoolean.
		return SharedPreferencesUtil.getBoolean(version);
	}

	public static void setImanaraID(final String imanaraId) {
		SharedPreferencesUtil.setString(KEY_IMANARA_ID, imanaraId);
	}

	public static String getImanaraId() {
		return SharedPreferencesUtil.getString(KEY_IMANARA_ID);
	}

	public static boolean getIsIntroductionAlreadyDisplayed() {
		return SharedPreferencesUtil.getBoolean(KEY_INTRODUCTION_ALREADY_DISPLAYED);
	}

	public static void setIsIntroductionAlreadyDisplayed(final boolean alreadyDisplayed) {
		SharedPreferencesUtil.setBoolean(KEY_INTRODUCTION_ALREADY_DISPLAYED, alreadyDisplayed);
	}

	/**
	 * 利用規約に同意したかどうかを設定します。
	 * 
	 * @param isAgreed
	 */
	public static void setAgreeToTerms(final boolean isAgreed) {
		SharedPreferencesUtil.setBoolean(KEY_AGREE_TO_TERMS, isAgreed);
	}

	/**
	 * 利用規約に同意したかどうかを取得します。
	 * 
	 * @return
	 */
	public static boolean isAgreedToTerms() {
		return SharedPreferencesUtil.getBoolean(KEY_AGREE_TO_TERMS);
	}

	public static boolean isShowInductionAddFavoritesDialog() {
		return SharedPreferencesUtil.getBooleanNonKeyTrue(KEY_SHOW_INDUCTION_ADD_FAVORITES_DIALOG);
	}

	public static void setShowFavoriteDialog(final boolean visible) {
		SharedPreferencesUtil.setBoolean(KEY_SHOW_INDUCTION_ADD_FAVORITES_DIALOG, visible);
	}

	/**
	 * 会員仮登録を終えたかどうかを取得します。
	 * 
	 * @return
	 */
	public static boolean getIsRegisterMemberAlreadyDisplayed() {
		return SharedPreferencesUtil.getBoolean(KEY_REGISTER_MEMBER_ALREADY_DISPLAYED);
	}

	/**
	 * 会員仮登録をすすめていい状態かを変更します。
	 * 
	 * @param alreadyDisplayed
	 */
	public static void setIsRegisterMemberAlreadyDisplayed(final boolean alreadyDisplayed) {
		SharedPreferencesUtil.setBoolean(KEY_REGISTER_MEMBER_ALREADY_DISPLAYED, alreadyDisplayed);
	}

	/**
	 * 会員属性のキーで値を登録します。
	 * 
	 * @param key
	 * @param value
	 */
	public static void setMemberAttributeValue(final String key, final String value) {
		// The attribute key is used unchanged as the storage key, so a key equal to one of the
		// constants above would overwrite that setting.
		SharedPreferencesUtil.setString(key, value);
	}

	/**
	 * 会員属性のキーの値を取得します。
	 * 
	 * @param key
	 * @return
	 */
	public static String getMemberAttributeValue(final String key) {
		String result = "";

		// The key is matched ignoring case, so "PUSH_SETTING_MAXVALU" and "push_setting_maxvalu"
		// both take this branch.
		if ("push_setting_maxvalu".equalsIgnoreCase(key)) {
			// PUSH_SETTING_MAXVALU
			if (!SharedPreferencesUtil.contains(key)) {
				final String value = "1,2,3,4";
				SharedPreferencesUtil.setString(key, value);
				result = value;
			} else {
				// The key is present at this point, so the "" fallback is only used if the util
				// returns it.
				result = SharedPreferencesUtil.getString(key, "");
			}
		} else {
			// Every other attribute key reads as "" until a value has been saved with
			// setMemberAttributeValue.
			result = SharedPreferencesUtil.getString(key, "");
		}

		return result;
	}

	/**
	 * 会員属性項目をすべて登録済みかどうかを取得します。
	 * 
	 * @return true: 登録済み, false: 未登録
	 */
	public static boolean isRegisterAttribute() {
		return SharedPreferencesUtil.getBoolean(KEY_REGISTER_ATTRIBUTE);
	}

	/**
	 * 会員属性項目をすべて登録済みかどうかを保存します。
	 * 
	 * @param value
	 */
	public static void setRegisterAttribute(final boolean value) {
		SharedPreferencesUtil.setBoolean(KEY_REGISTER_ATTRIBUTE, value);
	}
	
	/**
	 * install id 採番済みしているかを取得する
	 * @return
	 */
	public static boolean isValidInstallId() {
	    // Records only whether an install id was issued; the id itself is stored separately under
	    // INSTALL_ID.
	    return SharedPreferencesUtil.getBoolean(KEY_VALID_INSTALL_ID);
	}
	
	/**
	 * install id 採番済みしているかを保存する
	 * @param value
	 */
	public static void setValidInstallId(final boolean value) {
	    SharedPreferencesUtil.setBoolean(KEY_VALID_INSTALL_ID, value);
	}
	
	public static boolean isVersionUpFirst() {
	    return SharedPreferencesUtil.getBoolean(KEY_VERSION_UP_FIRST);
	}
	
	public static void setVersionUpFirst(final boolean value) {
	    SharedPreferencesUtil.setBoolean(KEY_VERSION_UP_FIRST, value);
	}

	public static boolean isCommonCouponBadge() {
		// Reads a boolean stored under KEY_COMMON_COUPON_BATCH and uses the util's default when
		// nothing is saved.
		return SharedPreferencesUtil.getBoolean(KEY_COMMON_COUPON_BATCH);
	}

	public static void setCommonCouponBadge(final boolean value) {
		SharedPreferencesUtil.setBoolean(KEY_COMMON_COUPON_BATCH, value);
	}

	/**
	 * 最終更新日取得
	 * 
	 * @return
	 */
	public static final String getLastPushHistoryUpdateDate(String dfault) {
		return SharedPreferencesUtil.getString(PreferencesManager.PREF_LAST_PUSH_HISTORY_UPDATE, dfault);
	}

	/**
	 * 最終更新日保存
	 * 
	 * @param date
	 */
	public static final void setLastPushHistoryUpdateDate(String date) {
		SharedPreferencesUtil.setString(PreferencesManager.PREF_LAST_PUSH_HISTORY_UPDATE, date);
	}

	/**
	 * 未読フラグ取得
	 * 
	 * @return
	 */
	public static final boolean getNewlyPushHistoryFlag() {
		return SharedPreferencesUtil.getBoolean(PreferencesManager.PREF_NEWLY_PUSH_HISTORY_FLAG);
	}

	/**
	 * Preferenceへ保存
	 * 
	 * @param newlyPushHistoryFlag
	 */
	public static final void setNewlyPushHistoryFlag(boolean newlyPushHistoryFlag) {
		SharedPreferencesUtil.setBoolean(PreferencesManager.PREF_NEWLY_PUSH_HISTORY_FLAG, newlyPushHistoryFlag);
	}

	/**
	 * お気に入りリスト画面の リストビュー・マップビュー状態をPreferenceから取得
	 * 
	 * @return
	 */
	public static boolean getCurrentStateOfShopSearchResultView() {
		// A missing key reads as false, which the setter's parameter name pairs with the map view.
		return SharedPreferencesUtil.getBoolean(PREF_CURRENT_STATE_OF_SHOP_SEARCH_RESULT_VIEW, false);
	}

	/**
	 * お気に入りリスト画面の リストビュー・マップビュー状態をPreferenceに登録
	 * 
	 * @param mapIsFalseListIsTrue
	 */
	public static void setCurrentStateOfShopSearchResultView(final boolean mapIsFalseListIsTrue) {
		// Per the parameter name, true selects the list view and false selects the map view.
		SharedPreferencesUtil.setBoolean(PREF_CURRENT_STATE_OF_SHOP_SEARCH_RESULT_VIEW, mapIsFalseListIsTrue);
	}

	/**
	 * お気に入りリスト画面の クリップ表示状態をPreferenceから取得
	 * 
	 * @return
	 */
	public static boolean getCurrentStateOfShopSearchConditionView() {
		return SharedPreferencesUtil.getBoolean(PREF_CURRENT_STATE_OF_SHOP_SEARCH_CONDITION_VIEW, false);
	}

	/**
	 * お気に入りリスト画面の クリップ表示状態をPreferenceに登録
	 * 
	 * @param viewIsOpen
	 */
	public static void setCurrentStateOfShopSearchConditionView(final boolean viewIsOpen) {
		SharedPreferencesUtil.setBoolean(PREF_CURRENT_STATE_OF_SHOP_SEARCH_CONDITION_VIEW, viewIsOpen);
	}

	/**
	 * ごみカレンダー選択済みカレンダーID取得
	 */
	public static String getSelectedCalendarId() {
		// Returns null when no calendar has been chosen, which callers can use to detect the first
		// selection.
		return SharedPreferencesUtil.getString(PREF_GARBAGE_CALENDAR_SELECTED_CALENDAR_ID, null);
	}

	/**
	 * ごみカレンダー選択済みカレンダーID確定保存
	 */
	public static void setSelectedCalendarId(final String calendarId) {
		SharedPreferencesUtil.setString(PREF_GARBAGE_CALENDAR_SELECTED_CALENDAR_ID, calendarId);
	}

	/**位置バッヂ取得*/
	public static int getLastPosBadgeNum() {
		// Badge counts default to 0, meaning no badge until a number is stored.
		return SharedPreferencesUtil.getInt(PREF_LASTPOS_BADGE_NUM, 0);
	}

	/**位置バッヂセット*/
	public static void setLastPosBadgeNum(int Num) {
		SharedPreferencesUtil.setInt(PREF_LASTPOS_BADGE_NUM, Num);
	}

	/**お知らせバッヂ取得*/
	public static int getNewsBadgeNum() {
		return SharedPreferencesUtil.getInt(PREF_NEWS_BADGE_NUM, 0);
	}

	/**お知らせバッヂセット*/
	public static void setNewsBadgeNum(int Num) {
		SharedPreferencesUtil.setInt(PREF_NEWS_BADGE_NUM, Num);
	}

	/**
	 * The sent CM id and the send time are stored under separate keys, so a caller must set both
	 * for them to describe the same send.
	 */
	public static String getLatestCMViewSentCmid() {
		return SharedPreferencesUtil.getString(PREF_LATEST_CMVIEW_SENT_ID);
	}

	public static long getLatestCMViewSentMillis() {
		return SharedPreferencesUtil.getLong(PREF_LATEST_CMVIEW_SENT_MILLIS, 0);
	}

	/**
	 * Stores only the id; setLatestCMViewSentMillis must also be called to update the matching
	 * time.
	 */
	public static void setLatestCMViewSentCmid(String latestCMViewSentCmid) {
		SharedPreferencesUtil.setString(PREF_LATEST_CMVIEW_SENT_ID, latestCMViewSentCmid);
	}

	public static void setLatestCMViewSentMillis(long latestCMViewSentMillis) {
		SharedPreferencesUtil.setLong(PREF_LATEST_CMVIEW_SENT_MILLIS, latestCMViewSentMillis);
	}

	/**
	 * refreshトークン取得で401エラー
	 */
	public static boolean isRefreshTokenError() {
		// Reads a literal key that is not among the constants and that this class never writes, so
		// whatever sets it elsewhere must use exactly "refreshTokenError".
		return SharedPreferencesUtil.getBoolean("refreshTokenError");
	}

  /**
   * クーポン配信：最終更新日取得
   * 
   * @return
   */
  public static final String getLastCommonCouponUpdateDate(String dfault) {
      // The caller-supplied dfault is returned until setLastCommonCouponUpdateDate stores a date
      // under its own key, which is separate from LAST_UPDATE.
      return SharedPreferencesUtil.getString(PreferencesManager.PREF_LAST_COMMON_COUPON_UPDATE, dfault);
  }

  /**
   * クーポン配信：最終更新日保存
   * 
   * @param date
   */
  public static final void setLastCommonCouponUpdateDate(String date) {
      SharedPreferencesUtil.setString(PreferencesManager.PREF_LAST_COMMON_COUPON_UPDATE, date);
  }
}
