/*
 * Shows an HTML screen with its toolbar visible and pushes native state into the page through
 * executeJavaScriptFunction: each badge update sends the push-history flag, and each finished page
 * load sends the card-ownership result under HAS_CARD, while every start reports a Google
 * Analytics screen view.
 */
package com.lv.imanara.module.basic;

import android.os.Bundle;
import android.webkit.WebView;

import com.lv.imanara.core.base.logic.MACommonResourceHtmlActivity;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.mv.tokai.util.TokenUtil;

import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends MACommonResourceHtmlActivity {
    /**
     * Google Analytics screen name
     */
    private static final String SCREEN_NAME = "INFO画面";

    @Override
    public void onCreateCalled(Bundle savedInstanceState) {
        super.onCreateCalled(savedInstanceState);

        setToolbarTitle(getStr("header_info"));
        setToolbarVisible(true);
    }

    /**
     * Left empty, so this screen registers no keywords.
     */
    @Override
    protected void onAddingKeywords() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        GoogleAnalyticsUtil.sendScreen(getApplicationContext(), SCREEN_NAME);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public void onBadgeUpdated() {
        super.onBadgeUpdated();
        // The page receives one nested map, push_box → {badge: flag}, so it reads the flag as
        // push_box.badge.
        Map<String,Object> keyValueMap = new HashMap<String,Object>();
        Map<String,Boolean> badgeValue = new HashMap<String,Boolean>();
        
        badgeValue.put("badge", PreferencesManager.getNewlyPushHistoryFlag());
        keyValueMap.put("push_box", badgeValue);
        
        executeJavaScriptFunction(keyValueMap);
    }

    /**
     * Basicページ読み込み完了時に呼び出される
     */
    @Override
    public void onWebViewLoadFinished(WebView view, String url) {
        super.onWebViewLoadFinished(view, url);

        // Sent on every finished load, so a reload gets the current card state again.
        executeJavaScriptFunction(HAS_CARD, TokenUtil.hasCard());
    }

}
