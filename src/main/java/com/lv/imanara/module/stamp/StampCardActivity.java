/*
 * Shows the stamp card screen through data binding. Its floating button sends a tap event to
 * analytics, then calls checkIn with null on a new Logic built for this activity. Each start
 * reports the screen view.
 */
package com.lv.imanara.module.stamp;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.View;

import com.dortalor.databinding.ActivityStampCardBinding;
import com.lv.imanara.core.base.logic.Logic;
import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.mv.tokai.R;

/**
 * スタンプCard画面. ボタンからチェックインする.
 */
public class StampCardActivity extends MAActivity {

    private static final String SCREEN_NAME = "スタンプCard画面";

    @Override
    protected void onCreateCalled(Bundle savedInstanceState) {
        ActivityStampCardBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_stamp_card);
        binding.toolBar.setTitle(getStr("header_stampcard"));
        setSupportActionBar(binding.toolBar);
        setToolbarTitleTextColor();
        binding.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsUtil.send(getApplicationContext(), GoogleAnalyticsUtil.ACTION_TAPPED_STAMPCARD_CHECKIN, null);
                // A fresh Logic is built on every tap, so this screen holds no check-in object
                // between taps.
                new Logic(StampCardActivity.this).checkIn(null);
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
