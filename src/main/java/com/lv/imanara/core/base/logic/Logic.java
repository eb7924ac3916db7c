/*
 * Runs the app's named actions for one MAActivity. Each public method takes a string map of
 * parameters and opens a screen, shows a dialog, starts a web view, or calls, mails, shares or
 * launches another app. Most screen moves go through initTransIntent, which copies every map entry
 * into the Intent as a string extra. Several actions read state held elsewhere rather than the
 * map: the selected shop, news item or coupon in User, and the settings in ModuleSettingManager.
 * gcmCommandTranslate turns a "name:argument" command from a push or URL scheme into one of these
 * calls, gated by terms agreement and per-command enable flags.
 */
package com.lv.imanara.core.base.logic;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.lv.imanara.core.base.device.db.dao.MemberAttributeBrandMasterDao;
import com.lv.imanara.core.base.manager.LiteralManager;
import com.lv.imanara.core.base.manager.MemberAttributeManager;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.CoreUtil;
import com.lv.imanara.core.base.util.DialogUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.base.util.SharedPreferencesUtil;
import com.lv.imanara.core.maapi.result.entity.BenefitData;
import com.lv.imanara.core.maapi.result.entity.Shop;
import com.lv.imanara.core.model.actor.User;
import com.lv.imanara.core.module.data.InfoData;
import com.lv.imanara.core.module.data.InternalWebBrowserSetting;
import com.lv.imanara.core.module.data.ModuleSettingData;
import com.lv.imanara.module.basic.IntroductionActivity;
import com.lv.imanara.module.basic.LicensesActivity;
import com.lv.imanara.module.basic.Multipurpose1Activity;
import com.lv.imanara.module.basic.Multipurpose2Activity;
import com.lv.imanara.module.basic.Multipurpose3Activity;
import com.lv.imanara.module.basic.Multipurpose4Activity;
import com.lv.imanara.module.basic.Multipurpose5Activity;
import com.lv.imanara.module.basic.NativeIntroductionUtil;
import com.lv.imanara.module.basic.SettingActivity;
import com.lv.imanara.module.basic.TopActivity;
import com.lv.imanara.module.benefits.BenefitRepositoryImpl;
import com.lv.imanara.module.benefits.BenefitsDetailActivity;
import com.lv.imanara.module.benefits.BenefitsListActivity;
import com.lv.imanara.module.benefits.PickUpBenefitsListActivity;
import com.lv.imanara.module.codereader.CodeReader;
import com.lv.imanara.module.coupon.common.CommonCouponActivity;
import com.lv.imanara.module.coupon.shop.CouponMainActivity;
import com.lv.imanara.module.coupon.shop.FavoriteShopListActivity;
import com.lv.imanara.module.coupon.shop.MyCouponActivity;
import com.lv.imanara.module.coupon.shop.ShopDetailHtmlActivity;
import com.lv.imanara.module.coupon.shop.ShopListActivity;
import com.lv.imanara.module.coupon.shop.ShopMapActivity;
import com.lv.imanara.module.eventlist.CalendarActivity;
import com.lv.imanara.module.eventlist.EventListActivity;
import com.lv.imanara.module.gallery.GalleryListActivity;
import com.lv.imanara.module.member.MemberAttributeEditorActivity;
import com.lv.imanara.module.member.MembershipCardActivity;
import com.lv.imanara.module.news.NewsActivity;
import com.lv.imanara.module.news.NewsDetailActivity;
import com.lv.imanara.module.point.PointCardActivity;
import com.lv.imanara.module.pushbox.PushBoxActivity;
import com.lv.imanara.module.reciptocr.ReceiptOCRReader;
import com.lv.imanara.module.stamp.ExplicitCheckInExecutor;
import com.lv.imanara.module.stamp.StampCardActivity;
import com.lv.imanara.module.stamp.StampRallyActivity;
import com.mv.tokai.R;
import com.mv.tokai.memberregister.MemberRegisterActivity;
import com.mv.tokai.util.TokenUtil;
import com.mv.tokai.util.WaonDialogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Its only state is the activity passed to the constructor. Every navigation, dialog and
 * permission request goes through that activity, so calls are only meaningful while it is alive.
 */
public class Logic {

  // 画面遷移のパラメータ（キーのみ）
  public static final String PARAM_KEY_SHOW_MAP_TARGET = "PARAM_KEY_SHOW_MAP_TARGET"; // マップ画面を表示する時に渡すパラメータ（店舗選択マップ or チェックポイントマップ）
  /**
   * Private, so outside callers cannot name this key. Within this class, transShopDetail and
   * getParamShopId read it, and a shop_detail command with an argument writes it.
   */
  private static final String PARAM_KEY_SHOP_ID = "PARAM_KEY_SHOP_ID"; // 店舗IDのキー
  public static final String PARAM_KEY_OUTSIDE_TITLE = "PARAM_KEY_OUTSIDE_TITLE"; // 外部HTML表示時のタイトル
  public static final String PARAM_KEY_OUTSIDE_URL = "PARAM_KEY_OUTSIDE_URL"; // タイトル付き汎用WebView表示時のURL
  public static final String PARAM_KEY_REDIRECT_PARAM = "PARAM_KEY_REDIRECT_PARAM"; // リダイレクト先パラメータ
  public static final String PARAM_KEY_BROWSE_TYPE = "PARAM_KEY_BROWSE_TYPE"; // ブラウズタイプ
  /**
   * Only the exact value "true" (VALUE_STRING_TRUE) counts as set. checkParamToBoolean treats
   * null, "TRUE" or any other text as false, and a set flag hides the web view's back button.
   */
  public static final String PARAM_TAB_PUSH_FLAG = "PARAM_TAB_PUSH_FLAG"; // タブバーからプッシュ遷移かタブバーから遷移かを示すフラグ

  private static final String PARAM_KEY_TEL = "PARAM_KEY_TEL"; // 電話番号のキー
  /**
   * In transWebContents only the literal "false" hides the button. A missing key or any other
   * value leaves the choice to PARAM_TAB_PUSH_FLAG.
   */
  public static final String PARAM_SHOW_RETURN_BUTTON = "PARAM_SHOW_RETURN_BUTTON"; // ヘッダーに戻るボタンを表示するかどうか

  public static final String PARAM_KEY_MENU_TITLE = "PARAM_KEY_MENU_TITLE"; // メニュータイトルのキー

  private static final String PARAM_KEY_MAIL_ADDRESS = "PARAM_KEY_MAIL_ADDRESS"; // 宛先アドレス
  private static final String PARAM_KEY_MAIL_TITLE = "PARAM_KEY_MAIL_TITLE"; // メール件名
  private static final String PARAM_KEY_MAIL_TEXT = "PARAM_KEY_MAIL_TEXT"; // メール本文
  private static final String PARAM_KEY_NOTICE_TITLE = "PARAM_KEY_NOTICE_TITLE"; // お知らせ用のダイアログ表示用タイトル
  private static final String PARAM_KEY_NOTICE_MESSAGE = "PARAM_KEY_NOTICE_MESSAGE"; // お知らせ用のダイアログのメッセージ

  public static final String PARAM_KEY_STAMPCARD_ID = "PARAM_KEY_STAMPCARD_ID"; // スタンプカードIDのキー
  public static final String PARAM_KEY_STAMPRALLY_ID = "PARAM_KEY_STAMPRALLY_ID"; // スタンプラリーIDのキー

  public static final String PARAM_KEY_MENU_ID = "PARAM_KEY_MENU_ID";//メニューID
  
  // 画面遷移のパラメータ（値）
  public static final String VALUE_STRING_TRUE = "true";

  // 他アプリ起動・インストール用のキー
  private static final String ANDROID_PACKAGE_NAME = "ANDROID_PACKAGE_NAME";
  private static final String ANDROID_CLASS_NAME = "ANDROID_CLASS_NAME";
  /**
   * When a confirmation message is empty or absent, runOtherApp acts at once. Otherwise it first
   * asks in an OK/Cancel dialog that shows this text.
   */
  private static final String RUN_CONFIRMATION_MESSAGE = "RUN_CONFIRMATION_MESSAGE";
  private static final String INSTALL_CONFIRMATION_MESSAGE = "INSTALL_CONFIRMATION_MESSAGE";
  /**
   * A non-empty download site takes priority over the store. navigateToInstallApp opens it through
   * transWebContents and uses ANDROID_APPLICATION_ID only when the site is empty.
   */
  private static final String ANDROID_DL_SITE = "ANDROID_DL_SITE";
  /**
   * In runApp, a non-empty URL scheme takes priority over the package and class names.
   */
  private static final String ANDROID_URL_SCHEME = "ANDROID_URL_SCHEME";
  private static final String ANDROID_APPLICATION_ID = "ANDROID_APPLICATION_ID";

