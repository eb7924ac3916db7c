/*
 * Covers helpers that need an Android context: conversions between DateTime and JST strings,
 * duration and countdown formats, defaults and JSON caching in SharedPreferencesUtil and
 * PreferencesManager, copying and unzipping assets into app storage, colour-code parsing and the
 * MD5 ID digest. setUp initialises Joda's time-zone data, then preferences and settings, since the
 * zoom default is derived from a shop-search setting. The local-storage test compares unzipped
 * files with the source tree, so it expects to run from the module directory.
 */
package com.lv.imanara.core.base.util;

import android.app.Application;
import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.lv.imanara.core.base.device.LocalStorage;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.cipher.CreateMd5;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** 日時の変換, 設定値の既定と JSON キャッシュ, ローカルストレージの展開, 色コード. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilTest {

    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Joda-Time on Android loads its zone data here; the JST conversions below depend on it.
        JodaTimeAndroid.init(ctx);
        PreferencesManager.init(ctx);
        ModuleSettingManager.getInstance().init(ctx);
    }

    @Test
    public void dateConversionsAreInJst() {
        DateTime utcMidnight = new DateTime(2024, 1, 1, 0, 0, DateTimeZone.UTC);
        // UTC midnight plus the 9-hour offset reads as 09:00 on the same day in JST.
        assertEquals("20240101090000", MADateTimeUtil.convertToJSTyyyyMMddHHmmss(utcMidnight));
        assertEquals(utcMidnight.getMillis(), MADateTimeUtil.convertFromJSTyyyyMMddHHmmss("20240101090000").getMillis());
        // UTC 16時は日本では翌日
        DateTime utcAfternoon = new DateTime(2024, 1, 1, 16, 0, DateTimeZone.UTC);
        assertEquals("20240102", MADateTimeUtil.convertToJSTyyyyMMdd(utcAfternoon));
        // JST midnight on 2 January is 15:00 UTC on 1 January.
        assertEquals(new DateTime(2024, 1, 1, 15, 0, DateTimeZone.UTC).getMillis(),
                MADateTimeUtil.convertFromJSTyyyyMMdd("20240102").getMillis());
        assertEquals("2024/01/02", MADateTimeUtil.convertToJSTPresentationDateString(utcAfternoon));
        // 16:00 UTC plus 9 hours is 01:00 on the 2nd, so the date rolls over.
        assertEquals("2024/01/02 01:00", MADateTimeUtil.convertToJSTPresentationDateTimeString(utcAfternoon));
        assertEquals(9 * 3600000, MADateTimeUtil.nowJSTDateTime().getZone().getOffset(0L));

        // 未設定・不正な値は null
        assertNull(MADateTimeUtil.convertFromJSTyyyyMMddHHmmss(null));
        assertNull(MADateTimeUtil.convertFromJSTyyyyMMddHHmmss("2024-01-01"));
        assertNull(MADateTimeUtil.convertFromJSTyyyyMMdd(""));
        assertNull(MADateTimeUtil.convertToJSTyyyyMMddHHmmss(null));

        // Duration is end minus start, so swapping the arguments flips the sign: 2 h is 7,200,000
        // ms.
        assertEquals(7200000L, MADateTimeUtil.getDurationMillis(utcMidnight, utcMidnight.plusHours(2)));
        assertEquals(-7200000L, MADateTimeUtil.getDurationMillis(utcMidnight.plusHours(2), utcMidnight));
        // 3,723,999 ms is 3,723 whole seconds, or 1 h 2 min 3 s; the 999 ms are dropped, not
        // rounded up.
        assertEquals("01:02:03", TimeUtil.getLimitTimeOut(3723999L));
        // 90,000,000 ms is 25 h; hours keep counting past 24 instead of wrapping to a day.
        assertEquals("25:00:00", TimeUtil.getLimitTimeOut(90000000L));
        // A negative remaining time shows as zero rather than a negative count.
        assertEquals("00:00:00", TimeUtil.getLimitTimeOut(-5L));
    }

    @Test
    public void preferenceDefaultsAndJsonCache() {
        assertFalse(SharedPreferencesUtil.contains("k"));
        assertFalse(SharedPreferencesUtil.getBoolean("k"));
        // Unlike getBoolean, this getter treats an absent key as true.
        assertTrue(SharedPreferencesUtil.getBooleanNonKeyTrue("k"));
        assertNull(SharedPreferencesUtil.getString("k"));
        assertEquals(0, SharedPreferencesUtil.getInt("k"));
        assertEquals(5L, SharedPreferencesUtil.getLong("k", 5L));

        // PreferencesManager から: 初回起動は未設定なら true, 会員属性の上限は初回の読み出しで保存される
        assertTrue(PreferencesManager.isFirstBoot());
        PreferencesManager.setFirstBoot(false);
        assertFalse(PreferencesManager.isFirstBoot());
        // Reading the limit for the first time saves its default, which the contains check below
        // proves.
        assertEquals("1,2,3,4", PreferencesManager.getMemberAttributeValue("push_setting_maxvalu"));
        assertTrue(SharedPreferencesUtil.contains("push_setting_maxvalu"));
        // ズームの既定は店舗検索設定の表示幅 2.7km から: log2(360 / (2.7 / 111.32))
        assertEquals(13.857, PreferencesManager.getZoomLevel(), 0.001);
        PreferencesManager.setZoomLevel(16f);
        assertEquals(16f, PreferencesManager.getZoomLevel(), 0f);

        List<Item> items = Arrays.asList(new Item("a", 1), new Item("b", 2));
        SharedPreferencesUtil.saveCacheByJson("cache", items);
        // The anonymous TypeToken subclass keeps the generic type List<Item>, so Gson rebuilds
        // Item objects instead of maps.
        List<Item> loaded = SharedPreferencesUtil.loadCacheByEntity("cache", new TypeToken<List<Item>>() {});
        assertEquals(2, loaded.size());
        assertEquals("b", loaded.get(1).id);
        assertEquals(2, loaded.get(1).n);
        // A key never saved gives null, not an empty list.
        assertNull(SharedPreferencesUtil.loadCacheByEntity("none", new TypeToken<List<Item>>() {}));
    }

    @Test
    public void localStorageCopiesAssetsAndUnpacksZipIntoItsNamedDir() throws Exception {
        File files = ctx.getFilesDir();
        LocalStorage.copyFromAssets(ctx);
        assertTrue(new File(files, "html.zip").exists());
        assertTrue(LocalStorage.exists(ctx, "literal.properties"));

        // 既存のファイルは上書きされる
        new File(files, "html/top").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(files, "html/top/index.html"))) {
            out.write("old".getBytes("UTF-8"));
        }
        LocalStorage.deCompress(ctx, "html.zip");
        // Paths are relative to the working directory, so the expected content is read from the
        // source tree the zip was built from.
        assertEquals(read("src/main/html/top/index.html"), LocalStorage.readFile(ctx, "html/top/index.html"));
        assertEquals(read("src/main/html/version.txt"), LocalStorage.readFile(ctx, "html/version.txt"));
        assertFalse(LocalStorage.exists(ctx, "html/none.txt"));
        assertNull(LocalStorage.readFile(ctx, "html/none.txt"));
    }

    @Test
    public void colorCodesAndIdCipher() {
        // A six-digit code with "#" gets full alpha 0xFF; an eight-digit code keeps its own alpha
        // byte, here 0x80.
        assertEquals(0xFFB7282E, CoreUtil.createColorCode(ModuleSettingManager.COLOR_MAIN_BACKGROUND));
        assertEquals(0x80FFFFFF, CoreUtil.createColorCode("80FFFFFF"));
        // ID に鍵の各値を 1 バイトずつ続けた MD5
        assertEquals("5045b3d721ef326afcca981128ad774e", CreateMd5.createImanaraIdCipher("IM000000101", new int[]{3, 250}));
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
    }

    /**
     * Plain fields with no annotations, so Gson stores them under the names id and n.
     */
    static class Item {
        String id;
        int n;

        Item(String id, int n) {
            this.id = id;
            this.n = n;
        }
    }
}
