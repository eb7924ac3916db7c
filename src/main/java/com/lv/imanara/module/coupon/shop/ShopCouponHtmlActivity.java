/*
 * Shows the selected downloaded shop coupon as a templated HTML page from
 * MACommonResourceHtmlActivity. initText registers the shop's fields through
 * ShopDetailHtmlActivity.addShopKeywords, then the coupon id, title, text and close date as
 * keywords. It runs from the onAddingKeywords hook and again on every onResume before reload, so
 * the page is rebuilt from the current selection.
 */
package com.lv.imanara.module.coupon.shop;

import android.os.Bundle;

import com.lv.imanara.core.base.logic.MACommonResourceHtmlActivity;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.base.util.MADateTimeUtil;
import com.lv.imanara.core.maapi.result.entity.Shop;
import com.lv.imanara.core.model.actor.User;

/**
 * 選択中のダウンロード済み店舗クーポン (User.getSelectedDownloadedCoupon) のページ.
 * ページのボタンから店舗への電話・共有・地図のルートを呼ぶ。
 */
public class ShopCouponHtmlActivity extends MACommonResourceHtmlActivity {

    private static final String SCREEN_NAME = "店舗クーポン詳細";

    /** HTML置換キー：クーポンID */
    private static final String KEY_COUPON_ID = "coupon_id";
    /** HTML置換キー：クーポンタイトル */
    private static final String KEY_COUPON_TITLE = "coupon_title";
    /** HTML置換キー：クーポン本文 */
    private static final String KEY_COUPON_TEXT = "coupon_text";
    /** HTML置換キー：クーポン有効期限 */
    private static final String KEY_COUPON_CLOSE_DAY = "coupon_close_day";

    @Override
    protected void onCreateCalled(Bundle savedInstances) {
        super.onCreateCalled(savedInstances);
        setToolbarVisible(true);
        setToolbarTitle(getStr("header_shop_coupon"));
    }

    @Override
    protected void onAddingKeywords() {
        initText();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsUtil.sendScreen(getApplicationContext(), SCREEN_NAME);
    }

    @Override
    public void onResume() {
        super.onResume();
        initText();
        reload();
    }

    private void initText() {
        Shop coupon = User.getInstance().getSelectedDownloadedCoupon(getApplicationContext());
        // With no selected coupon no keywords are registered at all.
        if (coupon == null) {
            return;
        }
        ShopDetailHtmlActivity.addShopKeywords(this, coupon);
        // Each coupon field is registered only when non-null.
        if (coupon.getCouponId() != null) {
            addKeyword(KEY_COUPON_ID, coupon.getCouponId());
        }
        if (coupon.getCouponTitle() != null) {
            // The pattern is a literal backslash followed by n, not a newline character; for
            // example text holding backslash-n between two words becomes the two words separated
            // by <BR>.
            addKeyword(KEY_COUPON_TITLE, coupon.getCouponTitle().replace("\\n", "<BR>"));
        }
        if (coupon.getCouponText() != null) {
            addKeyword(KEY_COUPON_TEXT, coupon.getCouponText().replace("\\n", "<BR>"));
        }
        if (coupon.getCouponCloseDate() != null) {
            // The stored close date string is parsed and then reformatted for display by the two
            // MADateTimeUtil helpers.
            addKeyword(KEY_COUPON_CLOSE_DAY, MADateTimeUtil.convertToJSTPresentationDateString(
                    MADateTimeUtil.convertFromJSTyyyyMMddHHmmss(coupon.getCouponCloseDate())));
        }
    }
}
