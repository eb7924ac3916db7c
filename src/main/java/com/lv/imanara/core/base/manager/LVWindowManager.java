/*
 * Maps a screen class to a short window id by looking up the class's simple name in a fixed table
 * built once in the static initializer, and falls back to the simple name itself. Because the key
 * is only the simple name, classes with the same simple name in different packages get the same
 * id.
 */
package com.lv.imanara.core.base.manager;

import java.util.HashMap;
import java.util.Map;

/**
 * 画面クラスごとの window id (API 呼び出し・タブバーの基点画面の判定に使う).
 * 表に無い画面はクラスの単純名を window id とする.
 */
public final class LVWindowManager {

    /**
     * Filled only in the static initializer and only read afterwards.
     */
    private static final Map<String, String> WINDOW_IDS = new HashMap<>();

    static {
        String[][] table = {
                {"OpeningActivity", "A01"}, {"TopActivity", "A02"}, {"IntroductionActivity", "A03"},
                {"TermsOfUseActivity", "A04"}, {"SettingActivity", "A05"}, {"LicensesActivity", "A06"},
                {"LicensesDetailActivity", "A07"}, {"WebServiceActivity", "A08"},
                {"Multipurpose1Activity", "M01"}, {"Multipurpose2Activity", "M02"}, {"Multipurpose3Activity", "M03"},
                {"Multipurpose4Activity", "M04"}, {"Multipurpose5Activity", "M05"},
                {"CommonCouponActivity", "CP01"}, {"MyCouponActivity", "CP03"}, {"FavoriteShopListActivity", "FV01"},
                {"CouponMainActivity", "SH01"}, {"ShopListActivity", "SH02"}, {"ShopMapActivity", "SH03"},
                {"ShopDetailHtmlActivity", "SH04"}, {"ShopCouponHtmlActivity", "SH05"},
                {"BenefitsListActivity", "BF01"}, {"BenefitsDetailActivity", "BF02"}, {"PickUpBenefitsListActivity", "BF03"},
                {"MemberRegisterActivity", "MR01"}, {"MemberAttributeEditorActivity", "MR02"},
                {"NewsActivity", "NW01"}, {"NewsDetailActivity", "NW02"}, {"PushBoxActivity", "PB01"},
                {"EventListActivity", "EV01"}, {"CalendarActivity", "EV02"}, {"GalleryListActivity", "GL01"},
                {"MembershipCardActivity", "MC01"}, {"PointCardActivity", "PC01"},
                {"StampCardActivity", "ST01"}, {"StampRallyActivity", "ST02"},
        };
        // Each row is {simple class name, window id}; a name listed twice would keep the id from
        // its last row.
        for (String[] row : table) {
            WINDOW_IDS.put(row[0], row[1]);
        }
    }

    private LVWindowManager() {
    }

    public static String getWindowId(Class<?> cls) {
        String id = WINDOW_IDS.get(cls.getSimpleName());
        // For example TopActivity gives "A02", while a class named FooActivity that is not in the
        // table gives "FooActivity".
        return id != null ? id : cls.getSimpleName();
    }
}
