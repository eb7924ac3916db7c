/*
 * Builds the app's AlertDialogs on top of one general showAlertDialog, which adds the title and
 * each of up to three buttons only when given. The server-backed flows run confirm, then an
 * ApiConnectManager call whose reply arrives at a main-looper Handler made by resultHandler. On
 * success they update local state in User or PreferencesManager and show a result dialog. On
 * failure they show the server message or the connection-failure text. A push-setting change is
 * sent from a background thread and reported by a toast posted back to the main thread. Shared
 * captions come from LiteralManager keys, and other texts come from string resources.
 */
package com.lv.imanara.core.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lv.imanara.core.base.logic.MAToast;
import com.lv.imanara.core.base.logic.network.result.ApiImanaraIdResult;
import com.lv.imanara.core.base.logic.network.result.ApiRegistrationIdResult;
import com.lv.imanara.core.base.logic.network.result.ApiResult;
import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.manager.LiteralManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.maapi.result.entity.Shop;
import com.lv.imanara.core.model.actor.User;
import com.mv.tokai.R;

/**
 * アプリ共通のダイアログ.
 * お気に入り登録・削除, クーポン取得, ID 再発行はアプリサーバ (ApiConnectManager) を呼び, 結果をダイアログで知らせる.
 */
public final class DialogUtil {

    /** プッシュ通知の登録に使う画面 ID (MAFCMRegistrationJobService と同じ). */
    private static final String WINDOW_ID_PUSH_REGISTRATION = "B05";

    private DialogUtil() {
    }

    /**
     * Fetches a shared text by key from LiteralManager, such as "button_ok", "button_cancel" or
     * "api_connect_failure".
     */
    private static String getStr(String key) {
        return LiteralManager.getInstance().getStr(key);
    }

    // ---- 汎用 ----

    /** メッセージと OK ボタンのダイアログ. */
    public static void showAlertDialog(Activity activity, String message) {
        // Defaults to a cancelable dialog.
        showAlertDialog(activity, message, true);
    }

    public static void showAlertDialog(Activity activity, String message, boolean cancelable) {
        // The OK button has no listener, so pressing it only closes the dialog.
        showAlertDialog(activity, null, message, getStr("button_ok"), null, null, null, null, null, cancelable);
    }