  //他アプリ起動用パラメータ
  private static final String PARAM_OTHER_APP_PACKAGE_NAME = "PARAM_OTHER_APP_PACKAGE_NAME";
  /**
   * startOtherAppli copies these three values into the ANDROID_PACKAGE_NAME, ANDROID_CLASS_NAME
   * and ANDROID_DL_SITE keys of the same map before passing the map to runOtherApp.
   */
  private static final String PARAM_OTHER_APP_CLASS_NAME = "PARAM_OTHER_APP_CLASS_NAME";
  private static final String PARAM_OTHER_APP_URL = "PARAM_OTHER_APP_URL";

  //アプリのバージョンアップの種別用パラメータ
  private static final String PARAM_KEY_VERSIONUP_TYPE = "PARAM_KEY_VERSIONUP_TYPE";

  //要機能追加：画面遷移タイプごとに定数を設ける事
  public static final String COMMAND_TRANS_NEWS = "news"; // お知らせ一覧
  /**
   * gcmCommandTranslate compares command names, case-sensitively, with the text before the first
   * colon of a command string. Each name runs only when its enable flag in the direct-launch
   * setting is true.
   */
  public static final String COMMAND_TRANS_MULTIPURPOSE_1 = "multipurpose1"; // 多目的1
  public static final String COMMAND_TRANS_MULTIPURPOSE_2 = "multipurpose2"; // 多目的2
  public static final String COMMAND_TRANS_MULTIPURPOSE_3 = "multipurpose3"; // 多目的3
  public static final String COMMAND_TRANS_MULTIPURPOSE_4 = "multipurpose4"; // 多目的4
  public static final String COMMAND_TRANS_MULTIPURPOSE_5 = "multipurpose5"; // 多目的5
  public static final String COMMAND_TRANS_MEMBER_ATTRIBUTE = "memberattribute"; // 会員属性
  public static final String COMMAND_TRANS_SHOP_LIST = "shop_list"; // 店舗一覧
  public static final String COMMAND_TRANS_SHOP_SEARCH = "shop_search"; // 店舗検索
  public static final String COMMAND_TRANS_SHOP_FAVORITE = "shop_favorite"; // 店舗FAV
  public static final String COMMAND_TRANS_SHOP_DETAIL = "shop_detail"; // 店舗詳細
  /**
   * All four coupon names share the single enable_common_coupon flag. They differ only in the
   * coupon_type they pass, "1" to "4".
   */
  public static final String COMMAND_COMMON_COUPON = "common_coupon"; // 全店共通クーポン
  public static final String COMMAND_INDIVIDUAL_COUPON = "individual_coupon"; // 個店クーポン
  public static final String COMMAND_COMMON_CHECK_IN_ACTIVE_COUPON = "common_active_coupon"; // 全店共通アクティブクーポン
  public static final String COMMAND_INDIVIDUAL_CHECK_IN_ACTIVE_COUPON = "individual_active_coupon"; // 個店アクティブクーポン
  public static final String COMMAND_TRANS_GALERRY = "gallery"; // ギャラリー
  public static final String COMMAND_TRANS_PUSHBOX = "pushbox";//プッシュボックス
  public static final String COMMAND_TRANS_BENEFIT_APP = "benefit_app";//全店共通特典画面へ遷移
  public static final String COMMAND_TRANS_BENEFIT_STORE = "benefit_store";//店舗別特典画面へ遷移
  /**
   * Shares the enable_benefit_app flag with benefit_app instead of having a flag of its own.
   */
  public static final String COMMAND_TRANS_BENEFIT_INDIVIDUAL= "benefit_individual";//個人別特典画面へ遷移
  public static final String COMMAND_TRANS_EVENTLIST= "eventlist";//イベントリスト
  public static final String COMMAND_TRANS_CALENDAR= "calendar";//カレンダー画面
  public static final String COMMAND_TRANS_SCRATCH = "scratch";//スクラッチ画面
  public static final String COMMAND_TRANS_MEMBERSHIP_CARD = "membershipcard";//会員証画面
  public static final String COMMAND_TRANS_STAMP_CARD = "stamp";//スタンプカード画面
  public static final String COMMAND_TRANS_STAMP_RALLY = "stamp_rally";//スタンプラリー画面
  /**
   * Runs checkIn instead of opening a screen, gated by enable_checkin.
   */
  public static final String COMMAND_TRANS_CHECKIN = "check_in";
  public static final String COMMAND_TRANS_POINTCARD = "pointcard";
  public static final String COMMAND_TRANS_RECIPT_OCR = "receipt_ocr";//レシートOCR
  /**
   * Unlike the other names, this one is acted on only when the command came from a URL scheme, and
   * it needs no enable flag.
   */
  public static final String COMMAND_TRANS_WEB = "web";//WebContent

  /**
   * The activity every action works through. It starts the next screens, hosts the dialogs, asks
   * for permissions and is finished by closeScreen. Nothing replaces it after construction.
   */
  private MAActivity mMAActivity;

  public Logic(MAActivity activity) {
    mMAActivity = activity;
  }

