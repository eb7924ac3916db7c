/*
 * Prepares shared app state when the process starts. onCreate calls init, which first sets up
 * Joda-Time and preferences, deletes three serialized selection files and updates the version
 * flags. On a first boot, including the first start after a new version name, it copies the
 * bundled assets and unpacks html.zip. It then loads module settings and literals, creates the
 * database, sets up the API connection manager, starts a time fetch and caches three file versions
 * for the getters. On Android O and above it also creates the default notification channel.
 */
package com.lv.imanara.core.base.logic;

import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import com.dortalor.BuildConfig;
import com.lv.imanara.core.base.device.LocalStorage;
import com.lv.imanara.core.base.device.db.helper.DatabaseHelper;
import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.manager.LiteralManager;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.CoreUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.base.util.NotificationHelper;
import com.mv.tokai.coupon.TrueTimeManager;

import net.danlew.android.joda.JodaTimeAndroid;

public class MAApplication extends MultiDexApplication {

    /**
     * These versions are cached at the end of init, so they stay null until then, or for good if
     * init throws first.
     */
    private String zipFileVersion;
    private String mouduleSettingFileVersion;
    private String literalFileVersion;


    /**
     * These two values are only stored here for other code to set and read.
     */
    private String fcmCommand;
    private boolean launchedByURLScheme = false;

    /**
     * Must run after PreferencesManager.init because it reads and writes preferences. The
     * version-up check comes before setFirstBoot(true), since after that isFirstBoot would be true
     * and the check could never pass.
     */
    private static void checkVersion() {
        LogUtil.d("MAApplication#checkVersion called: VERSION_NAME: " + BuildConfig.VERSION_NAME);
        // アプリのバージョンを保管
        PreferencesManager.setSavedAppVersionName(BuildConfig.VERSION_NAME);

        // アプリの改修におけるアップデート初回起動の判定
        if (!PreferencesManager.getVersionUpInitFlag(BuildConfig.VERSION_NAME)
                && !PreferencesManager.isFirstBoot()) {
            LogUtil.e("MAApplication#checkVersion version_up_first_boot");
            PreferencesManager.setVersionUpFirst(true);
        }

        // 派生アプリのリリースで更新処理を行う
        if (!PreferencesManager.getVersionUpInitFlag(BuildConfig.VERSION_NAME)) {
            // The init flag is keyed by VERSION_NAME, so this block runs once for each new version
            // name: it forces the asset copy, marks the version as handled and clears the
            // introduction-displayed flag.
            LogUtil.d("MAApplication#checkVersion 派生アプリのバージョンアップ有り 派生アプリの共通リソース更新処理");
            // ZIPファイルのアップデートの強制
            PreferencesManager.setFirstBoot(true);
            // 今回処理がアップデート含む初回起動のフラグを設定
            PreferencesManager.setVersionUpInitFlag(BuildConfig.VERSION_NAME);
            PreferencesManager.setIsIntroductionAlreadyDisplayed(false);
        } else {
            LogUtil.d("MAApplication#checkVersion 派生アプリのバージョンアップ無し");
        }
    }


    public String getZipFileVersion() {
        return zipFileVersion;
    }

    public void setZipFileVersion(String zipFileVersion) {
        this.zipFileVersion = zipFileVersion;
    }

    public String getMouduleSettingFileVersion() {
        return mouduleSettingFileVersion;
    }

    public void setMouduleSettingFileVersion(String mouduleSettingFileVersion) {
        this.mouduleSettingFileVersion = mouduleSettingFileVersion;
    }

    public String getLiteralFileVersion() {
        return literalFileVersion;
    }

    public void setLiteralFileVersion(String literalFileVersion) {
        this.literalFileVersion = literalFileVersion;
    }

    public String getFcmCommand() {
        return fcmCommand;
    }

    public void setFcmCommand(String fcmCommand) {
        this.fcmCommand = fcmCommand;
    }

