/*
 * Lists the push notification history fetched from the server and marks it as seen. Creation sets
 * up an empty adapter and a parallel list of PushHistory items that share indices, so a tapped row
 * maps back to its push id for analytics. On an "ok" answer each push is added to both lists and
 * the empty message is set. The time captured before the request is then stored as the last
 * history update, and the newly-arrived flag is cleared. The subscription is kept so that
 * onDestroy can unsubscribe.
 */
package com.lv.imanara.module.pushbox;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.base.util.MADateTimeUtil;
import com.lv.imanara.core.maapi.MaBaasApiUtil;
import com.lv.imanara.core.maapi.result.MaBaasApiPushHistoryResult;
import com.lv.imanara.core.maapi.result.entity.PushHistory;
import com.mv.tokai.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import rx.Observer;
import rx.Subscription;

/**
 * プッシュ通知履歴. 全件を表示し、見た時点を履歴の最終更新日時にしてバッジを消す.
 */
public class PushBoxActivity extends MAActivity {

    private static final String SCREEN_NAME = "プッシュ通知履歴";

    private Subscription mSubscription;

    @Override
    protected void onCreateCalled(Bundle savedInstanceState) {
        setContentView(R.layout.list_screen);
        setToolbarTitleTextColor();
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(getStr("header_pushbox"));
        setSupportActionBar(toolbar);

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        // This list and the adapter each get exactly one entry per push, so the clicked position
        // indexes the same push in both.
        final List<PushHistory> pushes = new ArrayList<>();
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsUtil.send(getApplicationContext(), GoogleAnalyticsUtil.ACTION_TAPPED_PUSHBOX_LIST_ITEM,
                        pushes.get(position).pushId);
            }
        });
        addTabBar();

        // Taken before the request, so the stored update time is the moment the screen opened, not
        // the moment the answer arrived.
        final String now = MADateTimeUtil.convertToJSTyyyyMMddHHmmss(MADateTimeUtil.nowJSTDateTime());
        mSubscription = MaBaasApiUtil.execPushHistory(1, 0, null, getWindowId(), getUserAgent(), new Observer<MaBaasApiPushHistoryResult>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(MaBaasApiPushHistoryResult result) {
                // A missing result or any stat other than "ok" returns before anything is shown or
                // stored. The seen state is therefore only updated after a successful answer.
                if (result == null || !"ok".equals(result.stat)) {
                    return;
                }
                if (result.pushHistoryList != null) {
                    for (PushHistory push : result.pushHistoryList) {
                        pushes.add(push);
                        // Each row is the send date in display form, a line break, then the
                        // message.
                        adapter.add(MADateTimeUtil.convertToJSTPresentationDateTimeString(
                                MADateTimeUtil.convertFromJSTyyyyMMddHHmmss(push.sendDate)) + "\n" + push.message);
                    }
                }
                ((TextView) findViewById(R.id.list_message)).setText(adapter.isEmpty() ? getStr("pushbox_empty") : "");
                PreferencesManager.setLastPushHistoryUpdateDate(now);
                PreferencesManager.setNewlyPushHistoryFlag(false);
            }
        }, new ErrorHandler() {
            @Override
            public Throwable handleError(RetrofitError cause) {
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
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        super.onDestroy();
    }
}
