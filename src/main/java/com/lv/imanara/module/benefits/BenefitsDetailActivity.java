/*
 * Renders the detail page of the benefit currently selected on the shared User by filling an HTML
 * template that the parent activity owns. initText reads the selected BenefitData and registers
 * each non-null field under a fixed template key through addKeyword. Along the way it turns
 * literal backslash-n sequences into <BR> and reformats the two date fields. It runs from the
 * parent's onAddingKeywords hook and again at every onResume, just before reload and
 * addMemberAttributeJsonString. onStart sends an analytics screen event.
 */
package com.lv.imanara.module.benefits;

import android.os.Bundle;

import com.lv.imanara.core.base.logic.MACommonResourceHtmlActivity;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.base.util.MADateTimeUtil;
import com.lv.imanara.core.maapi.result.entity.BenefitData;
import com.lv.imanara.core.model.actor.User;

/**
 * Adds benefit-specific template keywords on top of the HTML template handling inherited from
 * MACommonResourceHtmlActivity; apart from constants it holds no state of its own.
 */
public class BenefitsDetailActivity extends MACommonResourceHtmlActivity {

    /**
     * GAスクリーンネーム。
     */
    private static final String SCREEN_NAME = "汎用コンテンツ詳細";

    /**
     * HTML置換キー：ショップID
     */
    private static final String KEY_TEMP_SHOP_ID = "shop_id";
    /**
     * HTML置換キー：店舗アカウントID
     */
    private static final String KEY_TEMP_SHOP_ACCOUNT_ID = "shop_account_id";
    /**
     * HTML置換キー：企業名
     */
    private static final String KEY_TEMP_COMPANY_NAME = "company_name";
    /**
     * HTML置換キー：特典ID
     */
    private static final String KEY_TEMP_SHOP_ACCOUNT_BENEFIT_ID = "shop_account_benefit_id";
    /**
     * HTML置換キー：タイトル
     */
    private static final String KEY_TEMP_BENEFIT_TITLE = "benefit_title";
    /**
     * HTML置換キー：画像
     */
    private static final String KEY_TEMP_BENEFIT_IMAGE = "benefit_image";
    /**
     * HTML置換キー：コンテンツ本文
     */
    private static final String KEY_TEMP_BENEFIT_TEXT = "benefit_text";
    /**
     * HTML置換キー：注意事項テキスト
     */
    private static final String KEY_TEMP_NOTICE_TEXT = "notice_text";
    /**
     * HTML置換キー：配信開始日
     */
    private static final String KEY_TEMP_RELEASE_DAY = "release_day";
    /**
     * HTML置換キー：配信終了日
     */
    private static final String KEY_TEMP_CLOSE_DAY = "close_day";
    /**
     * HTML置換キー：遷移先URL
     */
    private static final String KEY_TEMP_URL = "url";
    /**
     * HTML置換キー：特典種別
     */
    private static final String KEY_BENEFIT_TYPE = "benefit_type";
    /**
     * HTML置換キー：カテゴリーID
     */
    private static final String KEY_CATEGORY_ID = "category_id";
    /**
     * HTML置換キー：カテゴリー名
     */
    private static final String KEY_CATEGORY_NAME = "category_name";
    /**
     * HTML置換キー：カテゴリーソート順
     */
    private static final String KEY_CATEGORY_ORDER = "category_order";
    /**
     * HTML置換キー：関連ショップ表示有無
     */
    private static final String KEY_FLG_SHOP_ATTACH = "flg_shop_attach";
    /**
     * HTML置換キー：リンク種別
     */
    private static final String KEY_TEMP_LINK_TYPE = "link_type";

    /**
     * Runs the parent setup first, then shows the toolbar and titles it with the "HeaderBarTitle"
     * intent extra, which is null when the caller did not supply that extra.
     */
    @Override
    public void onCreateCalled(Bundle savedInstances) {

        super.onCreateCalled(savedInstances);

        // ツールバーの表示状態を設定
        setToolbarVisible(true);

        String headerBarTitle = getIntent().getStringExtra("HeaderBarTitle");
        setToolbarTitle(headerBarTitle);
    }

    /**
     * HTMLテンプレートに埋め込むキーワードを追加します。
     */
    @Override
    protected void onAddingKeywords() {

        // Delegates to initText, the same routine onResume uses, so both paths register an
        // identical keyword set for the current selection.
        initText();
    }

    @Override
    protected void onStart() {
        // The analytics event carries SCREEN_NAME together with the "benefits_detail" identifier
        // and is sent after the parent's onStart has run.
        super.onStart();

        // ＧＡ用のカスタム画面タグ送信
        GoogleAnalyticsUtil.sendIfNeededCustomScreen(this.getApplicationContext(), SCREEN_NAME, "benefits_detail");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Keywords are registered before reload so that reload runs with the benefit selected on
        // User now, not the one selected when the activity was created.
        initText();
        reload();
        addMemberAttributeJsonString();
    }

