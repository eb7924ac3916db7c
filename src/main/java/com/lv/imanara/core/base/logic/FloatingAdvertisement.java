/*
 * Shows an advertisement dialog built from values stored in preferences, and reports views and
 * clicks to the server. showFloatingAdvertisementIfNeeded proceeds only while the CM_RESUME flag
 * is set. showCommercialDialog further requires COMMERCIAL to be "success" and a non-empty ad id.
 * Closing or backing out of the dialog clears CM_RESUME, so the ad is not shown again until that
 * flag is set elsewhere. A view report is sent only when the ad id changed or a day has passed
 * since the last report, tracked by a stored id and time.
 */
package com.lv.imanara.core.base.logic;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.CoreUtil;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.base.util.MADateTimeUtil;
import com.lv.imanara.core.module.data.AdvData;
import com.mv.tokai.R;
import com.squareup.picasso.Picasso;

import org.joda.time.DateTime;

/**
 * フローティング広告機能
 */
public class FloatingAdvertisement {
    /**
     * フローティング広告を表示します。
     * 設定が無い場合は何もしません
     *
     * @param maActivity 呼び元のアクティビティ
     */
    public static AppCompatDialog showFloatingAdvertisementIfNeeded(MAActivity maActivity) {
        // Returns null when the flag is off or nothing was shown, so callers must handle a null
        // dialog.
        if (PreferencesManager.getCM_RESUME()) {
            return FloatingAdvertisement.showCommercialDialog(maActivity);
        }
        return null;
    }


