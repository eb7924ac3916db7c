/*
 * Checks the application's startup in three phases within one test: the first boot that
 * Robolectric runs before the test body, an ordinary restart made by calling onCreate again, and a
 * restart after removing the per-version init flag. Between phases the test edits files in the
 * app's files directory. It then compares the versions the app reports with what was written,
 * which shows which files each phase keeps and which it replaces.
 */
package com.lv.imanara.core.base.logic;

import android.app.NotificationManager;
import android.content.Context;

import com.lv.imanara.core.base.device.LocalStorage;
import com.lv.imanara.core.base.manager.LiteralManager;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.manager.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MAApplicationTest {

    /**
     * Overwrites or creates the file with the UTF-8 bytes of text; try-with-resources closes the
     * stream even when write throws.
     */
    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void firstBootUnpacksAndLoads_reBootKeepsLocalFiles_versionUpRedoesUnpacking() throws Exception {
        MAApplication app = (MAApplication) RuntimeEnvironment.getApplication();
        File files = app.getFilesDir();
        // The expected resource version is read through a relative path, so the test must run with
        // the module root as its working directory; trim drops a trailing newline.
        String zipVersion = new String(Files.readAllBytes(Paths.get("src/main/html/version.txt")), "UTF-8").trim();

        // 初回起動 (Robolectric が onCreate 済み): assets のコピーと html.zip の展開、設定・文言・DB の準備
        assertFalse(PreferencesManager.isFirstBoot());
        assertFalse(PreferencesManager.isVersionUpFirst());
        // The init flag is keyed by the version name 1.1.2, the same key the third phase removes.
        assertTrue(PreferencesManager.getVersionUpInitFlag("1.1.2"));
        assertEquals("1.1.2", PreferencesManager.getSavedAppVersionName());
        assertTrue(new File(files, "module_setting.json").exists());
        assertEquals(zipVersion, PreferencesManager.getZipFileVersion());
        assertEquals(zipVersion, app.getZipFileVersion());
        assertEquals("S0001", app.getMouduleSettingFileVersion());
        assertEquals(LiteralManager.getInstance().getLiteralFileVersion(), app.getLiteralFileVersion());
        assertNotNull(app.getLiteralFileVersion());
        assertEquals("http://127.0.0.1:18080/baas/", ModuleSettingManager.MA_BAAS_API_DOMAIN);
        assertTrue(PreferencesManager.getCreateDbFlag());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("core_default_channel"));

        // 通常の再起動: ローカルストレージのファイルはそのまま使われ、選択データのファイルは消える
        String setting = LocalStorage.readFile(app, "module_setting.json");
        // Only the quoted token is replaced, so the JSON stays valid, and S0002 can only be
        // reported if onCreate reads the local copy rather than the asset.
        write(new File(files, "module_setting.json"), setting.replace("\"S0001\"", "\"S0002\""));
        // Writing Z99 here while the next assertions still expect zipVersion shows that an
        // ordinary restart does not take the reported version from this file.
        write(new File(files, "html/version.txt"), "Z99");
        write(new File(files, "selectShopEntity.dat"), "x");
        app.onCreate();
        assertEquals("S0002", app.getMouduleSettingFileVersion());
        assertEquals(zipVersion, app.getZipFileVersion());
        assertFalse(new File(files, "selectShopEntity.dat").exists());

        // アプリのバージョンアップ後の初回起動: assets を再コピー・再展開し、紹介を再表示させる
        PreferencesManager.setIsIntroductionAlreadyDisplayed(true);
        // With the 1.1.2 key gone, the next onCreate acts as the first start after a version-up,
        // as the following asserts show, while isFirstBoot stays false.
        app.getSharedPreferences(PreferencesManager.TAG, Context.MODE_PRIVATE).edit().remove("1.1.2").commit();
        app.onCreate();
        assertTrue(PreferencesManager.isVersionUpFirst());
        assertFalse(PreferencesManager.getIsIntroductionAlreadyDisplayed());
        assertFalse(PreferencesManager.isFirstBoot());
        assertEquals("S0001", app.getMouduleSettingFileVersion());
        // The html directory was unpacked again, so version.txt holds zipVersion instead of Z99,
        // just as module_setting.json is back to S0001.
        assertEquals(zipVersion, LocalStorage.readFile(app, "html/version.txt").trim());
    }
}