    /**
     * Reads the selection from the User singleton; when it is null no keyword is added at all, and
     * each null field likewise leaves its own key without a value from this method.
     */
    private void initText() {
        User user = User.getInstance();
        BenefitData benefitData = user.getSelectedBenefitData(this.getApplicationContext());
        if (benefitData != null) {
            String shopId = benefitData.shopId;
            if (shopId != null) {

                /* ＜br＞置換 */
                shopId = shopId.replace("\\n", "<BR>");

                addKeyword(KEY_TEMP_SHOP_ID, shopId);
            }
            String shopAccountId = benefitData.shopAccountId;
            if (shopAccountId != null) {

                /* ＜br＞置換 */
                shopAccountId = shopAccountId.replace("\\n", "<BR>");

                addKeyword(KEY_TEMP_SHOP_ACCOUNT_ID, shopAccountId);
            }
            String companyName = benefitData.companyName;
            if (companyName != null) {

                /* ＜br＞置換 */
                companyName = companyName.replace("\\n", "<BR>");

                addKeyword(KEY_TEMP_COMPANY_NAME, companyName);
            }
            String shopAccountBenefitId = benefitData.benefitId;
            if (shopAccountBenefitId != null) {

                /* ＜br＞置換 */
                shopAccountBenefitId = shopAccountBenefitId.replace("\\n", "<BR>");

                addKeyword(KEY_TEMP_SHOP_ACCOUNT_BENEFIT_ID, shopAccountBenefitId);
            }
            String benefitTitle = benefitData.benefitTitle;
            if (benefitTitle != null) {

                /* ＜br＞置換 */
                benefitTitle = benefitTitle.replace("\\n", "<BR>");

                addKeyword(KEY_TEMP_BENEFIT_TITLE, benefitTitle);
            }
            String benefitImage = benefitData.benefitImage;
            if (benefitImage != null) {

                /* ＜br＞置換 */
                benefitImage = benefitImage.replace("\\n", "<BR>");

                addKeyword(KEY_TEMP_BENEFIT_IMAGE, benefitImage);
            }
            String benefitText = benefitData.benefitText;
            if (benefitText != null) {

                /* ＜br＞置換 */
                benefitText = benefitText.replace("\\n", "<BR>");

                addKeyword(KEY_TEMP_BENEFIT_TEXT, benefitText);
            }
            String noticeText = benefitData.noticeText;
            if (noticeText != null) {

                /* ＜br＞置換 */
                noticeText = noticeText.replace("\\n", "<BR>");

                addKeyword(KEY_TEMP_NOTICE_TEXT, noticeText);
            }
            String releaseDay = benefitData.releaseDay;
            if (releaseDay != null) {

                /* ＜br＞置換 */
                releaseDay = releaseDay.replace("\\n", "<BR>");

                // The release day is parsed as a JST yyyyMMddHHmmss value and shown through the
                // date-and-time presentation converter, while the close day below uses the
                // date-only one.
                addKeyword(KEY_TEMP_RELEASE_DAY, MADateTimeUtil.convertToJSTPresentationDateTimeString(MADateTimeUtil.convertFromJSTyyyyMMddHHmmss(releaseDay)));
            }
            String closeDay = benefitData.closeDay;
            if (closeDay != null) {

                /* ＜br＞置換 */
                closeDay = closeDay.replace("\\n", "<BR>");

                // Same JST yyyyMMddHHmmss parsing as the release day, but presented as a date
                // without a time.
                addKeyword(KEY_TEMP_CLOSE_DAY, MADateTimeUtil.convertToJSTPresentationDateString(MADateTimeUtil.convertFromJSTyyyyMMddHHmmss(closeDay)));
            }
            String url = benefitData.url;
            if (url != null) {

                /* ＜br＞置換 */
                url = url.replace("\\n", "<BR>");

                addKeyword(KEY_TEMP_URL, url);
            }
            String benefitType = benefitData.benefitType;
            if (benefitType != null) {

                /* ＜br＞置換 */
                benefitType = benefitType.replace("\\n", "<BR>");

                addKeyword(KEY_BENEFIT_TYPE, benefitType);
            }
            String categoryId = benefitData.categoryId;
            if (categoryId != null) {

                /* ＜br＞置換 */
                categoryId = categoryId.replace("\\n", "<BR>");

                addKeyword(KEY_CATEGORY_ID, categoryId);
            }
            String categoryName = benefitData.categoryName;
            if (categoryName != null) {

                /* ＜br＞置換 */
                categoryName = categoryName.replace("\\n", "<BR>");

                addKeyword(KEY_CATEGORY_NAME, categoryName);
            }
            // categoryOrder is an int, so it is always registered as its decimal text, for example
            // 3 becomes "3", even when every string field is null.
            addKeyword(KEY_CATEGORY_ORDER, Integer.toString(benefitData.categoryOrder));
            String flgShopAttach = benefitData.flgShopAttach;
            if (flgShopAttach != null) {
                // The shop-attach key is registered only with the value "true" and only when the
                // flag is exactly "1"; "0", any other value or null leaves the key unset instead
                // of setting "false".
                if ("1".equals(flgShopAttach)) {
                    addKeyword(KEY_FLG_SHOP_ATTACH, "true");
                }
            }
            String linkType = benefitData.linkType;
            if (linkType != null) {

                /* ＜br＞置換 */
                linkType = linkType.replace("\\n", "<BR>");

                addKeyword(KEY_TEMP_LINK_TYPE, linkType);
            }
        }
    }
}
