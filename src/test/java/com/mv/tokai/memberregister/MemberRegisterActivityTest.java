/*
 * Drives MemberRegisterActivity under Robolectric against StubServer: a test picks a card type,
 * fills the fields and clicks register, then waits until the screen finishes or a dialog other
 * than the progress one shows. Success is checked through the stored token, user id, member
 * attribute and attribute-registered flag. Failure is checked through the dialog text, the
 * TextInputLayout errors and a screen that stays open. Other tests cover the card change started
 * through Logic, which opens the screen again with another title, and the skip button.
 */
package com.mv.tokai.memberregister;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lv.imanara.core.base.logic.Logic;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.SharedPreferencesUtil;
import com.mv.tokai.R;
import com.mv.tokai.stubserver.StubServer;
import com.mv.tokai.util.TokenUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** カード登録画面: 種類ごとの登録 (スタンドインのカードAPI), 拒否, 入力チェック, スキップ. */
@RunWith(RobolectricTestRunner.class)
public class MemberRegisterActivityTest {

    @Before
    public void setUp() {
        StubServer.start();
    }

    /**
     * Up to 400 rounds of 25 ms, about 10 s; each round idles the main looper so that network
     * results posted back can run.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Every screen but the one opened for a card change starts this way, with the opening flag
     * set.
     */
    private static MemberRegisterActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberRegisterActivity.class)
                .putExtra(MemberRegisterActivity.KEY_FROM_OPENING, true);
        return Robolectric.buildActivity(MemberRegisterActivity.class, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Spinner items start at start, so value minus start is the position: year 2029 from 1900 is
     * position 129, and month 3 from 1 is position 2.
     */
    private static void select(Activity a, int id, int value, int start) {
        ((Spinner) a.findViewById(id)).setSelection(value - start);
    }

    private static void register(MemberRegisterActivity a) throws InterruptedException {
        // && binds tighter than ||, so finishing alone ends the wait; otherwise the latest dialog
        // must be showing and must not be a ProgressDialog.
        a.findViewById(R.id.member_register_register_button).performClick();
        // 送信中は ProgressDialog. 結果は画面の終了か, メッセージのダイアログ
        await(() -> a.isFinishing() || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }

    private static void assertRegistered(MemberRegisterActivity a, int userId) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(TokenUtil.hasCard());
        assertFalse(TokenUtil.isExpireIn());
        assertEquals(userId, SharedPreferencesUtil.getInt("user_id"));
        // For example, user id 1201 must be stored as the attribute "00001201", zero-padded to
        // eight digits.
        assertEquals(String.format("%08d", userId), PreferencesManager.getMemberAttributeValue("attribute_manage_code"));
        assertTrue(PreferencesManager.isRegisterAttribute());
    }

    @Test
    public void registerWaonPointCard() throws Exception {
        MemberRegisterActivity a = open();
        // Each card-type button decides which input fields are used; the three card kinds register
        // as user ids 1201, 1202 and 1203.
        a.findViewById(R.id.member_register_waonpoint_card).performClick();
        type(a, R.id.member_register_card_number, "6900123456780001");
        type(a, R.id.member_register_security_code, "123456");
        register(a);
        assertRegistered(a, 1201);
    }

    @Test
    public void registerWaonCard() throws Exception {
        MemberRegisterActivity a = open();
        a.findViewById(R.id.member_register_waon_card).performClick();
        // WAONの入力欄 (カード番号) にフォーカスが移る
        assertTrue(a.findViewById(R.id.member_register_card_number).hasFocus());
        type(a, R.id.member_register_card_number, "6900987654320002");
        type(a, R.id.member_register_security_code, "654321");
        register(a);
        assertRegistered(a, 1202);
    }

    @Test
    public void registerAeonCard() throws Exception {
        MemberRegisterActivity a = open();
        a.findViewById(R.id.member_register_aeon_card).performClick();
        assertTrue(a.findViewById(R.id.member_register_creditcard_number).hasFocus());
        type(a, R.id.member_register_creditcard_number, "4580111122223333");
        // Card expiry is March 2029, that is positions 2 and 129.
        select(a, R.id.member_register_card_month_spinner, 3, 1);
        select(a, R.id.member_register_card_year_spinner, 2029, 1900);
        // A birth date of 1985-07-04 is also entered for this card kind.
        select(a, R.id.member_register_year_spinner, 1985, 1900);
        select(a, R.id.member_register_month_spinner, 7, 1);
        select(a, R.id.member_register_day_spinner, 4, 1);
        register(a);
        assertRegistered(a, 1203);
    }

    /** サーバーが拒否したときはそのメッセージを出し, 登録しない. */
    @Test
    public void refusedCardShowsServerMessage() throws Exception {
        MemberRegisterActivity a = open();
        a.findViewById(R.id.member_register_waon_card).performClick();
        type(a, R.id.member_register_card_number, "6900987654320002");
        // Same card number as in registerWaonCard, but with a different security code.
        type(a, R.id.member_register_security_code, "111111");
        register(a);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // android.R.id.message is the message view of the dialog.
        assertEquals("入力されたカード情報が正しくありません", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(a.isFinishing());
        // A refused registration stores no card.
        assertFalse(TokenUtil.hasCard());
    }

    /** 桁数が違えば送らずに入力欄へエラーを出す (WAON系はカード番号16桁とコード6桁, イオンカードは16桁). */
    @Test
    public void inputLengthErrorsPerCardType() {
        MemberRegisterActivity a = open();
        a.findViewById(R.id.member_register_waonpoint_card).performClick();
        // 15 and 5 digits, each one short of the required length.
        type(a, R.id.member_register_card_number, "690012345678000");
        type(a, R.id.member_register_security_code, "12345");
        // There is no await, because the length check runs on the click itself.
        a.findViewById(R.id.member_register_register_button).performClick();
        assertEquals(a.getString(R.string.member_register_card_input_error),
                ((TextInputLayout) a.findViewById(R.id.member_register_card_number_input_layout)).getError().toString());
        assertEquals(a.getString(R.string.member_register_security_code_input_error),
                ((TextInputLayout) a.findViewById(R.id.member_register_security_code_input_layput)).getError().toString());

        // Switching to the credit card kind on the same screen; its number is 15 digits, one
        // short.
        a.findViewById(R.id.member_register_aeon_card).performClick();
        type(a, R.id.member_register_creditcard_number, "458011112222333");
        a.findViewById(R.id.member_register_register_button).performClick();
        assertEquals(a.getString(R.string.member_register_credit_card_input_error),
                ((TextInputLayout) a.findViewById(R.id.member_register_creditcard_number_input_layout)).getError().toString());
        // No dialog at all means neither a progress dialog nor a message dialog appeared.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(a.isFinishing());
    }

    /** ページからのカード変更: 確認の後に登録画面へ. その1回だけ題名が「カード変更」. */
    @Test
    public void changeCardTypeFromPage() {
        MemberRegisterActivity from = open();
        // Called with a null argument, this shows a confirmation AlertDialog, whose positive
        // button is pressed next.
        new Logic(from).changeCardType(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's action start the next screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(MemberRegisterActivity.class.getName(), next.getComponent().getClassName());
        // The screen is built from the intent the change flow produced, so that intent's extras
        // set its title.
        MemberRegisterActivity changing = Robolectric.buildActivity(MemberRegisterActivity.class, next).setup().get();
        assertEquals(changing.getString(R.string.activity_member_register_title_change_card),
                ((Toolbar) changing.findViewById(R.id.tool_bar)).getTitle().toString());
        // A fresh open() shows the normal title, so the change title applies only to the launch
        // made by the change flow.
        assertEquals(changing.getString(R.string.activity_member_register_title),
                ((Toolbar) open().findViewById(R.id.tool_bar)).getTitle().toString());
    }

    @Test
    public void skipClearsCardAndEndsRegistration() {
        // The refresh-error flag is set before the screen opens; after the skip,
        // needMemberRegister must read false.
        SharedPreferencesUtil.setBoolean("refreshTokenError", true);
        MemberRegisterActivity a = open();
        a.findViewById(R.id.member_register_skip).performClick();
        // The skip ends the screen with RESULT_OK and no card, and it still marks the attribute as
        // registered.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertFalse(TokenUtil.hasCard());
        assertFalse(TokenUtil.needMemberRegister());
        assertTrue(PreferencesManager.isRegisterAttribute());
    }
}