    public boolean isLaunchedByURLScheme() {
        return launchedByURLScheme;
    }

    public void setLaunchedByURLScheme(boolean launchedByURLScheme) {
        this.launchedByURLScheme = launchedByURLScheme;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d("MAApplication#onCreate called");
        // Catching Throwable keeps a failed init from ending startup, but every step after the
        // failing one is skipped.
        try {
            init();
        } catch (Throwable throwable) {
            LogUtil.d("MAApplicatoin#onCreate Throwable:" + throwable);
        }
    }

    private void init() throws Throwable{
        LogUtil.d("MAApplication#init called");
        JodaTimeAndroid.init(getApplicationContext());
        PreferencesManager.init(getApplicationContext());

        deleteSavedSerializeData();
        // checkVersion must come before the isFirstBoot check below, because it can set first boot
        // to force a fresh copy.
        checkVersion();

        if (PreferencesManager.isFirstBoot()) {
            LogUtil.d("初回起動のみ、ファイルをコピーする");
            // アセットフォルダに格納されたファイルをローカルストレージに一括でコピー
            // ◆コピー処理を実行
            LocalStorage.copyFromAssets(getApplicationContext());
            // html.zip is unpacked after the assets are copied, and getZipFileVersion then reads
            // html/version.txt from the unpacked files.
            LocalStorage.deCompress(getApplicationContext(), "html.zip");
            LogUtil.i("Zip Load OK");
            // ◆初回起動を解除
            PreferencesManager.setZipFileVersion(getZipFileVersion(getApplicationContext()));
            // First boot is cleared only after the copy and unzip finish, so if either throws the
            // flag stays set and the copy runs again on the next start.
            PreferencesManager.setFirstBoot(false);
        }

        // 設定ファイルリストの読込処理
        ModuleSettingManager.getInstance().init(getApplicationContext());
        // 文言ファイルの読込処理
        LiteralManager.getInstance().init(getApplicationContext());
        // データベースの生成処理
        DatabaseHelper.getInstance(getApplicationContext());
        // createDatabase is static and runs after getInstance has been given the application
        // context.
        DatabaseHelper.createDatabase();
        // apiconnectionマネージャの初期化
        ApiConnectManager.init(getApplicationContext());
        // 時刻の取得
        TrueTimeManager.getInstance().fetchTrueTime(null);

        // On a first boot this reads the version that was stored just above.
        setZipFileVersion(PreferencesManager.getZipFileVersion());
        setMouduleSettingFileVersion(ModuleSettingManager.getInstance().getSettingFileVersion());
        setLiteralFileVersion(LiteralManager.getInstance().getLiteralFileVersion());

        // Notification Channelの生成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels only exist from Android O on, hence the SDK check.
            NotificationHelper.createDefaultNotificationChannel(getApplicationContext());
        }
    }

    // 以下、保存されているFSの情報を削除する
    private void deleteSavedSerializeData() {
        LogUtil.d("MAApplication#deleteSavedSerializeData called");

        // クーポン選択
        CoreUtil.deleteSerialData(getApplicationContext(),
                "selectDownloadCoupon.dat");
        // 店舗選択
        CoreUtil.deleteSerialData(getApplicationContext(),
                "selectShopEntity.dat");
        // メニュー選択
        CoreUtil.deleteSerialData(getApplicationContext(),
                "selectMenuData.dat");
    }

    /**
     * Returns Z00 when html/version.txt is missing, empty or read as null, and otherwise returns
     * its content trimmed, so " 1.2\n" gives "1.2".
     */
    public static String getZipFileVersion(Context context) {
        //Zipのバージョンファイルが存在するかを確認する
        if (!LocalStorage.exists(context, "html/version.txt")) {
            //存在しない場合、バージョンタグを書く
            return "Z00";
        } else {
            //存在した場合、バージョンを調べる
            String version = LocalStorage.readFile(context, "html/version.txt");
            return (version == null || version.length() == 0) ? "Z00" : version.trim();
        }
    }


}
