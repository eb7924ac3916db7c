/*
 * Shows the shop selected on User as a templated HTML page from MACommonResourceHtmlActivity.
 * initText registers the shop's fields as keywords plus is_favorite; it runs from the
 * onAddingKeywords hook and on every onResume before reload. The static addShopKeywords is also
 * used by ShopCouponHtmlActivity.
 */
package com.lv.imanara.module.coupon.shop;

import android.os.Bundle;

import com.lv.imanara.core.base.logic.MACommonResourceHtmlActivity;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.maapi.result.entity.Shop;
import com.lv.imanara.core.model.actor.User;

import java.util.Map;

/**
 * 選択中の店舗 (User.getSelectedShopEntity) の詳細ページ.
 * ページのボタンから電話・共有・地図・お気に入り追加/削除のルートを呼ぶ。
 */
public class ShopDetailHtmlActivity extends MACommonResourceHtmlActivity {

    private static final String SCREEN_NAME = "店舗詳細";

    /** HTML置換キー：お気に入り登録済みか ("true" / "false") */
    private static final String KEY_IS_FAVORITE = "is_favorite";

    @Override
    protected void onCreateCalled(Bundle savedInstances) {
        super.onCreateCalled(savedInstances);
        setToolbarVisible(true);
        setToolbarTitle(getStr("header_shop_detail"));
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
        // お気に入りの状態が変わっていることがあるので、毎回キーワードを作り直して読み込み直す
        initText();
        reload();
    }

    private void initText() {
        Shop shop = User.getInstance().getSelectedShopEntity(getApplicationContext());
        // With no selected shop no keywords are registered.
        if (shop != null) {
            addShopKeywords(this, shop);
            // Boolean.toString yields exactly "true" or "false" for the template.
            addKeyword(KEY_IS_FAVORITE, Boolean.toString(User.getInstance().isFavorite(getApplicationContext(), shop.getShopId())));
        }
    }

    /**
     * 店舗の各項目 (Shop.toMap のキー) をキーワードとして登録する. null の項目は登録しない。
     * 文字列中の "\n" (バックスラッシュとn) は &lt;BR&gt; に置き換える。
     */
    static void addShopKeywords(MACommonResourceHtmlActivity activity, Shop shop) {
        for (Map.Entry<String, Object> entry : shop.toMap().entrySet()) {
            // Non-null values are converted with toString, so for example an Integer 5 becomes
            // "5".
            if (entry.getValue() != null) {
                activity.addKeyword(entry.getKey(), entry.getValue().toString().replace("\\n", "<BR>"));
            }
        }
    }
}
