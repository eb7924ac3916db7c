/*
 * Static helper that is never instantiated; it launches NativeIntroductionActivity for a result,
 * which the launching activity receives in onActivityResult with REQUEST_CODE.
 */
package com.lv.imanara.module.basic;

import android.content.Intent;

import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.util.LogUtil;

/**
 * アプリ内のイントロダクション (設定 opening.showIntroduction が "native" のとき) を開く.
 */
public final class NativeIntroductionUtil {

    /** 起動画面がイントロダクションの終了を受け取る requestCode */
    public static final int REQUEST_CODE = 1000;

    private NativeIntroductionUtil() {
    }

    public static void startNativeIntroduction(MAActivity activity) {
        LogUtil.d("NativeIntroductionUtil startNativeIntroduction");
        // The result is recognised only by this request code, so it must not clash with other
        // request codes the launching activity uses.
        activity.startActivityForResult(new Intent(activity, NativeIntroductionActivity.class), REQUEST_CODE);
    }
}
