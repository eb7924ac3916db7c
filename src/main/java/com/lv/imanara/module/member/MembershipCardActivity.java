/*
 * Builds the membership card screen on the shared list_screen layout with its toolbar title and
 * tab bar. A screen view goes to analytics on every onStart, so each return to the screen is
 * logged again.
 */
package com.lv.imanara.module.member;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.mv.tokai.R;

/**
 * 会員証画面.
 */
public class MembershipCardActivity extends MAActivity {

    private static final String SCREEN_NAME = "会員証画面";

    @Override
    protected void onCreateCalled(Bundle savedInstanceState) {
        setContentView(R.layout.list_screen);
        setToolbarTitleTextColor();
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(getStr("header_membership_card"));
        setSupportActionBar(toolbar);
        addTabBar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsUtil.sendScreen(getApplicationContext(), SCREEN_NAME);
    }
}
