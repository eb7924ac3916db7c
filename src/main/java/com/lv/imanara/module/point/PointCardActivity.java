/*
 * Shows the held point total. Creation builds the list layout, toolbar and tab bar, then starts a
 * CurrentPointFetcher with this activity as its listener. onCurrentPointFetched writes either the
 * balance or an error text into the list message view, and onDestroy cancels the fetcher.
 */
package com.lv.imanara.module.point;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lv.imanara.core.base.logic.CurrentPointFetcher;
import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.maapi.result.MaBaasApiGetPointHistoryTotalResult;
import com.mv.tokai.R;

/**
 * ポイントカード画面. 保有ポイント (ポイント履歴の集計) を表示する.
 */
public class PointCardActivity extends MAActivity {

    private static final String SCREEN_NAME = "ポイントカード画面";

    private CurrentPointFetcher mPointFetcher;

    @Override
    protected void onCreateCalled(Bundle savedInstanceState) {
        setContentView(R.layout.list_screen);
        setToolbarTitleTextColor();
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(getStr("header_pointcard"));
        setSupportActionBar(toolbar);
        addTabBar();

        // Kept in a field so that onDestroy can cancel the same fetcher; onDestroy relies on
        // onCreateCalled having set it.
        mPointFetcher = new CurrentPointFetcher(this);
        mPointFetcher.setOnCurrentPointFetchedListener(this);
        mPointFetcher.start();
    }

    @Override
    public void onCurrentPointFetched(MaBaasApiGetPointHistoryTotalResult result) {
        TextView message = (TextView) findViewById(R.id.list_message);
        // A null result is shown as the fetch error text. Otherwise the text is the
        // pointcard_point label, a space and the balance with "pt", for example "<label> 120pt"
        // for a balance of 120.
        message.setText(result == null ? getStr("pointcard_fetch_error")
                : getStr("pointcard_point") + " " + result.pointBarance + "pt");
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsUtil.sendScreen(getApplicationContext(), SCREEN_NAME);
    }

    @Override
    protected void onDestroy() {
        mPointFetcher.cancel();
        super.onDestroy();
    }
}
