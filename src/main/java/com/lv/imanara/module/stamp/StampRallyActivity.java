/*
 * Shows the stamp rally screen: a bound layout with toolbar and tab bar, and a floating button
 * that sends its own analytics action before calling checkIn with null on a fresh Logic. A screen
 * view is reported on each start.
 */
package com.lv.imanara.module.stamp;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.View;

import com.dortalor.databinding.ActivityStampRallyBinding;
import com.lv.imanara.core.base.logic.Logic;
import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.mv.tokai.R;

/**
 * スタンプRally画面. ボタンからチェックインする.
 */
public class StampRallyActivity extends MAActivity {

    private static final String SCREEN_NAME = "スタンプRally画面";

    @Override
    protected void onCreateCalled(Bundle savedInstanceState) {
        ActivityStampRallyBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_stamp_rally);
        binding.toolBar.setTitle(getStr("header_stamprally"));
        setSupportActionBar(binding.toolBar);
        setToolbarTitleTextColor();
        binding.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is sent before checkIn runs, so the tap is recorded even if the
                // check-in call throws.
                GoogleAnalyticsUtil.send(getApplicationContext(), GoogleAnalyticsUtil.ACTION_TAPPED_STAMPRALLY_CHECKIN, null);
                new Logic(StampRallyActivity.this).checkIn(null);
            }
        });
        addTabBar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsUtil.sendScreen(getApplicationContext(), SCREEN_NAME);
    }
}
