/*
 * Serializes the stored member attributes to JSON with Gson, posts them to the server and only
 * logs the outcome.
 */
package com.lv.imanara.core.base.logic;

import com.google.gson.Gson;
import com.lv.imanara.core.base.logic.network.result.ApiResult;
import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.manager.MemberAttributeManager;
import com.lv.imanara.core.base.util.LogUtil;

import rx.Observer;

/**
 * 端末に保存されている会員属性 (JSON) をサーバに送る。
 */
public class MemberAttributeSender {

    private final MAActivity mMAActivity;

    public MemberAttributeSender(MAActivity maActivity) {
        mMAActivity = maActivity;
    }

    public void start() {
        // The JSON is built when start is called, so it holds the attributes stored at that
        // moment.
        String json = new Gson().toJson(MemberAttributeManager.createMemberAttributeToJsonData());
        // The subscription is not kept, so a send cannot be cancelled. Failures are only logged,
        // so callers learn nothing of the result.
        ApiConnectManager.subscribe(ApiConnectManager.getInstance().sendMemberAttribute(mMAActivity.getWindowId(), json),
                new Observer<ApiResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("MemberAttributeSender failed: " + e);
                    }

                    @Override
                    public void onNext(ApiResult result) {
                        LogUtil.d("MemberAttributeSender sent: " + (result == null ? null : result.stat));
                    }
                });
    }
}
