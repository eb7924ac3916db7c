package com.lv.imanara.module.coupon;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.lv.imanara.core.base.device.db.dao.CommonCouponDao;
import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.maapi.result.entity.CommonCoupon;
import com.lv.imanara.core.maapi.result.entity.Shop;
import com.lv.imanara.core.model.actor.User;
import com.mv.tokai.stubserver.StubServer;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the coupon and shop screen tests (stand-in server, waiting, reading views). */
public final class CouponTestSupport {

    private CouponTestSupport() {
    }

    /**
     * Starts the stand-in server and gives this test a newly issued user with nothing stored on the device,
     * so coupons and favourites of other tests don't show.
     */
    public static void newUser(Context context) {
        StubServer.start();
        PreferencesManager.setInstallId(ApiConnectManager.getInstance().normalizeInstallId("A01").toBlocking().single().installId);
        CommonCouponDao dao = new CommonCouponDao(context);
        for (CommonCoupon c : dao.selectDLCommonCouponAll()) {
            dao.deleteDLCommonCoupon(c.commonCouponId, c.couponType, c.exchangeId);
        }
        for (Shop coupon : User.getInstance().getDownloadedShopCouponList(context)) {
            User.getInstance().deleteDownloadedShopCoupon(context, coupon.getCouponId());
        }
        for (String id : User.getInstance().getFavoriteList(context)) {
            User.getInstance().deleteFavorite(context, id);
        }
    }

    /** Runs the main looper (and lets background requests finish) until the condition holds. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits for a dialog (not a progress dialog) other than the given one to be the latest shown. */
    public static Dialog waitForDialogAfter(final Dialog previous) throws Exception {
        waitUntil("a new dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d != previous && d.isShowing() && !(d instanceof ProgressDialog);
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Texts of the visible views with this id under root, in layout order. */
    public static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View v, int id, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v.getId() == id && v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }

    public static boolean visible(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
