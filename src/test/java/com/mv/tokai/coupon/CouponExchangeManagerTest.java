/*
 * Checks CouponExchangeManager's per-coupon expiry records through its singleton, passing the
 * current time into every call so no clock needs pinning. updateExpireTime writes a record, inTime
 * and getRemainTimeMillis read it, and deleteIfExpire prunes records against the list of coupons
 * still served. Time arguments may be null, standing for a missing network time.
 */
package com.mv.tokai.coupon;

import android.content.Context;

import com.lv.imanara.core.maapi.result.entity.CommonCoupon;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The one-day use window after a common coupon is exchanged (ends at the next midnight, JST). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CouponExchangeManagerTest {

    /**
     * All times are built at the +9 offset, so midnight means midnight JST.
     */
    private static final DateTimeZone JST = DateTimeZone.forOffsetHours(9);
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Each test uses its own coupon ids, so records left by one test do not meet the other's.
     */
    private final CouponExchangeManager manager = CouponExchangeManager.getInstance();

    private static CommonCoupon coupon(String id) {
        CommonCoupon c = new CommonCoupon();
        c.commonCouponId = id;
        return c;
    }

    @Test
    public void windowRunsFromExchangeToNextMidnight() {
        DateTime exchangedAt = new DateTime(2026, 12, 17, 15, 30, JST);
        assertFalse("not exchanged yet", manager.inTime(ctx, "C1", exchangedAt));
        manager.updateExpireTime(ctx, "C1", exchangedAt);

        assertTrue(manager.inTime(ctx, "C1", exchangedAt));
        assertTrue(manager.inTime(ctx, "C1", new DateTime(2026, 12, 17, 23, 59, 59, JST)));
        // Midnight itself is already outside the window.
        assertFalse(manager.inTime(ctx, "C1", new DateTime(2026, 12, 18, 0, 0, JST)));
        // 15:30 to 24:00 is 8 h 30 min, which is 30,600,000 ms.
        assertEquals(8 * 3600_000L + 30 * 60_000L, manager.getRemainTimeMillis(ctx, "C1", exchangedAt));
        // without a network time the window is taken as still open, and nothing is recorded
        assertTrue(manager.inTime(ctx, "C1", null));
        manager.updateExpireTime(ctx, "C2", null);
        // A null time records nothing, so C2 is still outside any window.
        assertFalse(manager.inTime(ctx, "C2", exchangedAt));
    }

    @Test
    public void deleteIfExpireKeepsOnlyListedCouponsStillInTheirWindow() {
        manager.updateExpireTime(ctx, "OLD", new DateTime(2026, 12, 16, 10, 0, JST));
        manager.updateExpireTime(ctx, "NEW", new DateTime(2026, 12, 17, 10, 0, JST));
        manager.updateExpireTime(ctx, "GONE", new DateTime(2026, 12, 17, 10, 0, JST));
        DateTime now = new DateTime(2026, 12, 17, 12, 0, JST);

        // OLD's window ended at midnight on 12/17; GONE is still within its window but is missing
        // from the served list.
        manager.deleteIfExpire(ctx, Arrays.asList(coupon("OLD"), coupon("NEW")), now);

        assertTrue(manager.inTime(ctx, "NEW", now));
        // Above, a null time made inTime return true for a recorded coupon, so false here shows
        // OLD's record was deleted.
        assertFalse(manager.inTime(ctx, "OLD", null));
        assertFalse("no longer served", manager.inTime(ctx, "GONE", null));
    }
}