    private static AppCompatDialog showCommercialDialog(final MAActivity maActivity) {
        LogUtil.d("showCommercialDialog");
        if (maActivity == null) {
            return null;
        }
        //commercial.success チェック:ポップアップ表示できるか？じゃあ出す
        if (!"success".equals(PreferencesManager.getCOMMERCIAL())) {
            return null;
        }
        final AdvData advData = new AdvData(
                PreferencesManager.getCM_ID(),
                PreferencesManager.getCM_TEXT(),
                PreferencesManager.getCM_LINK(),
                PreferencesManager.getCM_IMAGE());
        //AdvData に設定があるかチェック:設定があれば表示（安全策）
        if (TextUtils.isEmpty(advData.getCmId())) {
            return null;
        }
        LogUtil.d("AdvData:" + advData.toString());

        final AppCompatDialog dialog = new AppCompatDialog(maActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // A back press (cancel) clears CM_RESUME the same way the close button does, so either
        // path keeps the ad hidden on later calls.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // 戻るボタン押下時に実行される。
                PreferencesManager.setCM_RESUME(false);
                dialogInterface.dismiss();
            }
        });

        LinearLayout layout = (LinearLayout) LayoutInflater.from(maActivity.getApplicationContext()).inflate(
                R.layout.dialog_floating_ad, null);

        //CM画像の判定
        ImageView cmImage = (ImageView) layout.findViewById(R.id.cmImage);
        // With no image URL the image view is removed; a failed load shows the no_image drawable
        // instead.
        if (!TextUtils.isEmpty(advData.getCmImageURL())) {
            cmImage.setVisibility(View.VISIBLE);
            Picasso
                    .with(maActivity)
                    .load(advData.getCmImageURL())
                    .error(R.drawable.no_image)
                    .into(cmImage);
        } else {
            //画像ナシの場合
            cmImage.setVisibility(View.GONE);
        }

        //メッセージ
        TextView messageTextView = (TextView) layout.findViewById(R.id.text);
        messageTextView.setTextColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_TEXT)); //通常の文字の色

        // Text that is empty or only whitespace hides the message view; for example "  " trims to
        // "" and is hidden.
        if (!TextUtils.isEmpty(advData.getCmText()) && !advData.getCmText().trim().equals("")) {
            messageTextView.setVisibility(View.VISIBLE);
            messageTextView.setText(advData.getCmText());
        } else {
            //テキスト設定なし
            messageTextView.setVisibility(View.GONE);
        }
        //詳細を見る
        Button detailButton = (Button) layout.findViewById(R.id.detail_button);
        // The detail button appears only for a non-blank link.
        if (!advData.getCmLink().trim().equals("")) {
            detailButton.setVisibility(View.VISIBLE);
            detailButton.setText(maActivity.getStr("see_detail"));
            detailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap reports the click, logs it to analytics, opens the link in a browser
                    // and dismisses. dismiss() does not run the cancel listener, so CM_RESUME is
                    // left as it was.
                    ApiConnectManager.getInstance().sendCMClick(maActivity.getWindowId(),
                            advData.getCmId(), maActivity.getUserAgent());
                    GoogleAnalyticsUtil.send(maActivity.getApplicationContext(), "TAPPED_AD_LINK", advData.getCmId());
                    CoreUtil.startWebBrowser(maActivity, advData.getCmLink(), null, false, null);
                    dialog.dismiss();
                }
            });
        } else {
            detailButton.setVisibility(View.GONE);
        }

        //閉じるボタン
        Button closeButton = (Button) layout.findViewById(R.id.close_button);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setText(maActivity.getStr("button_close"));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesManager.setCM_RESUME(false);
                dialog.dismiss();
            }
        });
        dialog.setContentView(layout);

        dialog.show();
        // Window attributes are set after show(): the width fills the screen and the height fits
        // the content.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);

        DateTime dt = MADateTimeUtil.nowJSTDateTime();
        // Records when the ad was last displayed, in epoch milliseconds.
        PreferencesManager.setCM_TIME(dt.getMillis());

        if (advData.getCmId().length() > 0) {
            //前回CMViewを送ってから cm-idが変化している
            //または 表示時間が一日を超えている とき
            boolean result = FloatingAdvertisement.shouldSendCMView(advData.getCmId(),
                    PreferencesManager.getLatestCMViewSentCmid(),
                    PreferencesManager.getLatestCMViewSentMillis(),
                    MADateTimeUtil.nowJSTDateTime());
            // saveLatestSentInfo runs right after sending, so the next display compares against
            // this id and time.
            if (result) {
                ApiConnectManager.getInstance().sendCMView(maActivity.getWindowId(), advData.getCmId(), maActivity.getUserAgent());
                saveLatestSentInfo(advData.getCmId(), MADateTimeUtil.nowJSTDateTime());
            }
        }
        return dialog;
    }

    /**
     * 前回CMViewを送ってから cm-idが変化している
     * または 表示時間が一日を超えている とき
     *
     * @return shouldSendCMView true:sendCMViewするべき
     */
    protected static boolean shouldSendCMView(String cmId, String latestCMViewSentCmid, long latestCMViewSentMillis, DateTime nowDateTime) {
        // A different id, including a null stored id, always triggers a send.
        if (!cmId.equals(latestCMViewSentCmid)) {
            return true;
        }
        //cm-id は前回と同じ
        DateTime pastDate = nowDateTime.minusDays(1);
        // With the same id, a send happens only if the last one was at least a day ago. Example:
        // last send at 10:00 on day 1 and now 09:59 on day 2 gives a pastDate of 09:59 on day 1,
        // which is earlier, so false; at 10:00 on day 2 the values are equal, so true.
        if (pastDate.getMillis() >= latestCMViewSentMillis) {
            return true;
        } else {
            //cm-id が同じで、前回送ってから一日経っていない
            return false;
        }
    }

    /**
     * Stores the id and time that shouldSendCMView reads on the next display. The time is taken
     * fresh at this call, slightly after the check's own now.
     */
    private static void saveLatestSentInfo(String cmId, DateTime nowDateTime) {
        PreferencesManager.setLatestCMViewSentCmid(cmId);
        PreferencesManager.setLatestCMViewSentMillis(nowDateTime.getMillis());
    }

}
