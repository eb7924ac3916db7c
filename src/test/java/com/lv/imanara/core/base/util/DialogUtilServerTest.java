/*
 * Drives the favourite, ID-refresh and push-setting dialogs of DialogUtil inside a Robolectric
 * activity, with calls going to the local server started by StubServer. Each flow shows a confirm
 * dialog; tapping its OK sends the request, and the server's answer opens a second dialog or a
 * toast. The tests find that answer by polling the latest dialog while idling the main looper.
 * setUp needs the server, settings, literals, API manager and a server-issued install ID in place
 * before the activity is built.
 */
package com.lv.imanara.core.base.util;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.manager.LiteralManager;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.model.actor.User;
import com.mv.tokai.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** お気に入り登録・削除, ID 再発行のダイアログ: 確認の OK でアプリサーバ (スタンドイン) を呼ぶ. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogUtilServerTest {

    private Context ctx;
    private Activity act;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        ctx = RuntimeEnvironment.getApplication();
        PreferencesManager.init(ctx);
        ModuleSettingManager.getInstance().init(ctx);
        LiteralManager.getInstance().init(ctx);
        ApiConnectManager.init(ctx);
        // Registers install ID A01 with the server so that favourites and ID refreshes are stored
        // for a user it knows.
        PreferencesManager.setInstallId(ApiConnectManager.getInstance().normalizeInstallId("A01").toBlocking().single().installId);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The theme is set on the uncreated activity before setup(), so the activity, and the
        // dialogs built on it, are created with the app's theme.
        controller.get().setTheme(com.mv.tokai.R.style.AppTheme);
        act = controller.setup().get();
    }

    @Test
    public void favoriteAddAndDelete() throws Exception {
        // A one-element array lets the anonymous listener record the tap.
        final boolean[] okTapped = {false};
        DialogUtil.showFavoriteAddDlg("A01", act, "S001", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                okTapped[0] = true;
            }
        });
        assertEquals("お気に入りに登録しました。", confirmAndWaitResult());
        assertTrue(User.getInstance().isFavorite(ctx, "S001"));
        // The OK on the answer dialog runs the listener passed to showFavoriteAddDlg.
        tap(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(okTapped[0]);

        // サーバが知らない店舗: サーバの理由を出し, 端末のお気に入りも変えない
        DialogUtil.showFavoriteAddDlg("A01", act, "S999", null);
        assertEquals("unknown shop_id", confirmAndWaitResult());
        assertFalse(User.getInstance().isFavorite(ctx, "S999"));

        DialogUtil.showFavoriteDelDlg("A01", act, "S001");
        assertEquals("お気に入りから削除しました。", confirmAndWaitResult());
        assertFalse(User.getInstance().isFavorite(ctx, "S001"));
    }

    @Test
    public void imanaraIdRefresh() throws Exception {
        // 起動時にサーバから受け取った ID (1回目) の次が発行される
        DialogUtil.showRefreshImanaraID(act);
        assertEquals("IDを再発行しました。", confirmAndWaitResult());
        String first = PreferencesManager.getImanaraId();
        // The first refresh gives IM, seven digits, then 02, so the ID issued at startup counts as
        // 01.
        assertTrue(first, first.matches("IM\\d{7}02"));
        DialogUtil.showRefreshImanaraID(act);
        confirmAndWaitResult();
        // The first nine characters ("IM" and the seven digits) stay the same and only the
        // two-digit counter goes up, from 02 to 03.
        assertEquals(first.substring(0, 9) + "03", PreferencesManager.getImanaraId());
    }

    @Test
    public void pushSettingChangeRegistersAtServer() throws Exception {
        // Push notifications default to on before any choice is saved.
        assertTrue(PreferencesManager.getGCMCheckKey());
        DialogUtil.showGCMSettingDlg(act);
        AlertDialog dialog = (AlertDialog) latest();
        // Picks the list item at position 1, which OK then saves as push off.
        dialog.getListView().performItemClick(null, 1, 1);
        tap(dialog, DialogInterface.BUTTON_POSITIVE);
        // The preference changes as soon as OK is tapped; the toast comes only after the server
        // replies, so it is polled for up to 200 × 25 ms.
        assertFalse(PreferencesManager.getGCMCheckKey());
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("プッシュ通知の設定を変更しました", ShadowToast.getTextOfLatestToast());
    }

    /** 確認ダイアログの OK を押し, サーバの応答で出る次のダイアログのメッセージを返す. */
    private static String confirmAndWaitResult() throws Exception {
        // The confirm dialog must be the latest one when this is called; the answer counts as
        // arrived once a different dialog becomes the latest.
        Dialog confirm = latest();
        tap(confirm, DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 200; i++) {
            // Idling first delivers the server's answer, which is posted to the main thread,
            // before the latest dialog is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (latest() != confirm) {
                return ((TextView) latest().findViewById(android.R.id.message)).getText().toString();
            }
            Thread.sleep(25);
        }
        // After 5 s with no new dialog the test fails; the return after it only satisfies the
        // compiler.
        fail("no answer dialog");
        return null;
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // Idling runs the work posted by the click, such as dismissing the dialog or starting the
        // request.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
