/*
 * Fetches the brand list for the MAActivity's window id and, when the result is OK, replaces the
 * brand master with it. The listener is told once per result or error, so it learns the run is
 * over even when nothing was saved.
 */
package com.lv.imanara.core.base.logic;

import com.lv.imanara.core.base.device.db.dao.MemberAttributeBrandMasterDao;
import com.lv.imanara.core.base.logic.network.result.ApiBrandListResult;
import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.util.LogUtil;

import rx.Observer;

/**
 * ブランド一覧をサーバから取得してブランドマスタ (DB) を置き換える。成否にかかわらず最後に onUpdateFinished を呼ぶ。
 */
public class BrandListUpdater {

    public interface BrandListUpdateListener {
        void onUpdateFinished();
    }

    private final MAActivity mMAActivity;
    private BrandListUpdateListener mListener;

    public BrandListUpdater(MAActivity maActivity) {
        mMAActivity = maActivity;
    }

    public void setBrandListUpdateListener(BrandListUpdateListener listener) {
        mListener = listener;
    }

    public void update() {
        ApiConnectManager.subscribe(ApiConnectManager.getInstance().getBrandList(mMAActivity.getWindowId()),
                new Observer<ApiBrandListResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("BrandListUpdater failed: " + e);
                        finished();
                    }

                    @Override
                    public void onNext(ApiBrandListResult result) {
                        // A null or non-OK result leaves the existing master untouched.
                        if (result != null && result.isOk()) {
                            new MemberAttributeBrandMasterDao(mMAActivity).replaceBrandAll(result.brands);
                        }
                        // Called after saving, so the listener sees the new master; onCompleted
                        // does nothing, which avoids a second notice.
                        finished();
                    }
                });
    }

    private void finished() {
        // The listener is optional and must be set before update to hear of the finish.
        if (mListener != null) {
            mListener.onUpdateFinished();
        }
    }
}
