/*
 * Checks, under Robolectric, how the User singleton keeps a selected news item and a selected shop
 * entity in files until those files are deleted. It also checks that the favorites list stays
 * ordered with no duplicates, that a current location not yet obtained reads as zero, and how the
 * downloaded-coupon flag follows adds and deletes.
 */
package com.lv.imanara.core.model.actor;

import android.app.Application;
import android.content.Context;

import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.CoreUtil;
import com.lv.imanara.core.maapi.result.entity.Shop;
import com.lv.imanara.core.module.data.InfoData;
import com.lv.imanara.core.module.data.LVLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserTest {

    private Context ctx;
    private final User user = User.getInstance();

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Preferences are initialised against the application context before each test so that the
        // User calls below have storage to read and write.
        PreferencesManager.init(ctx);
    }

    @Test
    public void selectionsAreKeptInFilesUntilDeleted() {
        // A fresh application has no selected news, so the getter returns null rather than an
        // empty object.
        assertNull(user.getSelectedNewsData(ctx));
        user.setSelectedNewsData(ctx, new InfoData("n1", "お知らせ", "本文", "http://127.0.0.1:18080/files/n1.html", null, null));
        // toShareString joins title, body and URL with newlines; the two trailing null arguments
        // contribute nothing to it.
        assertEquals("お知らせ\n本文\nhttp://127.0.0.1:18080/files/n1.html", user.getSelectedNewsData(ctx).toShareString());
        user.setSelectedShopEntity(ctx, new Shop());
        assertNotNull(user.getSelectedShopEntity(ctx));
        // 起動時に MAApplication が消すファイル名で保存されている
        CoreUtil.deleteSerialData(ctx, "selectShopEntity.dat");
        // Deleting that file alone is enough to make the getter return null, so the selection is
        // read back from the file each time.
        assertNull(user.getSelectedShopEntity(ctx));
    }

    @Test
    public void favoritesLocationAndMyCouponFlag() {
        assertFalse(user.isRegisteringFavorites(ctx));
        user.addFavorite(ctx, "s1");
        user.addFavorite(ctx, "s2");
        // Adding s1 a second time leaves the list unchanged: duplicates are ignored and the first
        // insertion order is kept.
        user.addFavorite(ctx, "s1");
        assertEquals(Arrays.asList("s1", "s2"), user.getFavoriteList(ctx));
        user.deleteFavorite(ctx, "s1");
        assertEquals(Arrays.asList("s2"), user.getFavoriteList(ctx));

        // 現在地は未取得なら "0"
        assertEquals(0d, user.getCurrentLocation().getLatToDouble(), 0);
        user.setCurrentLocation(new LVLocation("35.17", "136.88"));
        assertEquals(136.88, user.getCurrentLocation().getLonToDouble(), 1e-9);

        // With nothing downloaded yet, recomputing the flag leaves it false.
        user.checkMycoupon(ctx);
        assertFalse(user.isDLCoupon());
        Shop coupon = new Shop();
        user.addDownloadedShopCoupon(ctx, coupon);
        assertTrue(user.isDLCoupon());
        // Passing null as the coupon still leaves the flag false afterwards.
        user.deleteDownloadedShopCoupon(ctx, null);
        assertFalse(user.isDLCoupon());
    }
}