    /** タイトル・メッセージと最大 3 つのボタン (文言が null のボタンは出さない) のダイアログ. */
    public static void showAlertDialog(Activity activity, String title, String message,
                                       String positiveText, DialogInterface.OnClickListener positiveListener,
                                       String negativeText, DialogInterface.OnClickListener negativeListener,
                                       String neutralText, DialogInterface.OnClickListener neutralListener,
                                       boolean cancelable) {
        // Builds and shows at once, so the caller must be on the UI thread with a live activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        // A null listener still shows the button, and clicking it just dismisses the dialog.
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, neutralListener);
        }
        // With cancelable false, only the buttons can close the dialog.
        builder.setCancelable(cancelable);
        builder.show();
    }

    /** メッセージと OK ボタン (listener 付き) のダイアログ. */
    public static void showOKDialog(Activity activity, String message, DialogInterface.OnClickListener listener) {
        showOKDialog(activity, message, listener, true);
    }

    public static void showOKDialog(Activity activity, String message, DialogInterface.OnClickListener listener, boolean cancelable) {
        showAlertDialog(activity, null, message, getStr("button_ok"), listener, null, null, null, null, cancelable);
    }

    /** 通信できなかったことを知らせる. */
    public static void showNoNetworkDialog(Activity activity) {
        showAlertDialog(activity, getStr("api_connect_failure"));
    }

    // ---- バージョンアップ ----

    /** 任意のバージョンアップ: 「アップデート」と「あとで」. */
    public static void showNormalVersionUpDialog(Activity activity, DialogInterface.OnClickListener updateListener,
                                                 DialogInterface.OnClickListener laterListener) {
        // Not cancelable, so the user has to choose either update or later.
        showAlertDialog(activity, activity.getString(R.string.util_version_up_title),
                activity.getString(R.string.util_version_up_normal_message),
                activity.getString(R.string.util_version_up_button), updateListener,
                activity.getString(R.string.util_version_up_later_button), laterListener, null, null, false);
    }

    /** 強制バージョンアップ: 「アップデート」と「終了」. */
    public static void showForceVersionUpDialog(Activity activity, DialogInterface.OnClickListener updateListener,
                                                DialogInterface.OnClickListener cancelListener) {
        // Not cancelable, so the only ways out are update and finish.
        showAlertDialog(activity, activity.getString(R.string.util_version_up_title),
                activity.getString(R.string.util_version_up_force_message),
                activity.getString(R.string.util_version_up_button), updateListener,
                activity.getString(R.string.util_version_up_finish_button), cancelListener, null, null, false);
    }

    // ---- 設定 ----

    /** 問い合わせ: 問い合わせ時に伝える ID (InstallID) を表示し, コピーできる. */
    public static void showToiawaseDialog(final Activity activity) {
        // A null install ID shows as empty in the message, but the copy button copies installId
        // exactly as read.
        final String installId = PreferencesManager.getInstallId();
        showAlertDialog(activity, activity.getString(R.string.util_toiawase_title),
                activity.getString(R.string.util_toiawase_message, installId == null ? "" : installId),
                activity.getString(R.string.util_copy_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CoreUtil.copyStringToClipBoard(installId, activity);
                        MAToast.makeText(activity, activity.getString(R.string.util_copied), Toast.LENGTH_SHORT).show();
                    }
                }, getStr("button_close"), null, null, null, true);
    }

    /**
     * プッシュ通知の受信設定. 変更したら, 受け取る場合は FCM トークンを, 受け取らない場合は空を
     * サーバに登録し, 結果をトーストで知らせる.
     */
    public static void showGCMSettingDlg(final Activity activity) {
        // True selects index 0, which is "on", and false selects index 1, which is "off".
        final boolean current = PreferencesManager.getGCMCheckKey();
        final String[] items = {activity.getString(R.string.util_push_on), activity.getString(R.string.util_push_off)};
        // A one-element array lets the anonymous listeners both change and read the selection.
        final int[] checked = {current ? 0 : 1};
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.util_push_setting_title))
                .setSingleChoiceItems(items, checked[0], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checked[0] = which;
                    }
                })
                .setPositiveButton(getStr("button_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final boolean enable = checked[0] == 0;
                        // Only a real change is saved and sent. Pressing OK on the already active
                        // option does nothing, and Cancel throws the selection away.
                        if (enable != current) {
                            PreferencesManager.setGCMCheckKey(enable);
                            // The application context is passed because the toast follows a
                            // network call that can outlive this activity.
                            registerPush(activity.getApplicationContext(), enable);
                        }
                    }
                })
                .setNegativeButton(getStr("button_cancel"), null)
                .show();
    }

    /**
     * The token lookup and the synchronous registFCMId call run on a new thread, and the outcome
     * toast is posted back to the main looper. Turning push on sends the current FCM token, with
     * null treated as empty, and turning it off sends an empty token. A null result or a false
     * result counts as failure. The preference was saved before this call and is kept whatever the
     * result.
     */
    private static void registerPush(final Context context, final boolean enable) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = enable ? FirebaseInstanceId.getInstance().getToken() : "";
                ApiRegistrationIdResult result = ApiConnectManager.getInstance().registFCMId(
                        WINDOW_ID_PUSH_REGISTRATION, context, token == null ? "" : token);
                final boolean ok = result != null && result.getResultToBoolean();
                LogUtil.d("DialogUtil#registerPush enable:" + enable + " ok:" + ok);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MAToast.makeText(context, context.getString(ok ? R.string.util_push_setting_saved
                                : R.string.util_push_setting_failed), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /** Basic 認証のユーザー名・パスワード入力. OK で認証を続け, 入力を WebView に保存する. */
    public static void showHttpAuthDialog(Activity activity, final WebView webView, final HttpAuthHandler handler,
                                          final String host, final String realm,
                                          String title, String userName, String password) {
        final EditText userEdit = new EditText(activity);
        userEdit.setHint(R.string.util_http_auth_user);
        userEdit.setSingleLine();
        userEdit.setText(userName);
        final EditText passEdit = new EditText(activity);
        passEdit.setHint(R.string.util_http_auth_password);
        // Masks the password while still prefilling any saved value.
        passEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passEdit.setText(password);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(userEdit);
        layout.addView(passEdit);

        new AlertDialog.Builder(activity)
                .setTitle(title != null ? title : activity.getString(R.string.util_http_auth_title))
                .setMessage(host + (TextUtils.isEmpty(realm) ? "" : " (" + realm + ")"))
                .setView(layout)
                .setPositiveButton(getStr("button_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String user = userEdit.getText().toString();
                        String pass = passEdit.getText().toString();
                        if (webView != null) {
                            // Stores the entered pair on the WebView under this host and realm so
                            // it can be looked up there later. This is skipped when no WebView is
                            // given.
                            webView.setHttpAuthUsernamePassword(host, realm, user, pass);
                        }
                        handler.proceed(user, pass);
                    }
                })
                .setNegativeButton(getStr("button_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button and a back press or outside tap both answer the
                        // handler with cancel, so the WebView's pending request is not left
                        // waiting.
                        handler.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                    }
                })
                .show();
    }

    // ---- サーバを呼ぶダイアログ ----

    /** お気に入り登録の確認. OK でサーバに登録し, 端末のお気に入りにも加えて完了を知らせる (完了の OK で listener). */
    public static void showFavoriteAddDlg(final String windowId, final Activity activity, final String shopId,
                                          final DialogInterface.OnClickListener listener) {
        // Nothing is sent until the user presses OK in the confirm dialog.
        confirm(activity, null, activity.getString(R.string.util_favorite_add_confirm), new Runnable() {
            @Override
            public void run() {
                addFavorite(windowId, activity, shopId, listener);
            }
        });
    }

    /** お気に入り登録の誘導から: 誘導のタイトルで確認し, 以降は showFavoriteAddDlg と同じ. */
    public static void showInductionFavoriteAddDlg(final String windowId, final Activity activity, final String shopId,
                                                   final DialogInterface.OnClickListener listener) {
        // Differs from showFavoriteAddDlg only in the title of the confirm dialog.
        confirm(activity, getStr("dlg_favorite_induction_title"), activity.getString(R.string.util_favorite_add_confirm), new Runnable() {
            @Override
            public void run() {
                addFavorite(windowId, activity, shopId, listener);
            }
        });
    }

    /**
     * Sends the add request. Only on success is the shop added to the local favorites in User,
     * followed by the completion dialog whose OK runs listener. A failure shows the error dialog
     * instead, so listener is not called then.
     */
    private static void addFavorite(String windowId, final Activity activity, final String shopId,
                                    final DialogInterface.OnClickListener listener) {
        ApiConnectManager.getInstance().addFavoriteShop(windowId, activity, shopId, resultHandler(activity, new ResultCallback() {
            @Override
            public void onOk(ApiResult result) {
                User.getInstance().addFavorite(activity.getApplicationContext(), shopId);
                showOKDialog(activity, getStr("dlg_favorite_reg_ok"), listener);
            }
        }));
    }

    /** お気に入り削除の確認. OK でサーバから削除し, 端末のお気に入りからも除いて完了を知らせる. */
    public static void showFavoriteDelDlg(final String windowId, final Activity activity, final String shopId) {
        confirm(activity, null, activity.getString(R.string.util_favorite_delete_confirm), new Runnable() {
            @Override
            public void run() {
                // Follows the same pattern as addFavorite, but the completion dialog has no
                // listener.
                ApiConnectManager.getInstance().deleteFavoriteShop(windowId, activity, shopId, resultHandler(activity, new ResultCallback() {
                    @Override
                    public void onOk(ApiResult result) {
                        User.getInstance().deleteFavorite(activity.getApplicationContext(), shopId);
                        showAlertDialog(activity, activity.getString(R.string.util_favorite_delete_ok));
                    }
                }));
            }
        });
    }

    /** 選択中の店舗のクーポン取得の確認. OK でサーバに取得を登録し, マイクーポンに保存して知らせる. */
    public static void showDlOKDlg(final String windowId, final Activity activity) {
        // Uses the shop currently selected in User. With none selected it only logs, and no dialog
        // appears.
        final Shop shop = User.getInstance().getSelectedShopEntity(activity);
        if (shop == null) {
            LogUtil.e("DialogUtil#showDlOKDlg no selected shop");
            return;
        }
        confirm(activity, shop.getCouponTitle(), activity.getString(R.string.util_coupon_download_confirm), new Runnable() {
            @Override
            public void run() {
                // The shop was captured before the confirm dialog, so the ids sent are those from
                // when the dialog opened.
                ApiConnectManager.getInstance().downloadShopCoupon(windowId, activity, shop.getShopId(), shop.getCouponId(),
                        resultHandler(activity, new ResultCallback() {
                            @Override
                            public void onOk(ApiResult result) {
                                // The coupon is saved locally only after the server has accepted
                                // the download.
                                User.getInstance().addDownloadedShopCoupon(activity.getApplicationContext(), shop);
                                showAlertDialog(activity, activity.getString(R.string.util_coupon_download_ok));
                            }
                        }));
            }
        });
    }

    /** ID 再発行の確認. OK でサーバから新しい ID を受け取って保存し, 知らせる. */
    public static void showRefreshImanaraID(final Activity activity) {
        confirm(activity, null, activity.getString(R.string.util_refresh_id_confirm), new Runnable() {
            @Override
            public void run() {
                ApiConnectManager.getInstance().refreshImanaraId(WINDOW_ID_PUSH_REGISTRATION, activity, resultHandler(activity, new ResultCallback() {
                    @Override
                    public void onOk(ApiResult result) {
                        // The cast relies on refreshImanaraId delivering an ApiImanaraIdResult in
                        // msg.obj. The new ID is stored before the dialog appears.
                        PreferencesManager.setImanaraID(((ApiImanaraIdResult) result).imanaraId);
                        showAlertDialog(activity, activity.getString(R.string.util_refresh_id_ok));
                    }
                }));
            }
        });
    }

    /**
     * Shows an OK/Cancel dialog in which only OK runs onOk, on the UI thread from the click.
     * Cancel and dismiss do nothing.
     */
    private static void confirm(Activity activity, String title, String message, final Runnable onOk) {
        showAlertDialog(activity, title, message, getStr("button_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onOk.run();
            }
        }, getStr("button_cancel"), null, null, null, true);
    }

    /**
     * Called only for successful results, because failure handling is shared in resultHandler.
     */
    private interface ResultCallback {
        void onOk(ApiResult result);
    }

    /** サーバの応答 (Message.obj) を受け, 成功なら callback, 失敗なら理由 (無ければ通信失敗) を出す. */
    private static Handler resultHandler(final Activity activity, final ResultCallback callback) {
        // Binding to the main looper makes the callbacks, which show dialogs, run on the UI thread
        // whichever thread sends the reply.
        return new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                ApiResult result = (ApiResult) msg.obj;
                if (result != null && result.isOk()) {
                    callback.onOk(result);
                } else {
                    // Shows the server message when it is present and non-empty. A null result or
                    // an empty message shows the generic "api_connect_failure" text.
                    showAlertDialog(activity, result != null && !TextUtils.isEmpty(result.message)
                            ? result.message : getStr("api_connect_failure"));
                }
                // Returning true marks the message as handled.
                return true;
            }
        });
    }
}
