/*
 * Job run by Firebase JobDispatcher after a token refresh. It reads the current instance ID token
 * and sends it through ApiConnectManager.registFCMId with the fixed argument "B05". A non-empty
 * token is registered. A null or empty one leads to an unregister call that sends an empty string.
 * A null or rejected result throws, and onRunJob maps any exception to a no-retry result.
 */
package com.dortalor;

import android.text.TextUtils;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.SimpleJobService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lv.imanara.core.base.logic.network.result.ApiRegistrationIdResult;
import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.util.LogUtil;

/**
 * FCMのトークン処理時に呼び出されるクラス
 * 起動されるとJobServiceが格納しているonRunJobが実行される。
 */
public class MAFCMRegistrationJobService extends SimpleJobService {

    /**
     * Tag under which MAFCMListenerService schedules this job.
     */
    public static final String TAG = "MAFCMRegistrationJobService";
    /**
     * デフォルトコンストラクタ
     */
    public MAFCMRegistrationJobService(){
        super();
    }

    /**
     * Jobの実行時に呼び出されるメソッド。
     * @param job Jobのパラメータ
     * @return 実行結果（成功: 0、失敗: 2）
     */
    @Override
    public int onRunJob(JobParameters job) {
        LogUtil.d("MAFCMRegistrationJobService onRunJob");
        int result;
        try {
            // getToken returns null while no token has been generated yet, and that case takes the
            // unregister branch below.
            String token = FirebaseInstanceId.getInstance().getToken();
            LogUtil.d("Refreshed token received");
            sendRegistrationToServer(token);
            result = RESULT_SUCCESS;
        } catch (Exception e) {
            // Catches both network errors and the bare Exception thrown for a rejected call.
            // RESULT_FAIL_NORETRY tells the dispatcher not to reschedule the job, and nothing in
            // this class tries again.
            LogUtil.e("Failed to complete token refresh" + e);
            // トークン送信に失敗
            result = RESULT_FAIL_NORETRY;
        }
        return result;
    }

    /**
     * トークンをサーバに登録する。
     * 空のトークンの場合は登録を解除する。
     * @param token FCMトークン
     */
    private void sendRegistrationToServer(String token) throws Exception {
        LogUtil.d("MAFCMRegistrationIntentService sendRegistrationToServer");
        // TextUtils.isEmpty is true for null as well as for an empty string, so both go to the
        // else branch.
        if(!TextUtils.isEmpty(token)) {
            // 登録を行う場合
            LogUtil.d("MAFCMRegistrationIntentService sendRegistrationToServer: FCM登録");

            // APIコネクタを取得
            ApiRegistrationIdResult registResult =
                    ApiConnectManager.getInstance().registFCMId(
                            "B05",
                            this,
                            token);
            // 登録失敗
            if (registResult == null || !registResult.getResultToBoolean()) {
                // A null result and a result whose flag is false count equally as failure; the
                // thrown Exception carries no message.
                LogUtil.d("MAFCMRegistrationIntentService sendRegistrationToServer: LVサーバへのRegistrationID登録失敗");
                throw new Exception();
            }
            // 登録成功
            LogUtil.d("MAFCMRegistrationIntentService sendRegistrationToServer: LVサーバへのRegistrationID登録成功");
        }else {
            // 登録解除を行う場合

            /* FCM登録解除 */
            LogUtil.d("MAFCMRegistrationIntentService sendRegistrationToServer: FCM登録解除");

            // APIコネクタを取得
            ApiRegistrationIdResult registResult = ApiConnectManager.getInstance().registFCMId(
                    "B05",
                    this,
                    "");

            // 解除失敗
            if (registResult == null || !registResult.getResultToBoolean()) {
                // Same failure rule as registration: a null or false result throws and ends the
                // job as failed.
                LogUtil.d("MAFCMRegistrationIntentService sendRegistrationToServer: FCM登録の解除に失敗しました");
                throw new Exception();
            }
            LogUtil.d("MAFCMRegistrationIntentService sendRegistrationToServer: FCM登録を解除しました");
        }
    }
}
