/*
 * Builds the gallery screen on the shared list_screen layout with its toolbar title and tab bar.
 * Each onStart sends a screen view to analytics, so coming back to the screen records another
 * view.
 */
package com.lv.imanara.module.gallery;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.mv.tokai.R;

/**
 * ギャラリー画面.
 */
public class GalleryListActivity extends MAActivity {

    private static final String SCREEN_NAME = "ギャラリー画面";

    @Override
    protected void onCreateCalled(Bundle savedInstanceState) {
        setContentView(R.layout.list_screen);
        setToolbarTitleTextColor();
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(getStr("header_gallery"));
        setSupportActionBar(toolbar);
        addTabBar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsUtil.sendScreen(getApplicationContext(), SCREEN_NAME);
    }
}
