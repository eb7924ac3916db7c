/*
 * Shared step for opening a benefit's detail screen from the benefit lists: it logs the tap,
 * stores the selection, then starts the transition.
 */
package com.lv.imanara.module.benefits;

import android.text.TextUtils;
import android.widget.ImageView;

import com.lv.imanara.core.base.logic.Logic;
import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.maapi.result.entity.BenefitData;
import com.lv.imanara.core.model.actor.User;

import java.util.HashMap;

/**
 * 特典画面の共通処理
 */
public class BenefitsUtil {

    private BenefitsUtil() {
    }

    /**
     * 特典を選択中にして特典詳細画面へ遷移する。
     *
     * @param activity    遷移元
     * @param benefitData 選択された特典
     * @param imageView   選択された行の画像
     */
    public static void seeDetail(MAActivity activity, BenefitData benefitData, ImageView imageView) {
        // A benefit with a shopId counts as a shop-list tap, one without as an app-list tap; the
        // benefit id goes with the event.
        GoogleAnalyticsUtil.send(activity.getApplicationContext(),
                TextUtils.isEmpty(benefitData.shopId) ? GoogleAnalyticsUtil.ACTION_TAPPED_BENEFIT_APP_LIST_ITEM
                        : GoogleAnalyticsUtil.ACTION_TAPPED_BENEFIT_SHOP_LIST_ITEM,
                benefitData.benefitId);
        // Stored before the transition starts, so it is in place when the detail screen opens.
        User.getInstance().setSelectedBenefitData(activity.getApplicationContext(), benefitData);

        HashMap<String, String> param = new HashMap<>();
        // The detail screen's header title is passed in the parameter map.
        param.put("HeaderBarTitle", activity.getStr("benefits_detail_title"));
        new Logic(activity).transBenefitsDetail(param);
    }
}
