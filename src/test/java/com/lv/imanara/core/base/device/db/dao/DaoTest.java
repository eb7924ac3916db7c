/*
 * Exercises two database access classes against the Robolectric app's database: common coupons,
 * matched by ID, type and exchange ID, and a brand master that is replaced as a whole and read
 * back sorted by order. setUp runs before each test and empties the common coupon table, so the
 * coupon row counts depend only on that test's inserts. The brand table is not cleared there, so
 * the brand test needs replaceBrandAll to drop every earlier row.
 */
package com.lv.imanara.core.base.device.db.dao;

import android.app.Application;
import android.content.Context;

import com.lv.imanara.core.base.device.db.helper.DatabaseHelper;
import com.lv.imanara.core.base.logic.network.result.ApiBrandListResult;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.maapi.result.entity.CommonCoupon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DaoTest {

    private Context ctx;

    @Before
    public void setUp() {
        // The Config annotation swaps in a plain Application, so the app's own application class
        // and its startup code do not run before these tests.
        ctx = RuntimeEnvironment.getApplication();
        // Preferences are set up first because the coupon test later reads the create-database
        // flag through PreferencesManager.
        PreferencesManager.init(ctx);
        // createDatabase is static and takes no context, so the helper instance is made with the
        // context before it is called.
        DatabaseHelper.getInstance(ctx);
        DatabaseHelper.createDatabase();
        // A null where clause deletes every row, so leftover coupons cannot change the counts
        // asserted below.
        DatabaseHelper.getInstance(ctx).getWritableDatabase().delete(DatabaseHelper.TABLE_DL_COMMON_COUPON, null, null);
    }

    /**
     * Fills only the key fields and the status, and derives the title from the ID: "c2" gives
     * "title c2".
     */
    private static CommonCoupon coupon(String id, String type, String exchangeId, int status) {
        CommonCoupon c = new CommonCoupon();
        c.commonCouponId = id;
        c.couponType = type;
        c.exchangeId = exchangeId;
        c.status = status;
        c.commonCouponTitle = "title " + id;
        return c;
    }

    @Test
    public void commonCouponsStoreReadDeleteAndExchange() {
        CommonCouponDao dao = new CommonCouponDao(ctx);
        dao.insertDLCommonCoupon(coupon("c1", "1", null, 1));
        dao.insertDLCommonCoupon(coupon("c2", "2", "e2", 1));
        // This has the same ID and type as the first insert but a different exchange ID, and the
        // test expects it stored as a third row, not merged.
        dao.insertDLCommonCoupon(coupon("c1", "1", "e1", 1));

        // The index checks below rely on rows coming back in insertion order: c1, c2, then the
        // second c1.
        ArrayList<CommonCoupon> all = dao.selectDLCommonCouponAll();
        assertEquals(3, all.size());
        assertEquals("c1", all.get(0).commonCouponId);
        assertEquals("title c2", all.get(1).commonCouponTitle);
        assertTrue(PreferencesManager.getCreateDbFlag());

        // キーは (ID, 種別, 交換ID). 交換ID が null の行も一致する.
        assertTrue(dao.updateExchangeCommonCoupon("c2", "2", "e2"));
        // Type "1" with exchange "e2" matches no row, so nothing is updated and false comes back.
        assertFalse(dao.updateExchangeCommonCoupon("c2", "1", "e2"));
        // The matching update above moved c2's status from 1 to 2.
        assertEquals(2, dao.selectDLCommonCouponAll().get(1).status);
        // Only the c1 row with a null exchange ID matches, so one row goes and the c1/e1 row
        // becomes the second of the two left.
        assertEquals(1, dao.deleteDLCommonCoupon("c1", "1", null));
        all = dao.selectDLCommonCouponAll();
        assertEquals(2, all.size());
        assertEquals("e1", all.get(1).exchangeId);
    }

    @Test
    public void brandMasterIsReplacedAndReadInOrder() {
        MemberAttributeBrandMasterDao dao = new MemberAttributeBrandMasterDao(ctx);
        dao.replaceBrandAll(Arrays.asList(brand("b1", "B", 2), brand("b2", "A", 1)));
        // The second replace must remove b1 and b2 entirely, which is why only two rows remain.
        dao.replaceBrandAll(Arrays.asList(brand("b3", "C", 2), brand("b4", "D", 1)));
        // Rows come back by ascending order: b4 (order 1) first, then b3 (order 2, name "C").
        List<ApiBrandListResult.Brand> brands = dao.selectBrandAll();
        assertEquals(2, brands.size());
        assertEquals("b4", brands.get(0).id);
        assertEquals("C", brands.get(1).name);
    }

    private static ApiBrandListResult.Brand brand(String id, String name, int order) {
        ApiBrandListResult.Brand b = new ApiBrandListResult.Brand();
        b.id = id;
        b.name = name;
        b.order = order;
        return b;
    }
}