  /**
   * Opens dest from the current activity. setFlags replaces any existing flags, so the Intent
   * carries exactly one: CLEAR_TOP when pushFlag is true, NEW_TASK otherwise. A null map sends no
   * extras. Otherwise every entry becomes a String extra under its own key, so the target screen
   * receives exactly the keys the caller or the helper methods put in.
   */
  private void initTransIntent(HashMap<String, String> param, Class<?> dest, boolean pushFlag) {
    Intent transIntent = new Intent(mMAActivity, dest);
    if (pushFlag) {
      // 遷移元のActivityをスタックから削除
      transIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    } else {
      // Used with pushFlag false, which this class passes for shop detail, news detail,
      // introduction, membership card, stamp card, stamp rally and point card.
      transIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    if (param != null) {
      for (Map.Entry<String, String> entry : param.entrySet()) {
        transIntent.putExtra(entry.getKey(), entry.getValue());
      }
    }
    mMAActivity.startActivity(transIntent);
    // Zero resource IDs turn off both the enter and exit animations, so the new screen appears
    // without a transition.
    mMAActivity.overridePendingTransition(0, 0);
  }

  /**
   * Ignores param. Acts as if the first tab bar item were tapped, then finishes this activity so
   * it is removed instead of staying under the new screen. An empty tab bar item list makes get(0)
   * throw.
   */
  public void transTopAndClearStack(final HashMap<String, String> param) {
    TabBarController.onTappedBottomNavigationItem(
        ModuleSettingManager.getInstance().getTabBarItemDataList().get(0),
        mMAActivity);
    mMAActivity.finish();
  }

  
  /**
   * Opens the top screen with CLEAR_TOP and keeps this activity, unlike transTopAndClearStack,
   * which also finishes it.
   */
  public void transTop(final HashMap<String, String> param) {
    initTransIntent(param, TopActivity.class, true);
  }

  public void transMap(final HashMap<String, String> param) {
    // The shop_search command lands here, and the screen opened is CouponMainActivity.
    initTransIntent(param, CouponMainActivity.class, true);
  }

  /**
   * The map must not be null. With an empty or missing shop ID nothing happens. Otherwise the shop
   * is fetched first, and the screen opens only in onFetched, after the callback has stored the
   * shop as User's selected shop.
   */
  public void transShopDetail(final HashMap<String, String> param) {
    String shopID = param.get(PARAM_KEY_SHOP_ID);
    if (!TextUtils.isEmpty(shopID)) {
      final ShopFetcher shopFetcher = new ShopFetcher(mMAActivity, shopID);
      shopFetcher.setShopFetchListener(new ShopFetcher.ShopFetchListener() {
        @Override
        public void onFetched(Shop shop) {
          // The selected shop must be set before the screen starts, because the Intent holds only
          // the map's strings and so carries the shop ID but not the Shop object.
          User.getInstance().setSelectedShopEntity(mMAActivity, shop);
          initTransIntent(param, ShopDetailHtmlActivity.class, false);
        }
      });
      shopFetcher.fetch();
    }
  }


  /**
   * Opens shop detail for the nearest shop known to User. When there is none, nothing happens and
   * no message is shown.
   */
  public void transNearestShopInfo(final HashMap<String, String> param) {
    Shop shop = User.getInstance().getNearestShopEntity(mMAActivity);
    if (shop != null) {
      User.getInstance().setSelectedShopEntity(mMAActivity, shop);
      initTransIntent(param, ShopDetailHtmlActivity.class, false);
    }
  }

  public void transMyCoupon(final HashMap<String, String> param) {
    initTransIntent(param, MyCouponActivity.class, true);
  }

  public void transSetting(final HashMap<String, String> param) {
    initTransIntent(param, SettingActivity.class, true);
  }

  public void transFavorite(final HashMap<String, String> param) {
    initTransIntent(param, FavoriteShopListActivity.class, true);
  }

  public void transShopList(final HashMap<String, String> param) {
    initTransIntent(param, ShopListActivity.class, true);
  }

  /**
   * Writes the selected benefit's ID and type into the caller's own map, replacing any earlier
   * values under those keys, then opens the shop list. With no selected benefit, the list opens
   * with the map unchanged.
   */
  public void transShopListWithSelectedBenefit(final HashMap<String, String> param) {
    BenefitData benefitData = User.getInstance().getSelectedBenefitData(mMAActivity);
    if (benefitData != null) {
      param.put("EXTRA_KEY_BENEFIT_ID", benefitData.benefitId);
      param.put("EXTRA_KEY_BENEFIT_TYPE", benefitData.benefitType);
    }
    initTransIntent(param, ShopListActivity.class, true);
  }

  public void transCommonCouponList(final HashMap<String, String> param) {
    initTransIntent(param, CommonCouponActivity.class, true);
  }

  public void transMenu(final HashMap<String, String> param) {
    // The gallery command lands here, and the screen opened is GalleryListActivity.
    initTransIntent(param, GalleryListActivity.class, true);
  }

  public void transNews(final HashMap<String, String> param) {
    initTransIntent(param, NewsActivity.class, true);
  }

  public void transNewsDetail(final HashMap<String, String> param) {
    // A detail screen, so it uses NEW_TASK instead of CLEAR_TOP, as the other detail and card
    // screens in this class do.
    initTransIntent(param, NewsDetailActivity.class, false);
  }

  public void transMultipurpose1(final HashMap<String, String> param) {
    initTransIntent(param, Multipurpose1Activity.class, true);
  }

  public void transMultipurpose2(final HashMap<String, String> param) {
    initTransIntent(param, Multipurpose2Activity.class, true);
  }

  public void transMultipurpose3(final HashMap<String, String> param) {
    initTransIntent(param, Multipurpose3Activity.class, true);
  }

  public void transMultipurpose4(final HashMap<String, String> param) {
    initTransIntent(param, Multipurpose4Activity.class, true);
  }

  public void transMultipurpose5(final HashMap<String, String> param) {
    initTransIntent(param, Multipurpose5Activity.class, true);
  }

  /**
   * The reader starts only after camera permission is granted. A denial is ignored without
   * feedback because onDenied is empty.
   */
  public void transBarcodeReader(final HashMap<String, String> param) {
    mMAActivity.requestCameraPermissionWithCheck(new PermissionsCallback() {
      @Override
      public void onPermitted() {
        CodeReader.readBarcode(mMAActivity);
      }

      @Override
      public void onDenied() {
      }
    });
  }

  /**
   * Same permission flow as transBarcodeReader, but starts the QR reader.
   */
  public void transQRCodeReader(final HashMap<String, String> param) {
    mMAActivity.requestCameraPermissionWithCheck(new PermissionsCallback() {
      @Override
      public void onPermitted() {
        CodeReader.readQRCode(mMAActivity);
      }

      @Override
      public void onDenied() {
      }
    });
  }

  /**
   * イントロダクションの種別に応じてイントロダクションを表示する.
   *
   * @param param パラメータ
   */
  public void transIntroduction(final HashMap<String, String> param) {
    // getIntroductionType is read once per comparison. "native" starts the native flow, and
    // "commonResource" opens IntroductionActivity without clearing the stack. Any other value does
    // nothing, including the "none" returned when there is no opening setting.
    if ("native".equals(getIntroductionType())) {
      NativeIntroductionUtil.startNativeIntroduction(mMAActivity);
    } else if ("commonResource".equals(getIntroductionType())) {
      initTransIntent(param, IntroductionActivity.class, false);
    }
  }

  /**
   * Falls back to "none" when there is no opening setting, which transIntroduction treats as no
   * introduction.
   */
  private String getIntroductionType() {
    ModuleSettingData opening = ModuleSettingManager.getInstance().getOpening();
    return opening == null ? "none" : opening.getString("showIntroduction");
  }

  /**
   * Ignores param and leaves all brightness handling to CoreUtil.
   */
  public void brightnessIncrease(final HashMap<String, String> param) {
    CoreUtil.brightnessIncrease(mMAActivity);
  }

  /**
   * 現在の画面を閉じる.
   *
   * @param param 不使用
   */
  public void closeScreen(final HashMap<String, String> param) {
    // RESULT_OK is set before finish so that a screen that started this one for a result receives
    // it. Any exception from either call is logged and not rethrown.
    if (mMAActivity != null) {
      try {
        mMAActivity.setResult(Activity.RESULT_OK);
        mMAActivity.finish();
      } catch (Exception e) {
        LogUtil.e(e.toString());
      }
    }
  }

  /**
   * Opens the selected news item's link with no redirect parameter, without forcing the internal
   * browser and with no custom settings. With no selected news item, nothing happens.
   */
  public void transWebContentsOfSelectedNewsData(final HashMap<String, String> param) {
    InfoData info = User.getInstance().getSelectedNewsData(mMAActivity);
    if (info != null) {
      CoreUtil.startWebBrowser(mMAActivity, info.getLink_url(), null, false, null);
    }
  }

  // タブバーからの遷移フラグが"true"かどうか
  private boolean checkParamToBoolean(HashMap<String, String> param) {
    // For example, "true" gives true, while "True", "1", null or a missing key give false, because
    // only an exact equals match counts. The map itself must not be null.
    String value = param.get(PARAM_TAB_PUSH_FLAG);
    return value != null && value.equals(VALUE_STRING_TRUE);
  }

  /**
   * The back button shows unless the tab-bar flag is exactly "true".
   */
  private boolean isVisibleBackButton(HashMap<String, String> param) {
    return !checkParamToBoolean(param);
  }

  /**
   * A null map is ignored. A map without the phone key passes null on to CoreUtil.
   */
  public void callTelephone(final HashMap<String, String> param) {
    if (param != null) {
      CoreUtil.callTelephone(mMAActivity, param.get(PARAM_KEY_TEL));
    }
  }

  /**
   * Reads the number from User's selected shop, not from param. A shop must already be selected,
   * since getTel is called on the result directly.
   */
  public void callTelephonetoSelectedShop(final HashMap<String, String> param) {
    Shop shop = User.getInstance().getSelectedShopEntity(mMAActivity);
    CoreUtil.callTelephone(mMAActivity, shop.getTel());
  }

  /**
   * Same as callTelephonetoSelectedShop, but reads the shop held as User's selected downloaded
   * coupon.
   */
  public void callTelephoneToSelectedMyCoupon(final HashMap<String, String> param) {
    Shop shop = User.getInstance().getSelectedDownloadedCoupon(mMAActivity);
    CoreUtil.callTelephone(mMAActivity, shop.getTel());
  }

  public void showToiawaseDialog(final HashMap<String, String> param) {
    DialogUtil.showToiawaseDialog(mMAActivity);
  }

  public void showPushSettingDialog(final HashMap<String, String> param) {
    DialogUtil.showGCMSettingDlg(mMAActivity);
  }

  /**
   * Builds the in-app browser settings from the map. A null map does nothing. Only the exact
   * browse type "int" opens the internal browser; "ext", null or any other value does not.
   * appendCID and appendImanaraID go through Boolean.parseBoolean, so "true" in any letter case
   * turns them on, and null or other text leaves them off.
   */
  public void transWebContents(final HashMap<String, String> param) {
    if (param != null) {
      
      boolean isVisibleBackButton = isVisibleBackButton(param);
      
      // For example, no tab flag plus PARAM_SHOW_RETURN_BUTTON "false" gives no back button. A tab
      // flag of "true" hides it whatever this key says.
      if (isVisibleBackButton && "false".equals(param.get(PARAM_SHOW_RETURN_BUTTON))) {
        isVisibleBackButton = false;
      }
      
      InternalWebBrowserSetting browserSetting = 
          new InternalWebBrowserSetting.Builder()
          .setTitle(param.get(PARAM_KEY_OUTSIDE_TITLE))
          .setUpButtonEnable(isVisibleBackButton)
          .setAppendCID(getParamBooleanValue(param.get("appendCID")))
          .setAppendImanaraID(getParamBooleanValue(param.get("appendImanaraID")))
          .setWindowID(null)
          .create();

      // The URL and redirect parameter are passed unchanged, and either may be null.
      CoreUtil.startWebBrowser(mMAActivity, param.get(PARAM_KEY_OUTSIDE_URL), param.get(PARAM_KEY_REDIRECT_PARAM), "int".equals(param.get(PARAM_KEY_BROWSE_TYPE)), browserSetting);
    }
  }

  /**
   * Each tab-bar variant ignores param, reads its own settings block and tags the browser setting
   * with its own window ID, WT01 to WT05.
   */
  public void transWebContents_TabBar1(final HashMap<String, String> param) {
    ModuleSettingData data = getModuleSettingManager().getTransWebContentsTabBar1();
    transWebContentsFromTabBar(data, "WT01");
  }
  
  public void transWebContents_TabBar2(final HashMap<String, String> param){
    ModuleSettingData data = getModuleSettingManager().getTransWebContentsTabBar2();
    transWebContentsFromTabBar(data, "WT02");
  }
  
  public void transWebContents_TabBar3(final HashMap<String, String> param){
    ModuleSettingData data = getModuleSettingManager().getTransWebContentsTabBar3();
    transWebContentsFromTabBar(data, "WT03");
  }
  
  public void transWebContents_TabBar4(final HashMap<String, String> param){
    ModuleSettingData data = getModuleSettingManager().getTransWebContentsTabBar4();
    transWebContentsFromTabBar(data, "WT04");
  }
  
  public void transWebContents_TabBar5(final HashMap<String, String> param){
    ModuleSettingData data = getModuleSettingManager().getTransWebContentsTabBar5();
    transWebContentsFromTabBar(data, "WT05");
  }
  
  
  /**
   * Unlike transWebContents, the values come from the tab's settings keys: browse_type,
   * redirect_param, url, title, append_cid and append_imanaraID. The back button is always off.
   * data must not be null.
   */
  private void transWebContentsFromTabBar(ModuleSettingData data, String windowIdName){
    
    boolean isOpenByinternalBrowser = "int".equals(data.getString("browse_type"));
    
    String redirectParameter = data.getString("redirect_param");
    
    String url = data.getString("url");
    
    InternalWebBrowserSetting browserSetting = 
        new InternalWebBrowserSetting.Builder()
        .setTitle(data.getString("title"))
        .setUpButtonEnable(false)//Tabバーからは常に戻るボタンは表示しない
        .setAppendCID(data.getBoolean("append_cid"))
        .setAppendImanaraID(data.getBoolean("append_imanaraID"))
        .setWindowID(windowIdName)
        .create();
    CoreUtil.startWebBrowser(mMAActivity, url, redirectParameter, isOpenByinternalBrowser, browserSetting);
  }

  /**
   * parseBoolean ignores letter case and returns false for null, so a missing key means false.
   */
  private boolean getParamBooleanValue(String value){
    return Boolean.parseBoolean(value);
  }

  /**
   * Writes the map-target value into the caller's map before opening ShopMapActivity, which
   * receives it as a string extra. The three map methods differ only in the value written.
   */
  public void transShopMap(final HashMap<String, String> param) {
    param.put(PARAM_KEY_SHOW_MAP_TARGET, "SHOW_MAP_TARGET_SELECTED_SHOP");
    initTransIntent(param, ShopMapActivity.class, true);
  }

  public void transMyCouponMap(final HashMap<String, String> param) {
    param.put(PARAM_KEY_SHOW_MAP_TARGET, "SHOW_MAP_TARGET_SELECTED_DOWNLOADED_COUPON");
    initTransIntent(param, ShopMapActivity.class, true);
  }

  public void transCheckPointMap(final HashMap<String, String> param) {
    param.put(PARAM_KEY_SHOW_MAP_TARGET,
        "SHOW_MAP_TARGET_SELECTED_CHECKPOINT");
    initTransIntent(param, ShopMapActivity.class, true);
  }

  /**
   * 選択中の店舗IDをFAVに追加する.
   *
   * @param param パラメータ情報
   */
  public void addFavorite(final HashMap<String, String> param) {
    // Rejects both a missing ID and the literal text "null", which is what a null ID becomes when
    // turned into a string. An empty string still passes. The dialog gets this activity's window
    // ID, and its button only dismisses it.
    String shopId = getParamShopId(param);
    if (shopId != null && !TextUtils.equals(shopId, "null")) {
      DialogUtil.showFavoriteAddDlg(mMAActivity.getWindowId(), mMAActivity, shopId, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
    } else {
      LogUtil.e("店舗IDがありません");
    }
  }

  /**
   * 選択中の店舗IDをFAVに追加する.
   *
   * @param param パラメータ情報
   */
  public void addFavoriteInduction(final HashMap<String, String> param) {
    // Same ID checks as addFavorite. After the add dialog is dismissed, the activity's floating
    // dialog is shown.
    String shopId = getParamShopId(param);
    if (shopId != null && !TextUtils.equals(shopId, "null")) {
      DialogUtil.showInductionFavoriteAddDlg(mMAActivity.getWindowId(), mMAActivity, shopId, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          mMAActivity.showFloatingDialog();
        }
      });
    } else {
      LogUtil.e("店舗IDがありません");
    }
  }

