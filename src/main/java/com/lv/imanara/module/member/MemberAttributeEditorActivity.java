/*
 * Hosts the member attribute edit page on the common HTML screen. onCreateCalled sets up the
 * toolbar, and onAddingKeywords hands the page its data as keywords: the member attribute JSON,
 * the property list and brand list serialised by Gson, and whether the page was opened from the
 * opening screen. When it was opened from there, the tab bar is hidden.
 */
package com.lv.imanara.module.member;

import android.os.Bundle;

import com.google.gson.Gson;
import com.lv.imanara.core.base.device.db.dao.MemberAttributeBrandMasterDao;
import com.lv.imanara.core.base.logic.MACommonResourceHtmlActivity;
import com.lv.imanara.core.base.manager.MemberAttributeManager;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;

/**
 * 会員属性の登録・変更ページ. ページは updateMemberAttribute で属性を送り、起動時の登録では
 * didFinishRegistMemberAttributeView で終わる.
 */
public class MemberAttributeEditorActivity extends MACommonResourceHtmlActivity {

    /** 起動画面から開かれたとき "true" */
    public static final String KEY_CALL_FROM_OPENING = "KEY_CALL_FROM_OPENING";

    private static final String SCREEN_NAME = "会員属性編集画面";

    @Override
    public void onCreateCalled(Bundle savedInstanceState) {
        super.onCreateCalled(savedInstanceState);
        setToolbarTitle(getStr("header_member_attribute_editor"));
        setToolbarVisible(true);
        if (isCalledFromOpening()) {
            hideTabBar();
        }
    }

    private boolean isCalledFromOpening() {
        // Only the exact string "true" counts; a missing extra, a boolean extra or any other text
        // reads as false.
        return "true".equals(getIntent().getStringExtra(KEY_CALL_FROM_OPENING));
    }

    @Override
    protected void onAddingKeywords() {
        Gson gson = new Gson();
        addMemberAttributeJsonString();
        addKeyword("member_attribute_properties", gson.toJson(MemberAttributeManager.getPropertyList()));
        addKeyword("brand_list", gson.toJson(new MemberAttributeBrandMasterDao(this).selectBrandAll()));
        addKeyword("call_from_opening", String.valueOf(isCalledFromOpening()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsUtil.sendScreen(getApplicationContext(), SCREEN_NAME);
    }
}
