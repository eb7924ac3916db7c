/*
 * Lists the news items returned by the app info API. fetchNews subscribes once from
 * onCreateCalled, and each ok response rebuilds mNewsList and the adapter side by side, so a
 * tapped row's position finds its item. A tap stores that item on the User singleton and opens the
 * detail screen. A successful load also marks the news as seen: it clears the first-info flag,
 * moves the last update time and zeroes the badge. onDestroy drops the subscription.
 */
package com.lv.imanara.module.news;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lv.imanara.core.base.logic.Logic;
import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.base.util.MADateTimeUtil;
import com.lv.imanara.core.maapi.MaBaasApiUtil;
import com.lv.imanara.core.maapi.result.MaBaasApiAppInfoResult;
import com.lv.imanara.core.model.actor.User;
import com.lv.imanara.core.module.data.InfoData;
import com.mv.tokai.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import rx.Observer;
import rx.Subscription;

/**
 * お知らせ一覧. アプリ情報に含まれるお知らせを表示し、見た時点を最終更新日時にしてニュースバッジを消す.
 * タップしたお知らせを選択中のお知らせにして詳細画面へ.
 */
public class NewsActivity extends MAActivity {

    private static final String SCREEN_NAME = "お知らせ一覧";

    /**
     * Kept index-aligned with the adapter rows; both are cleared and refilled together.
     */
    private final List<InfoData> mNewsList = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private Subscription mSubscription;

    @Override
    protected void onCreateCalled(Bundle savedInstanceState) {
        setContentView(R.layout.list_screen);
        setToolbarTitleTextColor();
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(getStr("header_news"));
        setSupportActionBar(toolbar);

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The analytics label is the tapped item's info ID.
                GoogleAnalyticsUtil.send(getApplicationContext(), GoogleAnalyticsUtil.ACTION_TAPPED_NEWS_LIST_ITEM,
                        mNewsList.get(position).getInfo_id());
                User.getInstance().setSelectedNewsData(NewsActivity.this, mNewsList.get(position));
                new Logic(NewsActivity.this).transNewsDetail(null);
            }
        });
        addTabBar();
        fetchNews();
    }

    private void fetchNews() {
        // Taken before the request, so the stored last update time is when loading began, not when
        // the response came back.
        final String now = MADateTimeUtil.convertToJSTyyyyMMddHHmmss(MADateTimeUtil.nowJSTDateTime());
        mSubscription = MaBaasApiUtil.execAppInfo(null, getWindowId(), getUserAgent(), new Observer<MaBaasApiAppInfoResult>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                ((TextView) findViewById(R.id.list_message)).setText(getStr("news_fetch_error"));
            }

            @Override
            public void onNext(MaBaasApiAppInfoResult result) {
                // A null result or a stat other than ok is handled like a failed call: the message
                // view shows the fetch error and the list is left as it was.
                if (result == null || !"ok".equals(result.stat)) {
                    onError(null);
                    return;
                }
                mNewsList.clear();
                mAdapter.clear();
                if (result.infoList != null) {
                    for (InfoData info : result.infoList) {
                        mNewsList.add(info);
                        // Each row is the release date in presentation form, a line break, then
                        // the title.
                        mAdapter.add(MADateTimeUtil.convertToJSTPresentationDateString(
                                MADateTimeUtil.convertFromJSTyyyyMMddHHmmss(info.getRelease_date())) + "\n" + info.getTitle());
                    }
                }
                ((TextView) findViewById(R.id.list_message)).setText(mNewsList.isEmpty() ? getStr("news_empty") : "");
                // 見た時点より前のお知らせは新着にしない
                PreferencesManager.setFirstInfoFlag(false);
                PreferencesManager.setLastUpdateDate(now);
                PreferencesManager.setNewsBadgeNum(0);
            }
        }, new ErrorHandler() {
            @Override
            public Throwable handleError(RetrofitError cause) {
                // The Retrofit error is passed through unchanged, so it reaches onError as it is.
                return cause;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsUtil.sendScreen(getApplicationContext(), SCREEN_NAME);
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing stops a late response from updating views of a destroyed screen; the null
        // check covers the case where no subscription was made.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        super.onDestroy();
    }
}