  /**
   * 選択中の店舗IDをFAVから削除する.
   *
   * @param param パラメータ情報
   */
  public void delFavorite(final HashMap<String, String> param) {
    // Same ID checks as addFavorite. No click listener is passed to the delete dialog.
    String shopId = getParamShopId(param);
    if (shopId != null && !TextUtils.equals(shopId, "null")) {
      DialogUtil.showFavoriteDelDlg(mMAActivity.getWindowId(), mMAActivity, shopId);
    } else {
      LogUtil.e("店舗IDがありません");
    }
  }


  /**
   * クーポン取得ダイアログを表示する.
   *
   * @param param パラメータ情報
   */
  public void getCoupon(final HashMap<String, String> param) {
    // Ignores param and shows DialogUtil's DlOK dialog with a fixed key.
    DialogUtil.showDlOKDlg("CP_02", mMAActivity);
  }


  /**
   * 指定されたアドレス、タイトル、本文でメーラーを起動.
   *
   * @param param パラメータ情報
   */
  public void sendMail(final HashMap<String, String> param) {
    // A null map does nothing. A missing address, subject or body is passed to CoreUtil as null.
    if (param != null) {
      String mailAddress = param.get(PARAM_KEY_MAIL_ADDRESS);
      String mailTitle = param.get(PARAM_KEY_MAIL_TITLE);
      String text = param.get(PARAM_KEY_MAIL_TEXT);
      CoreUtil.sendMail(mMAActivity, mailAddress, mailTitle, text);
    }
  }

  /**
   * 強制バージョンアップ促しダイアログを表示する
   *
   * @param params 不使用
   */
  public void showVersionUpDialogCompulsion(final HashMap<String, String> params) {
    // Both buttons end the process with System.exit(-1), and the positive one opens Google Play
    // first, so the app cannot be used past this dialog.
    DialogUtil.showForceVersionUpDialog(mMAActivity, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            CoreUtil.startGooglePlay(mMAActivity);
            System.exit(-1);
          }
        },
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            System.exit(-1);
          }
        });
  }

  /**
   * バージョンアップ促しダイアログを表示する
   *
   * @param params パラメータ
   */
  public void showVersionUpDialog(final HashMap<String, String> params) {
    // Type "1" shows the optional dialog, whose negative button only dismisses. Type "2" shows the
    // forced one, where both buttons exit. Any other value shows nothing. The key must be present,
    // because switching on a null String throws NullPointerException.
    if (params != null) {
      String type = params.get(PARAM_KEY_VERSIONUP_TYPE);
      DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          CoreUtil.startGooglePlay(mMAActivity);
          // Shared by both types: the store opens and the process then ends at once.
          System.exit(-1);
        }
      };

      switch (type) {
        case "1":
          // 通常版バージョンアップ(任意)
          DialogUtil.showNormalVersionUpDialog(mMAActivity, 
              positiveListener,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              });
          break;
        case "2":
          // 強制バージョンアップ
          DialogUtil.showForceVersionUpDialog(mMAActivity, 
              positiveListener,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  System.exit(-1);
                }
              });
          break;
      }
    }
  }


  /**
   * 選択されている店舗情報に沿って共有メニューを表示する.
   *
   * @param param 不使用
   */
  public void showShareMenuBySelectedShopData(final HashMap<String, String> param) {
    // Sends the selected shop's share text as text/plain through the system chooser. Nothing
    // happens when no shop is selected.
    Shop shop = User.getInstance().getSelectedShopEntity(mMAActivity);
    if (shop != null) {
      ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(mMAActivity);
      builder.setText(shop.toShareString());
      builder.setType("text/plain");
      builder.startChooser();
    }
  }

  /**
   * ダウンロード済みクーポンの選択中の店舗情報に沿って共有メニューを表示する.
   *
   * @param param 不使用
   */
  public void showShareMenuBySelectedDownloadedCouponData(final HashMap<String, String> param) {
    // Same as the shop share, but uses User's selected downloaded coupon.
    Shop shop = User.getInstance().getSelectedDownloadedCoupon(mMAActivity);
    if (shop != null) {
      ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(mMAActivity);
      builder.setText(shop.toShareString());
      builder.setType("text/plain");
      builder.startChooser();
    }
  }

  /**
   * 選択されているお知らせ情報に沿って共有メニューを表示する.
   *
   * @param param 不使用
   */
  public void showShareMenuBySelectedNewsData(final HashMap<String, String> param) {
    // Same share flow, but the text comes from the selected news item.
    InfoData info = User.getInstance().getSelectedNewsData(mMAActivity);
    if (info != null) {
      ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(mMAActivity);
      builder.setText(info.toShareString());
      builder.setType("text/plain");
      builder.startChooser();
    }
  }

  /**
   * 他アプリ起動.
   *
   * @param param パラメータ
   */
  public void startOtherAppli(final HashMap<String, String> param) {
    // Renames the three caller keys to the ones runOtherApp reads, writing into the caller's map.
    // The confirmation messages, URL scheme and application ID are not copied, so they apply only
    // if the map already holds them under the keys runOtherApp reads.
    String packageName = param.get(PARAM_OTHER_APP_PACKAGE_NAME);
    String className = param.get(PARAM_OTHER_APP_CLASS_NAME);
    String url = param.get(PARAM_OTHER_APP_URL);

    param.put(ANDROID_PACKAGE_NAME, packageName);
    param.put(ANDROID_CLASS_NAME, className);
    param.put(ANDROID_DL_SITE, url);
    runOtherApp(param);
  }

  /**
   * Checks installation through PackageManager, which throws NameNotFoundException for an unknown
   * package; that exception selects the install path. If installed, the app runs at once, or after
   * OK when a run message is given. If missing, the download site or store opens, again after OK
   * when an install message is given. Any other exception is only logged.
   */
  public void runOtherApp(final HashMap<String, String> param) {
    final String runConfirmationMessage = param.get(RUN_CONFIRMATION_MESSAGE);
    final String installConfirmationMessage = param.get(INSTALL_CONFIRMATION_MESSAGE);
    final String urlScheme = param.get(ANDROID_URL_SCHEME);
    final String applicationId = param.get(ANDROID_APPLICATION_ID);
    final String packageName = param.get(ANDROID_PACKAGE_NAME);
    final String className = param.get(ANDROID_CLASS_NAME);
    final String dlSite = param.get(ANDROID_DL_SITE);
    LogUtil.d("dev: runConfirmationMessage = " + runConfirmationMessage);
    LogUtil.d("dev: installConfirmationMessage = " + installConfirmationMessage);
    LogUtil.d("dev: urlScheme = " + urlScheme);
    LogUtil.d("dev: applicationId = " + applicationId);
    LogUtil.d("dev: packageName = " + packageName);
    LogUtil.d("dev: className = " + className);
    LogUtil.d("dev: dlSite = " + dlSite);
    try {
      // アプリがあるかチェック
      ApplicationInfo info = mMAActivity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);

      // アプリが見つかった場合
      if (info != null) {
        // Called here, inside the try, a failure to start falls into the generic catch and is
        // logged. From the dialog's OK button, runApp runs later, outside this try.
        if (TextUtils.isEmpty(runConfirmationMessage)) {
          runApp(packageName, className, urlScheme);
        } else {
          AlertDialog.Builder alertDialog = new AlertDialog.Builder(mMAActivity);
          alertDialog.setMessage(runConfirmationMessage);
          alertDialog.setPositiveButton(getStr("button_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              runApp(packageName, className, urlScheme);
            }
          });
          alertDialog.setNegativeButton(getStr("button_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          // Back or an outside tap closes the dialog the same way Cancel does.
          alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              dialog.dismiss();
            }
          });
          alertDialog.show();
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      // アプリが見つからなかった場合
      // インストールのための画面に遷移させる
      if (TextUtils.isEmpty(installConfirmationMessage)) {
        navigateToInstallApp(dlSite, applicationId);
      } else {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mMAActivity);
        alertDialog.setMessage(installConfirmationMessage);
        alertDialog.setPositiveButton(getStr("button_ok"), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            navigateToInstallApp(dlSite, applicationId);
          }
        });
        alertDialog.setNegativeButton(getStr("button_cancel"), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
          }
        });
        alertDialog.show();
      }
    } catch (Exception e) {
      LogUtil.e("Logic#runOtherApp Exception=" + e.toString());
    }
  }

  /**
   * 他アプリを起動する
   *
   * @param packageName アプリのパッケージ名(URLスキームが空の場合に有効)
   * @param className アプリのクラス名(URLスキームが空の場合に有効)
   * @param urlScheme URLスキーム(設定されていればこちらが優先して利用される)
   */
  private void runApp(@Nullable String packageName, @Nullable String className, @Nullable String urlScheme) {
    // Picks one of three launch paths in priority order. A non-empty URL scheme is viewed as a URI
    // in a new task. Otherwise, package plus class names open that component explicitly.
    // Otherwise, the package's launcher Intent is used. For example, an empty scheme with a
    // package but no class selects the third path.
    if (!TextUtils.isEmpty(urlScheme)) {
      // URLスキームで起動(URLスキームが指定されていればパッケージ名が設定されていてもこちらが優先して読み込まれる)
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      LogUtil.d("dev: urlScheme起動 urlScheme = " + urlScheme);
      mMAActivity.startActivity(intent);
    } else if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setClassName(packageName, className);
      LogUtil.d("dev: packageName.className起動 packageName.className = " + packageName + "." + className);
      mMAActivity.startActivity(intent);
    } else {
      // パッケージ名で起動
      PackageManager pm = mMAActivity.getPackageManager();
      Intent intent = pm.getLaunchIntentForPackage(packageName);
      LogUtil.d("dev: packageName起動 packageName = "  + packageName);
      mMAActivity.startActivity(intent);
    }
  }

  /**
   * アプリを新規インストールするための導線
   *
   * @param dlSite ダウンロード先URL(URLが指定されていれば優先して利用)
   * @param applicationId ストアに登録されているアプリのパッケージ名
   */
  private void navigateToInstallApp(@Nullable String dlSite, @Nullable String applicationId) {
    // A download site opens through transWebContents with only the URL set, so the browse type is
    // null, which is not the internal browser, and the back button shows. Without a site, a
    // market: URI for applicationId is opened. If starting it throws, for example when no app
    // handles market: links, the same listing opens as a Play Store web page with browse type
    // "ext".
    if (!TextUtils.isEmpty(dlSite)) {
      HashMap<String, String> params = new HashMap<>();
      params.put(PARAM_KEY_OUTSIDE_URL, dlSite);
      LogUtil.d("dev: transWebContents = " + dlSite);
      transWebContents(params);
    } else {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + applicationId));
      try {
        LogUtil.d("dev: Google Play Store起動 applicationId = " + applicationId);
        mMAActivity.startActivity(intent);
      } catch (Exception e) {
        HashMap<String, String> params = new HashMap<>();
        params.put(PARAM_KEY_OUTSIDE_URL, "https://play.google.com/store/apps/details?id=" + applicationId);
        params.put(PARAM_KEY_BROWSE_TYPE, "ext");
        LogUtil.d("dev: transWebContents = https://play.google.com/store/apps/details?id=" + applicationId);
        transWebContents(params);
      }
    }
  }

  /**
   * 法律に基づく表示に遷移する.
   *
   * @param param 不使用
   */
  public void showLegalNotices(final HashMap<String, String> param) {
    // Opens the licenses screen with CLEAR_TOP, passing the map on as extras.
    initTransIntent(param, LicensesActivity.class, true);
  }

  public void refreshImanaraID(final HashMap<String, String> param) {
    DialogUtil.showRefreshImanaraID(mMAActivity);
  }

  /**
   * パラメータから店舗IDを返す.
   *
   * @param param パラメータ
   * @return 店舗ID
   */
  private String getParamShopId(HashMap<String, String> param) {
    // Null-safe: a null map gives null, and so does a map without the key.
    String shopId = null;
    // パラメーターから店舗IDの取得を試みる
    if (param != null) {
      shopId = param.get(PARAM_KEY_SHOP_ID);
    }
    return shopId;
  }

  /**
   * 言語リテラルデータから文字列取得.
   *
   * @param str 言語リテラルデータのキー
   * @return 文字列
   */
  private String getStr(String str) {
    // Button labels in this class come from this literal table rather than Android string
    // resources.
    return LiteralManager.getInstance().getStr(str);
  }

  private ModuleSettingManager getModuleSettingManager() {
    return ModuleSettingManager.getInstance();
  }

  private ModuleSettingData getModuleSettingData(String format) {
    return ModuleSettingManager.getInstance().getModuleSetting(format);
  }

  /**
   * 会員属性編集画面へ遷移する
   *
   * @param param パラメータ
   */
  public void transMemberAttributeEditor(final HashMap<String, String> param) {
    // Refreshes the brand list first and decides only when the update finishes. If the brand
    // attribute is in use and no brands are stored, an alert is shown instead of navigating.
    // Otherwise the editor opens with CLEAR_TOP.
    BrandListUpdater brandListUpdater = new BrandListUpdater(mMAActivity);
    brandListUpdater.setBrandListUpdateListener(new BrandListUpdater.BrandListUpdateListener() {
      @Override
      public void onUpdateFinished() {

        /*
         * ブランドデータ更新後、ブランド選択の項目が使用可能なときのみ
         * データが取得できているかチェックする
         */
        if(MemberAttributeManager.getProperty("attribute_brand").isUse()) {
          MemberAttributeBrandMasterDao memberAttributeBrandMasterDao = new MemberAttributeBrandMasterDao(mMAActivity);
          // Zero rows means no brand is available to choose, so the editor is not opened.
          if(memberAttributeBrandMasterDao.selectBrandAll().size() == 0) {
            DialogUtil.showAlertDialog(mMAActivity, getStr("member_attribute_editor_trans_ng"));
            return;
          }
        }
        initTransIntent(param, MemberAttributeEditorActivity.class, true);
      }
    });
    brandListUpdater.update();
  }

  /**
   * 会員属性を更新する
   *
   * @param param パラメータ
   */
  public void updateMemberAttribute(final HashMap<String, String> param) {
    // Saves the new attributes from the map, then asks the benefit repository to fetch all
    // benefits again.
    User.getInstance().updateMemberAttribute(mMAActivity, param);
    BenefitRepositoryImpl.getInstance(mMAActivity).fetchAll(null,mMAActivity);

    // The opening flow's jump to the top screen fires at most once. The displayed flag is set
    // before navigating, so later calls only save and refetch.
    if (isShowRegisterMember() && !PreferencesManager.getIsRegisterMemberAlreadyDisplayed()) {
      PreferencesManager.setIsRegisterMemberAlreadyDisplayed(true);
      transTopAndClearStack(param);
    }
  }

  /**
   * 全店共通特典一覧へ遷移する
   *
   * @param param パラメータ
   */
  public void transBenefitsList(final HashMap<String, String> param) {
    // List screens like this one use CLEAR_TOP.
    initTransIntent(param, BenefitsListActivity.class, true);
  }

  /**
   * プッシュ一覧へ遷移する
   *
   * @param param
   */
  public void transPushBox(final HashMap<String, String> param){
    initTransIntent(param, PushBoxActivity.class, true);
  }

  /**
   * イベント一覧へ遷移する
   *
   * @param param
   */
  public void transEventList(final HashMap<String, String> param){
    initTransIntent(param, EventListActivity.class, true);
  }


  /**
   * カレンダーへ遷移する
   *
   * @param param
   */
  public void transCalendar(final HashMap<String, String> param){
    initTransIntent(param, CalendarActivity.class, true);
  }

  /**
   * 特典詳細画面に遷移する。
   *
   * @param param パラメータ
   */
  public void transBenefitsDetail(final HashMap<String, String> param){
    // Uses CLEAR_TOP like the list screens, unlike the membership card, stamp and point card
    // screens below, which use NEW_TASK.
    initTransIntent(param, BenefitsDetailActivity.class, true);
  }

  /**
   * 特典ピックアップ画面に遷移する。
   *
   * @param param パラメータ
   */
  public void transPickUpBenefitsList(final HashMap<String, String> param){
    // The benefit commands in gcmCommandTranslate call this with benefitID, benefitType and
    // isShopBenefit when an ID is given.
    initTransIntent(param, PickUpBenefitsListActivity.class, true);
  }

  /**
   * 会員証ページに遷移する
   *
   * @param param パラメータ
   */
  public void transMembershipCard(final HashMap<String, String> param){
    // Uses NEW_TASK instead of CLEAR_TOP, like the other card screens in this class.
    initTransIntent(param, MembershipCardActivity.class, false);
  }


  /**
   * スタンプカードに遷移する
   *
   * @param param パラメータ
   */
  public void transStampCard(final HashMap<String, String> param){
    // The saved current selection is set to null before the screen starts, so a value left from an
    // earlier visit is gone when the new screen opens.
    SharedPreferencesUtil.setString("STAMP_CARD_CURRENT_SELECTED_ID", null);
    initTransIntent(param, StampCardActivity.class, false);
  }

  /**
   * スタンプラリーに遷移する
   *
   * @param param パラメータ
   */
  public void transStampRally(final HashMap<String, String> param){
    // Same reset as transStampCard, for the stamp rally's saved selection.
    SharedPreferencesUtil.setString("STAMP_RALLY_CURRENT_SELECTED_ID", null);
    initTransIntent(param, StampRallyActivity.class, false);
  }

  /**
   * チェックインを実行する
   */
  public void checkIn(final HashMap<String, String> param){
    // Both flags are string resources compared with "true". With neither set, QR check-in starts
    // after camera permission. With DSD set, a beacon check-in executor is created after
    // record-audio permission. With only BLE set, the executor starts at once with no permission
    // request here. DSD wins when both are set.
    final boolean enableDSD = "true".equals(mMAActivity.getString(R.string.airstamp_enable_dsd));
    final boolean enableBLE = "true".equals(mMAActivity.getString(R.string.airstamp_enable_ble));

    //ダイレクトチェックインをサポートしていない場合、QR読み取りを開始する。
    if (!(enableDSD || enableBLE)) {
      mMAActivity.requestCameraPermissionWithCheck(new PermissionsCallback() {
        @Override
        public void onPermitted() {
          CodeReader.readQRCodeForCheckIn(mMAActivity);
        }

        @Override
        public void onDenied() {
        }
      });
    }

    if (enableDSD) {
      //DSDをサポートしている場合はパーミッションを取得してから専用のExecutorを起動する。
      mMAActivity.requestRecordAudioPermissionWithCheck(new PermissionsCallback() {
        @Override
        public void onPermitted() {
          // The executor is kept in the activity's field, replacing any earlier one stored there.
          mMAActivity.mExplicitCheckInExecutor = new ExplicitCheckInExecutor(mMAActivity);
          if(mMAActivity.mExplicitCheckInExecutor!=null) {
            mMAActivity.mExplicitCheckInExecutor.startCheckInWithBeacon();
          }
        }

        @Override
        public void onDenied() {
        }
      });
    } else if (enableBLE) {
      mMAActivity.mExplicitCheckInExecutor = new ExplicitCheckInExecutor(mMAActivity);
      if(mMAActivity.mExplicitCheckInExecutor!=null) {
        mMAActivity.mExplicitCheckInExecutor.startCheckInWithBeacon();
      }
    }
  }

  /**
   * ポイントカードに遷移する。
   *
   * @param param パラメータ
   */
  public void transPointCard(final HashMap<String, String> param) {
    initTransIntent(param, PointCardActivity.class, false);
  }

  /**
   * 顧客コードダイアログを表示する。
   *
   * @param param パラメータ
   */
  public void showContactCode(final HashMap<String, String> param) {
    // The fetch runs first, and the dialog appears only in its callback and only for a non-empty
    // code. The copy button puts the code on the clipboard and confirms with a short Snackbar on
    // the activity's Snackbar parent.
    ContactCodeFetcher contactCodeFetcher = new ContactCodeFetcher(mMAActivity, new ContactCodeFetcher.OnContactCodeFetchedListener() {
      @Override
      public void onContactCodeFetched(final String contactCode) {
        if(mMAActivity != null && !TextUtils.isEmpty(contactCode)){
          new AlertDialog.Builder(mMAActivity)
              .setTitle(mMAActivity.getStr("contact_cd_dialog_title"))
              .setCancelable(true)
              .setMessage(contactCode)
              .setNeutralButton(mMAActivity.getStr("button_close"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  dialogInterface.dismiss();
                }
              })
              .setPositiveButton("クリップボードにコピー", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                  CoreUtil.copyStringToClipBoard(contactCode, mMAActivity);
                  Snackbar.make(mMAActivity.getSnackBarParent(), "コピーしました", Snackbar.LENGTH_SHORT).show();
                }
              })
              .create()
              .show();
        }
      }
    });
    contactCodeFetcher.start();
  }

  /**
   * おしらせ送客時のダイアログ表示を行う.
   *
   * @param param
   */
  public void showNoticeDialog(final HashMap<String, String> param) {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mMAActivity);
    String title = param.get(PARAM_KEY_NOTICE_TITLE);
    // The title is set only when non-empty. The message is used as given, null included, and both
    // OK and cancel only dismiss.
    if (title != null && title.length() > 0) {
      alertDialog.setTitle(title);
    }
    alertDialog.setMessage(param.get(PARAM_KEY_NOTICE_MESSAGE));
    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
      }
    });
    alertDialog.show();
  }

  /**
   * OCR-SDKを起動する
   * @param param
   */
  public void transOCR(final HashMap<String, String> param){
    // Same camera-permission flow as the code readers, but starts receipt OCR.
    mMAActivity.requestCameraPermissionWithCheck(new PermissionsCallback() {
      @Override
      public void onPermitted() {
        ReceiptOCRReader.readReceipt(mMAActivity);
      }

      @Override
      public void onDenied() {
      }
    });
  }


  /**
   * イントロダクション画面終了時の処理を行う.
   *
   * @param param パラメータ
   */
  public void didFinishIntroductionView(HashMap<String, String> param) {
    // Ending the introduction only closes this screen with RESULT_OK.
    closeScreen(param);
  }

  public void informJsReady(HashMap<String, String> param) {
    LogUtil.d("Logic informJsReady called");
    // Forwards the ready signal only when the host is an MACommonResourceHtmlActivity. For any
    // other host, the call is only logged.
    if (mMAActivity instanceof MACommonResourceHtmlActivity) {
      ((MACommonResourceHtmlActivity) mMAActivity).onJsReady();
    }
  }

  /**
   * False when there is no opening setting; otherwise the regist_member_attribute flag decides.
   */
  private boolean isShowRegisterMember() {
    ModuleSettingData opening = getModuleSettingManager().getOpening();
    if (opening == null) {
      return false;
    } else {
      boolean result = opening.getBoolean("regist_member_attribute");
      return result;
    }
  }

  /**
   * 情報登録画面の終了時に呼出す
   *
   * @param param
   */
  public void didFinishRegistMemberAttributeView(HashMap<String, String> param) {
    // Acts at most once: the displayed flag is set before branching. If TokenUtil says
    // registration is needed, MemberRegisterActivity starts for a result with key_from_opening
    // true and this activity finishes. Otherwise the top screen opens and transTopAndClearStack
    // finishes this activity. With the flag already set, nothing happens.
    if (isShowRegisterMember() && !PreferencesManager.getIsRegisterMemberAlreadyDisplayed()) {
      PreferencesManager.setIsRegisterMemberAlreadyDisplayed(true);
      if(TokenUtil.needMemberRegister()){
        Intent intent = new Intent(mMAActivity,MemberRegisterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("key_from_opening",true);
        mMAActivity.startActivityForResult(intent, MemberRegisterActivity.REQUEST_CODE);
        mMAActivity.finish();
      } else {
        transTopAndClearStack(param);
      }
    }
  }

  public void transScratch(final HashMap<String, String> param){
    // A null map does nothing. Otherwise the map only decides the back button: the title comes
    // from the header_scratch literal, the URL from a string resource, and the page always opens
    // in the internal browser without CID or imanara ID.
    if (param != null) {
      InternalWebBrowserSetting browserSetting =
          new InternalWebBrowserSetting.Builder()
              .setTitle(LiteralManager.getInstance().getStr("header_scratch"))
              .setUpButtonEnable(isVisibleBackButton(param))
              .setAppendCID(false)//クエリパラメータにCIDを付加するかどうか
              .setAppendImanaraID(false)//URLパラメータにimanaraIDを付加するかどうか
              .setWindowID(null)
              .create();
      CoreUtil.startWebBrowser(mMAActivity,mMAActivity.getString(R.string.scratch_landing_page_url), null, true, browserSetting);
    }
  }

  /**
   * Nothing runs for a null command, or while terms must be shown and are not yet agreed. The name
   * part selects the action, each behind its own flag in the direct-launch setting. The checks are
   * separate ifs, but the names are distinct, so at most one screen block runs. The web handling
   * at the end depends on fromURLScheme.
   */
  public void gcmCommandTranslate(String command,boolean isPush,boolean fromURLScheme){
    if(command!=null) {

      ModuleSettingData opening = getModuleSettingManager().getOpening();
      // When show_terms is off or there is no opening setting, commands run without any terms
      // check.
      boolean isShowSettingTerms = (opening != null && opening.getBoolean("show_terms"));

      // 無効な状態の場合押せない、同意済みの場合は処理を行う。
      if (!isShowSettingTerms || PreferencesManager.isAgreedToTerms()) {

        ArrayList<String> commandArray = new ArrayList<String>();
        // split drops trailing empty pieces, and only the first two pieces are kept. For example,
        // "shop_detail:123" gives name shop_detail and argument 123. "news" and "news:" both give
        // news with a null argument. "a:b:c" gives argument b. ":" gives a zero-length array, so
        // nothing runs.
        String[] commands = command.split(":");
        if (!(commands.length < 1)) {
          if (commands.length < 2) {
            // Padding with null means commandArray always holds two entries. In the benefit
            // blocks, only the emptiness test on the argument decides the branch.
            commandArray.add(commands[0]);
            commandArray.add(null);
          } else {
            commandArray.add(commands[0]);
            commandArray.add(commands[1]);
          }

          ModuleSettingManager manager = ModuleSettingManager.getInstance();
          ModuleSettingData setting = manager.getDirectLaunchSetting();
          // お知らせ一覧を起動
          if (setting.getBoolean("enable_news") && commandArray.get(0).equals(COMMAND_TRANS_NEWS)) {
            LogUtil.e("[お知らせ一覧]を起動");
            transNews(new HashMap<String, String>());
          }
          // 全店オフ特典
          if (setting.getBoolean("enable_benefit_app") && commandArray.get(0).equals(COMMAND_TRANS_BENEFIT_APP)) {
            LogUtil.e("be:全店共通を起動:" + commandArray.get(1));

            // For example, "benefit_app:77" opens the pick-up list for benefit 77 with benefitType
            // "1" and isShopBenefit "false". "benefit_app" alone opens the full benefits list.
            if (commandArray.size() >= 2
                && !TextUtils.isEmpty(commandArray.get(1))) {

              HashMap<String,String> paramMap = new HashMap<String, String>();
              paramMap.put("benefitID", commandArray.get(1));
              paramMap.put("benefitType", "1");
              paramMap.put("isShopBenefit","false");

              transPickUpBenefitsList(paramMap);
            } else {
              transBenefitsList(new HashMap<String,String>());
            }
          }
          // 店舗別オフ特典
          if (setting.getBoolean("enable_benefit_store") && commandArray.get(0).equals(COMMAND_TRANS_BENEFIT_STORE)) {
            LogUtil.e("be:店舗別を起動:" + commandArray.get(1));

            // Same as benefit_app, except isShopBenefit is "true".
            if (commandArray.size() >= 2
                && ! TextUtils.isEmpty(commandArray.get(1))) {

              HashMap<String,String> paramMap = new HashMap<String, String>();
              paramMap.put("benefitID",commandArray.get(1));
              paramMap.put("benefitType","1");
              paramMap.put("isShopBenefit","true");
              transPickUpBenefitsList(paramMap);
            } else {
              transBenefitsList(new HashMap<String,String>());
            }

          }
          // 個人別特典
          if (setting.getBoolean("enable_benefit_app") && commandArray.get(0).equals(COMMAND_TRANS_BENEFIT_INDIVIDUAL)) {
            LogUtil.e("be:全店共通を起動:" + commandArray.get(1));
            // Individual benefits reuse the enable_benefit_app check and differ only by
            // benefitType "2".
            if (commandArray.size() >= 2 && !TextUtils.isEmpty(commandArray.get(1))) {
              HashMap<String,String> paramMap = new HashMap<String, String>();
              paramMap.put("benefitID",commandArray.get(1));
              paramMap.put("benefitType","2");
              paramMap.put("isShopBenefit","false");

              transPickUpBenefitsList(paramMap);
            } else {
              transBenefitsList(new HashMap<String,String>());
            }
          }

        /*------------------------------------------------------------------------------------------------------------------------------
         *                                  画面遷移ロジックの呼び出しコマンド処理
         *------------------------------------------------------------------------------------------------------------------------------*/
          //全店共通クーポンの場合
          if (setting.getBoolean("enable_common_coupon") && commandArray.get(0).equals(COMMAND_COMMON_COUPON)) {
            LogUtil.e("be:全店共通クーポンを起動:" + commandArray.get(1));
            HashMap<String, String> paramMap = new HashMap<>();
            // The argument, which may be null, goes in as common_coupon_id. coupon_type "1" to "4"
            // records which of the four coupon commands opened the screen.
            paramMap.put("common_coupon_id", commandArray.get(1));
            paramMap.put("coupon_type", "1");
            transCommonCouponList(paramMap);
          }

          //個店クーポンの場合
          if (setting.getBoolean("enable_common_coupon") && commandArray.get(0).equals(COMMAND_INDIVIDUAL_COUPON)) {
            LogUtil.e("be:全店共通クーポンを起動:" + commandArray.get(1));
            HashMap<String, String> paramMap = new HashMap<>();
            paramMap.put("common_coupon_id", commandArray.get(1));
            paramMap.put("coupon_type", "2");
            transCommonCouponList(paramMap);
          }

          //全店共通アクティブクーポンの場合
          if (setting.getBoolean("enable_common_coupon") && commandArray.get(0).equals(COMMAND_COMMON_CHECK_IN_ACTIVE_COUPON)) {
            LogUtil.e("be:全店共通クーポンを起動:" + commandArray.get(1));
            HashMap<String, String> paramMap = new HashMap<>();
            paramMap.put("common_coupon_id", commandArray.get(1));
            paramMap.put("coupon_type", "3");
            transCommonCouponList(paramMap);
          }

          //個店アクティブクーポンの場合
          if (setting.getBoolean("enable_common_coupon") && commandArray.get(0).equals(COMMAND_INDIVIDUAL_CHECK_IN_ACTIVE_COUPON)) {
            LogUtil.e("be:全店共通クーポンを起動:" + commandArray.get(1));
            HashMap<String, String> paramMap = new HashMap<>();
            paramMap.put("common_coupon_id", commandArray.get(1));
            paramMap.put("coupon_type", "4");
            transCommonCouponList(paramMap);
          }

          // スクラッチ画面を起動
          if (setting.getBoolean("enable_scratch") && commandArray.get(0).equals(COMMAND_TRANS_SCRATCH)) {
            LogUtil.e("be:スクラッチを起動:");
            HashMap<String, String> paramMap = new HashMap<>();
            // The argument is ignored; scratch always opens its fixed landing page.
            transScratch(paramMap);
          }

          //プッシュボックスを起動
          if (setting.getBoolean("enable_pushbox") && commandArray.get(0).equals(COMMAND_TRANS_PUSHBOX)) {
            // Skipped when the command arrived as a push, even if pushbox is enabled.
            if (!isPush) {
              LogUtil.e("be:プッシュボックスを起動:");
              HashMap<String, String> paramMap = new HashMap<>();
              transPushBox(paramMap);
            }
          }

          //イベントリストを起動
          if (setting.getBoolean("enable_eventlist") && commandArray.get(0).equals(COMMAND_TRANS_EVENTLIST)) {
            LogUtil.e("be:イベントリストを起動:");
            HashMap<String, String> paramMap = new HashMap<>();
            transEventList(paramMap);
          }

          //カレンダーを起動
          if (setting.getBoolean("enable_calendar") && commandArray.get(0).equals(COMMAND_TRANS_CALENDAR)) {
            LogUtil.e("be:ゴミカレンダーを起動:");
            HashMap<String, String> paramMap = new HashMap<>();
            transCalendar(paramMap);
          }

          //店舗検索(地図)へ遷移
          if (setting.getBoolean("enable_shop_search") && commandArray.get(0).equals(COMMAND_TRANS_SHOP_SEARCH)) {
            HashMap<String, String> paramMap = new HashMap<>();
            transMap(paramMap);
          }

          //店舗一覧へ遷移
          if (setting.getBoolean("enable_shop_list") && commandArray.get(0).equals(COMMAND_TRANS_SHOP_LIST)) {
            HashMap<String, String> paramMap = new HashMap<>();
            transShopList(paramMap);
          }

          //お気に入り店舗一覧へ遷移
          if (setting.getBoolean("enable_shop_favorite") && commandArray.get(0).equals(COMMAND_TRANS_SHOP_FAVORITE)) {
            HashMap<String, String> paramMap = new HashMap<>();
            transFavorite(paramMap);
          }

          //ギャラリーへ遷移
          if (setting.getBoolean("enable_gallery") && commandArray.get(0).equals(COMMAND_TRANS_GALERRY)) {
            HashMap<String, String> paramMap = new HashMap<>();
            transMenu(paramMap);
          }

          //会員属性へ遷移
          if (setting.getBoolean("enable_member_attribute") && commandArray.get(0).equals(COMMAND_TRANS_MEMBER_ATTRIBUTE)) {
            HashMap<String, String> paramMap = new HashMap<>();
            transMemberAttributeEditor(paramMap);
          }

          //会員証画面へ遷移
          if (setting.getBoolean("enable_membership_card") && commandArray.get(0).equals(COMMAND_TRANS_MEMBERSHIP_CARD)) {
            HashMap<String, String> paramMap = new HashMap<>();
            transMembershipCard(paramMap);
          }

          //多目的画面へ遷移　1
          if (setting.getBoolean("enable_multipurpose1") && commandArray.get(0).equals(COMMAND_TRANS_MULTIPURPOSE_1)) {
            HashMap<String, String> paramMap = new HashMap<>();
            transMultipurpose1(paramMap);
          }

          //多目的画面へ遷移　2
          if (setting.getBoolean("enable_multipurpose2") && commandArray.get(0).equals(COMMAND_TRANS_MULTIPURPOSE_2)) {
            HashMap<String, String> paramMap = new HashMap<>();
            transMultipurpose2(paramMap);
          }

          //多目的画面へ遷移　3
          if (setting.getBoolean("enable_multipurpose3") && commandArray.get(0).equals(COMMAND_TRANS_MULTIPURPOSE_3)) {
            HashMap<String, String> paramMap = new HashMap<>();
            transMultipurpose3(paramMap);
          }

          //多目的画面へ遷移　4
          if (setting.getBoolean("enable_multipurpose4") && commandArray.get(0).equals(COMMAND_TRANS_MULTIPURPOSE_4)) {
            HashMap<String, String> paramMap = new HashMap<>();
            transMultipurpose4(paramMap);
          }

          //多目的画面へ遷移　5
          if (setting.getBoolean("enable_multipurpose5") && commandArray.get(0).equals(COMMAND_TRANS_MULTIPURPOSE_5)) {
            HashMap<String, String> paramMap = new HashMap<>();
            transMultipurpose5(paramMap);
          }

          //店舗詳細画面に遷移　
          if (setting.getBoolean("enable_shop_detail") && commandArray.get(0).equals(COMMAND_TRANS_SHOP_DETAIL)) {
            HashMap<String, String> paramMap = new HashMap<>();
            // The argument becomes the shop ID. A missing argument reaches transShopDetail as
            // null, and that method then does nothing.
            paramMap.put(PARAM_KEY_SHOP_ID, commandArray.get(1));
            transShopDetail(paramMap);
          }

          //スタンプカード画面に遷移　
          if (setting.getBoolean("enable_stampcard") && commandArray.get(0).equals(COMMAND_TRANS_STAMP_CARD)) {
            HashMap<String, String> paramMap = new HashMap<>();
            transStampCard(paramMap);
          }

          //スタンプラリー画面に遷移　
          if (setting.getBoolean("enable_stamprally") && commandArray.get(0).equals(COMMAND_TRANS_STAMP_RALLY)) {
            HashMap<String, String> paramMap = new HashMap<>();
            transStampRally(paramMap);
          }
          // チェックインを行う
          if (setting.getBoolean("enable_checkin") && commandArray.get(0).equals(COMMAND_TRANS_CHECKIN)) {
            HashMap<String, String> paramMap = new HashMap<>();
            // The check-in method is chosen inside checkIn from string resources, not from the
            // command.
            checkIn(paramMap);
          }
          //ポイントカード画面に遷移　
          if (setting.getBoolean("enable_pointcard") && commandArray.get(0).equals(COMMAND_TRANS_POINTCARD)) {
            HashMap<String, String> paramMap = new HashMap<>();
            transPointCard(paramMap);
          }

          //レシートOCR画面を起動　
          if (setting.getBoolean("enable_recipt_ocr") && commandArray.get(0).equals(COMMAND_TRANS_RECIPT_OCR)) {
            HashMap<String, String> paramMap = new HashMap<>();
            transOCR(paramMap);
          }

          //WebContent遷移
          if (fromURLScheme && commandArray.get(0).equals(COMMAND_TRANS_WEB)) {
            transWebFromURLScheme(commandArray.get(1));
          }

          // For non-scheme callers, the whole original command, not just the name, goes to the web
          // fallback, which opens it only when it starts with http. Such a command splits into a
          // first piece of "http" or "https", which matches none of the names above.
          if (!fromURLScheme) {
            transWebFromGcmCommand(command);
          }
        }
      }
    }
  }

  //URLスキームからの遷移
  private void transWebFromURLScheme(String url) {

    // The argument goes in as the redirect parameter with a null URL, into the internal browser
    // with an empty title and the back button on.
    InternalWebBrowserSetting browserSetting =
        new InternalWebBrowserSetting.Builder()
            .setTitle("")
            .setUpButtonEnable(true)
            .setAppendCID(false)//クエリパラメータにCIDを付加するかどうか
            .setAppendImanaraID(false)//URLパラメータにimanaraIDを付加するかどうか
            .setWindowID(null)
            .create();

    CoreUtil.startWebBrowser(mMAActivity, null, url, true, browserSetting);
  }

  //GCMからの遷移
  private void transWebFromGcmCommand(String url) {
    // find with the anchored pattern ^http requires the string to start with http, which also
    // accepts https; anything else is ignored. A match opens the browser without forcing the
    // internal one and with no custom settings.
    String regex = "^http";
    Pattern p = Pattern.compile(regex);
    Matcher m = p.matcher(url);
    if (m.find()) {
      CoreUtil.startWebBrowser(mMAActivity, url, null, false, null);
    }
  }

  /**
   * カード切り替え処理を行う
   *
   * @param param パラメータ
   */
  public void changeCardType(final HashMap<String, String> param) {
    // Asks for confirmation first. On OK, fromChangeCard is set and PREF_SKIP_MEMBER_REGISTER is
    // cleared before registration opens, so both values are stored when the screen starts. The
    // null negative listener leaves cancel to the dialog helper.
    WaonDialogUtil.showOkCancelDialog(
        mMAActivity,
        mMAActivity.getString(R.string.aeon_kyushu_change_card_type_dialog_message),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int i) {
            SharedPreferencesUtil.setBoolean("fromChangeCard", true);
            SharedPreferencesUtil.setBoolean("PREF_SKIP_MEMBER_REGISTER", false);
            transMemberRegister(null);
          }
        },
        null
    );
  }

  /**
   * 新規会員登録画面へ遷移
   *
   * @param param パラメータ
   */
  public void transMemberRegister(final HashMap<String, String> param) {
    // Ignores param. Starts registration for a result with MemberRegisterActivity's request code
    // and CLEAR_TOP. Unlike didFinishRegistMemberAttributeView, it neither adds key_from_opening
    // nor finishes this activity.
    Intent intent = new Intent(mMAActivity,MemberRegisterActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    mMAActivity.startActivityForResult(intent, MemberRegisterActivity.REQUEST_CODE);
  }
}
