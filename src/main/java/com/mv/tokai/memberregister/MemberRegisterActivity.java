/*
 * Runs the member registration screen: the user picks one of three card kinds, fills in the form
 * that choice shows, and then either registers or skips. Choosing a card toggles the check marks
 * and form sections, and the visible check mark is later read back as the selected input type, so
 * the view state doubles as the selection state. Registering validates field lengths, packs the
 * inputs into a MemberParam, shows a progress dialog and posts the request to the token API; a
 * Handler callback then offers a retry, shows the server's message, or stores the token. Success
 * and skip end the same way: RESULT_OK and finish() when opened from the opening flow, otherwise a
 * jump to the top screen that clears the back stack.
 */
package com.mv.tokai.memberregister;

import android.app.ProgressDialog;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.lv.imanara.core.base.logic.Logic;
import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.base.util.SharedPreferencesUtil;
import com.lv.imanara.core.model.actor.User;
import com.dortalor.databinding.WaonActivityMemberRegisterBinding;
import com.mv.tokai.R;
import com.mv.tokai.memberregister.api.ApiTask;
import com.mv.tokai.memberregister.api.CardAuthTokenEntity;
import com.mv.tokai.util.TokenUtil;
import com.mv.tokai.util.WaonDialogUtil;

import java.util.Calendar;

/**
 *
 * 会員登録画面
 *
 */
public class MemberRegisterActivity extends MAActivity {

    /**
     * Intent extra key; when true, registering or skipping ends with RESULT_OK and finish()
     * instead of a jump to the top screen, and the toolbar up button stays hidden.
     */
    public static final String KEY_FROM_OPENING = "key_from_opening";

    public static int REQUEST_CODE = 3001 ;

    // 生年月日 年の開始数
    private static final int START_YEAR = 1900;
    // 生年月日 年の終了数
    private static final int END_YEAR = 2100;
    // 生年月日 月の開始数
    private static final int START_MONTH = 1;
    // 生年月日 月の終了数
    private static final int END_MONTH = 12;
    // 生年月日 日の開始数
    private static final int START_DAY = 1;
    // 生年月日 日の終了数
    private static final int END_DAY = 31;
    // WAON番号桁数
    private static final int CARD_NUMBER_LENGTH = 16;
    // セキュリティコード桁数
    private static final int SECURITY_CODE_LENGTH = 6;

    // 会員登録中プログレス
    private ProgressDialog mMemberRegisterProgress;

    /**
     * Binding for the whole layout; the card input form views are reached through
     * memberRegisterCardEdit.
     */
    private WaonActivityMemberRegisterBinding mBinding;

    /**
     * Read once from the launching intent in onCreateCalled; stays false when the extra is absent.
     */
    private boolean mIsFromOpening = false;

    @Override
    public void onCreateCalled(Bundle savedInstanceState) {

        mBinding = DataBindingUtil.setContentView(this, R.layout.waon_activity_member_register);
        setToolbarTitleTextColor();

        mIsFromOpening = getIntent().getBooleanExtra(KEY_FROM_OPENING, false);

        // カード変更時の表記にする
        if(!SharedPreferencesUtil.getBoolean("fromChangeCard")) {
            mBinding.toolBar.setTitle(R.string.activity_member_register_title);
        } else {
            mBinding.toolBar.setTitle(R.string.activity_member_register_title_change_card);
            // 一度だけ表示するためにフラグを戻す
            SharedPreferencesUtil.setBoolean("fromChangeCard", false);
        }

        // 生年月日 年のspinner表示
        spinnerItem(START_YEAR, END_YEAR, mBinding.memberRegisterCardEdit.memberRegisterYearSpinner, DateType.YEAR);
        // 生年月日 月のspinner表示
        spinnerItem(START_MONTH, END_MONTH, mBinding.memberRegisterCardEdit.memberRegisterMonthSpinner, DateType.MONTH);
        // 生年月日 日のspinner表示
        spinnerItem(START_DAY, END_DAY, mBinding.memberRegisterCardEdit.memberRegisterDaySpinner, DateType.DAY);

        // イオンカード設定
        // イオンカード 年のspinnerview表示
        spinnerItem(START_YEAR, END_YEAR, mBinding.memberRegisterCardEdit.memberRegisterCardYearSpinner, DateType.YEAR);
        // イオンカード 月のspinnerview表示
        spinnerItem(START_MONTH, END_MONTH, mBinding.memberRegisterCardEdit.memberRegisterCardMonthSpinner, DateType.MONTH);

        // 生年月日　初期値を今の日付に設定
        Calendar calendar = Calendar.getInstance();
        // Initial selections are derived from today's date; each spinner item at index i holds
        // startNumber + i, so a value's index is the value minus the start.
        int nowYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, with January as 0.
        int nowMonth = calendar.get(Calendar.MONTH);
        int nowDay = calendar.get(Calendar.DAY_OF_MONTH);

        // A current year Y gives index Y - 1900, whose item reads Y; the list covers 1900 to 2100.
        mBinding.memberRegisterCardEdit.memberRegisterYearSpinner.setSelection(nowYear - START_YEAR);
        // nowMonth - 1 + 1 equals nowMonth, the zero-based month, which is also the index of the
        // current month's item; in March MONTH is 2, and index 2 reads 3.
        mBinding.memberRegisterCardEdit.memberRegisterMonthSpinner.setSelection(nowMonth - START_MONTH + 1);
        // DAY_OF_MONTH is one-based, so the 15th gives index 14, whose item reads 15.
        mBinding.memberRegisterCardEdit.memberRegisterDaySpinner.setSelection(nowDay - START_DAY);
        // イオンカード 有効期限の初期値を今の日付に設定
        mBinding.memberRegisterCardEdit.memberRegisterCardYearSpinner.setSelection(nowYear - START_YEAR);
        // Same zero-based month arithmetic as the birthday month spinner, here for the card expiry
        // month.
        mBinding.memberRegisterCardEdit.memberRegisterCardMonthSpinner.setSelection(nowMonth - START_MONTH + 1);

        // 各カード選択ボタン
        mBinding.memberRegisterWaonpointCard.setOnClickListener((view) -> {
            // Each card button only swaps which form and check mark are visible; the choice itself
            // is read back later through getVisibleInputType.
            displayWaonPointInputView();
        });
        mBinding.memberRegisterWaonCard.setOnClickListener((view) -> {
            displayWaonInputView();
        });
        mBinding.memberRegisterAeonCard.setOnClickListener((view) -> {
            displayAeonInputView();
        });

        // 登録するボタン
        mBinding.memberRegisterCardEdit.memberRegisterRegisterButton.setOnClickListener((view) -> {
            // checkRequired returns true only when every checked field of the selected form has
            // the exact required length; only then is the request built and sent.
            if (checkRequired()) {
                setMemberInfo();
            }
        });

        // スキップボタン
        mBinding.memberRegisterSkip.setOnClickListener((view) -> {

            // Skipping replaces the stored token with an empty CardAuthTokenEntity and clears the
            // refreshTokenError flag, the same flag a successful registration clears.
            TokenUtil.setToken(new CardAuthTokenEntity());
            SharedPreferencesUtil.setBoolean("refreshTokenError", false);

            // 会員FLOWを登録スキップフラグをtrueにする
            SharedPreferencesUtil.setBoolean("PREF_SKIP_MEMBER_REGISTER", true);
            // The register attribute is set to true on skip just as on success, so both paths
            // leave it in the same state.
            PreferencesManager.setRegisterAttribute(true);

            // When opened from the opening flow, RESULT_OK goes back to the caller; otherwise the
            // top screen is shown and the back stack is cleared.
            if (mIsFromOpening) {
                this.setResult(RESULT_OK);
                finish();
            } else {
                Logic logic = new Logic(this);
                logic.transTopAndClearStack(null);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The up button is shown only when the screen was not launched from the opening flow, and
        // this is reapplied on every resume.
        enableToolbarUpButton(!mIsFromOpening);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is null until the first register tap creates it in showProgress; dismissing
        // it here keeps it from staying up while the screen is paused.
        if (this.mMemberRegisterProgress != null) {
            this.mMemberRegisterProgress.dismiss();
        }
    }

    /**
     * 生年月日のspinner用文字列の生成
     *
     * @param startNumber  スタート数字
     * @param endNumber    終了数字
     * @param spinner      spinnerview
     * @param dateType     日付のタイプ（年、月、日）
     */
    private void spinnerItem(int startNumber, int endNumber, Spinner spinner, DateType dateType) {
        // The size end - start + 1 holds every value inclusively: 201 years, 12 months or 31 days.
        String[] item = new String[endNumber - startNumber + 1];
        int indexNumber = 0;
        for (int number = startNumber; number <= endNumber; number++) {
            String sNumber = String.valueOf(number);
            switch (dateType) {
                case YEAR:
                    // Each item is the number, a space, then a unit string; cutUnit depends on
                    // this layout to strip the last two characters back off.
                    item[indexNumber] = sNumber + " " + getString(R.string.view_member_register_year);
                    break;
                case MONTH:
                    item[indexNumber] = sNumber + " " + getString(R.string.view_member_register_month);
                    break;
                case DAY:
                    item[indexNumber] = sNumber + " " + getString(R.string.view_member_register_day);
                    break;
                // Every DateType value is handled above, so no array entry is left null.
                default:
                    break;
            }
            indexNumber++;
        }
        // spinner用文字列表示
        setSpinner(item, spinner);
    }

    /**
     * spinner生成
     *
     * @param items  文字列
     * @param spinner   spinneview
     */
    private void setSpinner(String[] items, Spinner spinner) {
        // spinner用のアダプター生成
        ArrayAdapter<String> spinnerAdapter =
                new ArrayAdapter<>(this, R.layout.waon_spinner_item, items);
        // The closed spinner and its open drop-down list use separate item layouts.
        spinnerAdapter.setDropDownViewResource(R.layout.waon_spinner_dropdown_item);
        // adapter設定
        spinner.setAdapter(spinnerAdapter);
    }

    /**
     * WAONﾎﾟｲﾝﾄ選択、入力
     */
    private void displayWaonPointInputView() {
        // Each display method makes exactly one of the three check marks VISIBLE;
        // getVisibleInputType depends on that exclusivity to find the chosen card.
        mBinding.memberRegisterWaonpointCheck.setVisibility(View.VISIBLE);
        mBinding.memberRegisterWaonCheck.setVisibility(View.INVISIBLE);
        mBinding.memberRegisterAeonCheck.setVisibility(View.INVISIBLE);
        mBinding.memberRegisterSpace.setVisibility(View.VISIBLE);
        // WAON point and WAON share the same card number and security code fields in the non-AEON
        // form.
        mBinding.memberRegisterCardEdit.memberRegisterNotAeonCardView.setVisibility(View.VISIBLE);
        mBinding.memberRegisterCardEdit.memberRegisterCardNumber.requestFocus();
        // 各カードの注意喚起文言の表示↓↓
        mBinding.memberRegisterCardEdit.viewMemberRegisterWaonPointNumberMessage.setVisibility(View.VISIBLE);
        mBinding.memberRegisterCardEdit.viewMemberRegisterWaonNumberMessage.setVisibility(View.GONE);
        mBinding.memberRegisterCardEdit.viewMemberRegisterCreditMessage.setVisibility(View.GONE);
        // イオンカード入力フォーム消去
        mBinding.memberRegisterCardEdit.memberRegisterAeonCardView.setVisibility(View.GONE);

        mBinding.memberRegisterCardEdit.memberRegisterRegisterView.setVisibility(View.VISIBLE);
        mBinding.memberRegisterCardMessage0.setVisibility(View.GONE);
    }

    /**
     * WAON選択、入力
     */
    private void displayWaonInputView() {
        mBinding.memberRegisterWaonpointCheck.setVisibility(View.INVISIBLE);
        mBinding.memberRegisterWaonCheck.setVisibility(View.VISIBLE);
        mBinding.memberRegisterAeonCheck.setVisibility(View.INVISIBLE);
        mBinding.memberRegisterSpace.setVisibility(View.VISIBLE);
        mBinding.memberRegisterCardEdit.memberRegisterNotAeonCardView.setVisibility(View.VISIBLE);
        mBinding.memberRegisterCardEdit.memberRegisterCardNumber.requestFocus();
        // 各カードの注意喚起文言の表示↓↓
        mBinding.memberRegisterCardEdit.viewMemberRegisterWaonPointNumberMessage.setVisibility(View.GONE);
        mBinding.memberRegisterCardEdit.viewMemberRegisterWaonNumberMessage.setVisibility(View.VISIBLE);
        mBinding.memberRegisterCardEdit.viewMemberRegisterCreditMessage.setVisibility(View.VISIBLE);
        // イオンカード入力フォーム消去
        mBinding.memberRegisterCardEdit.memberRegisterAeonCardView.setVisibility(View.GONE);

        mBinding.memberRegisterCardEdit.memberRegisterRegisterView.setVisibility(View.VISIBLE);
        mBinding.memberRegisterCardMessage0.setVisibility(View.VISIBLE);
    }

    /**
     * イオンカード選択、入力
     */
    private void displayAeonInputView() {
        mBinding.memberRegisterWaonpointCheck.setVisibility(View.INVISIBLE);
        mBinding.memberRegisterWaonCheck.setVisibility(View.INVISIBLE);
        mBinding.memberRegisterAeonCheck.setVisibility(View.VISIBLE);
        mBinding.memberRegisterSpace.setVisibility(View.VISIBLE);
        // The AEON choice hides the shared card number form and shows the credit card form with
        // its expiry and birthday spinners.
        mBinding.memberRegisterCardEdit.memberRegisterNotAeonCardView.setVisibility(View.GONE);
        mBinding.memberRegisterCardEdit.memberRegisterCreditcardNumber.requestFocus();
        // 各カードの注意喚起文言の表示↓↓
        mBinding.memberRegisterCardEdit.viewMemberRegisterCreditMessage.setVisibility(View.GONE);
        // イオンカード入力フォーム表示
        mBinding.memberRegisterCardEdit.memberRegisterAeonCardView.setVisibility(View.VISIBLE);

        mBinding.memberRegisterCardEdit.memberRegisterRegisterView.setVisibility(View.VISIBLE);
        mBinding.memberRegisterCardMessage0.setVisibility(View.GONE);
    }

    /**
     * 選択されたinputformを取得する
     */
    private WaonCardInfo.InputType getVisibleInputType() {
        WaonCardInfo.InputType inputType;
        // The checks run in a fixed order, and None is returned while no card has been chosen.
        if (mBinding.memberRegisterWaonpointCheck.getVisibility() == View.VISIBLE) {
            inputType = WaonCardInfo.InputType.WAON_POINT;
        } else if (mBinding.memberRegisterWaonCheck.getVisibility() == View.VISIBLE) {
            inputType = WaonCardInfo.InputType.WAON;
        } else if (mBinding.memberRegisterAeonCheck.getVisibility() == View.VISIBLE) {
            inputType = WaonCardInfo.InputType.AEON;
        } else {
            inputType = WaonCardInfo.InputType.None;
        }
        return inputType;
    }

    /**
     * 未入力や入力形式のチェック
     * @return  エラーの有無
     */
    private boolean checkRequired() {
        boolean result = true;

        // Both fields are checked even when the first one fails, so every error shows at once; a
        // field that passes has any earlier error cleared with setError(null).
        switch (getVisibleInputType()) {
            case WAON_POINT:
            case WAON:
                // Only the character count is compared: a 16-character card number passes and a
                // 15-character one fails.
                if(isInvalidText(mBinding.memberRegisterCardEdit.memberRegisterCardNumber, CARD_NUMBER_LENGTH)) {
                    mBinding.memberRegisterCardEdit.memberRegisterCardNumberInputLayout.setError(getString(R.string.member_register_card_input_error));
                    result = false;
                } else {
                    mBinding.memberRegisterCardEdit.memberRegisterCardNumberInputLayout.setError(null);
                }

                // The security code must be exactly 6 characters.
                if (isInvalidText(mBinding.memberRegisterCardEdit.memberRegisterSecurityCode, SECURITY_CODE_LENGTH)) {
                    mBinding.memberRegisterCardEdit.memberRegisterSecurityCodeInputLayput.setError(getString(R.string.member_register_security_code_input_error));
                    result = false;
                } else {
                    mBinding.memberRegisterCardEdit.memberRegisterSecurityCodeInputLayput.setError(null);
                }
                break;

            case AEON:
                if(isInvalidText(mBinding.memberRegisterCardEdit.memberRegisterCreditcardNumber, CARD_NUMBER_LENGTH)) {
                    mBinding.memberRegisterCardEdit.memberRegisterCreditcardNumberInputLayout.setError(getString(R.string.member_register_credit_card_input_error));
                    result = false;
                } else {
                    mBinding.memberRegisterCardEdit.memberRegisterCreditcardNumberInputLayout.setError(null);
                }

                // 年月はspinnerのため未選択の場合はありえないのでチェックする必要なし
                break;

            // With no card chosen, nothing is checked and result stays true.
            default:
                break;
        }

        return result;
    }

    /**
     * EditTextに正しい入力があるかを判定する
     *
     * @param editText     判定対象のEditText
     * @param length       正しい入力形式の文字数
     * @return             入力形式が正しいかどうか
     */
    private boolean isInvalidText(EditText editText, int length) {
        // Returns true when the length differs from the expected one, meaning invalid; characters
        // of any kind are counted.
        return editText.length() != length;
    }

    /**
     * 会員登録セット
     */
    private void setMemberInfo() {
        // The request parameters are filled only from the fields of the form that is currently
        // selected.
        MemberParam memberParam = new MemberParam(this);
        String cardNumber;
        String securityCode;
        // 選択されたカードタイプから入力項目を決定する
        switch (getVisibleInputType()) {
            case WAON_POINT:
            case WAON:
                // WAON番号
                cardNumber = mBinding.memberRegisterCardEdit.memberRegisterCardNumber.getText().toString();
                // For WAON and WAON point, the card number is the login id and the security code
                // is the password.
                memberParam.putLoginId(cardNumber);

                // セキュリティコード
                securityCode = mBinding.memberRegisterCardEdit.memberRegisterSecurityCode.getText().toString();
                memberParam.putPassword(securityCode);
                break;

            case AEON:
                // イオンカード番号
                cardNumber = mBinding.memberRegisterCardEdit.memberRegisterCreditcardNumber.getText().toString();
                memberParam.putLoginId(cardNumber);

                // イオンカード有効期限(PW)
                String cardLimitMonth = mBinding.memberRegisterCardEdit.memberRegisterCardMonthSpinner.getSelectedItem().toString();
                String cardLimitYear = mBinding.memberRegisterCardEdit.memberRegisterCardYearSpinner.getSelectedItem().toString();
                // cardLimit is MMYYYY: the month is zero-padded to two digits and every year from
                // 1900 to 2100 has four, so the string always has six characters.
                String cardLimit = addZero(cutUnit(cardLimitMonth)) + cutUnit(cardLimitYear);
                // Keeps the month and the last two year digits as an MMYY password; month 7 and
                // year 1950 give "071950", then "07" + "50" = "0750".
                String creditSecurityCode = cardLimit.substring(0, 2) + cardLimit.substring(4, 6);
                memberParam.putPassword(creditSecurityCode);

                // 生年月日
                // 年
                String birthYear = mBinding.memberRegisterCardEdit.memberRegisterYearSpinner.getSelectedItem().toString();
                // Birthday fields are sent only for the AEON card: the year as four digits, and
                // the month and day padded to two.
                memberParam.putBirthdayYear(cutUnit(birthYear));
                // 月
                String birthMonth = mBinding.memberRegisterCardEdit.memberRegisterMonthSpinner.getSelectedItem().toString();
                memberParam.putBirthdayMonth(addZero(cutUnit(birthMonth)));
                // 日
                String birthDay = mBinding.memberRegisterCardEdit.memberRegisterDaySpinner.getSelectedItem().toString();
                memberParam.putBirthdayDay(addZero(cutUnit(birthDay)));
                break;

            default:
                break;
        }

        // Progress is shown before sending; the failure and message branches of the reply handler
        // dismiss it.
        showProgress();
        // API実行
        execMemberRegister(memberParam);
    }

    /**
     * API実行し、会員登録を行う。
     * @param memberParam リクエストパラメータ
     */
    private void execMemberRegister(MemberParam memberParam) {
        // apiTask生成
        ApiTask apiTask = new ApiTask(this);

        // The endpoint is the base API URL string resource followed by ApiTask.TOKEN_URL.
        String url = this.getString(R.string.aeon_kyushu_api_url) + ApiTask.TOKEN_URL;

        // Handler(Callback) binds to the calling thread's Looper; both callers, a click listener
        // and a dialog button, run on the main thread, so the reply is handled there.
        apiTask.getResponsePost(url,
                memberParam,
                new Handler(msg -> {
                    // The response body arrives as a String in msg.obj and is parsed into a token
                    // entity.
                    String result = (String ) msg.obj;
                    CardAuthTokenEntity cardAuthTokenEntity = CardAuthTokenEntity.parseCardAuthTokenEntity(result);

                    // A null entity is treated as a communication failure, and the user is offered
                    // a retry with the same parameters.
                    if (cardAuthTokenEntity == null) {
                        this.mMemberRegisterProgress.dismiss();
                        // 通信失敗時はダイアログを表示する
                        retryMemberRegister(memberParam);
                    } else if (!TextUtils.isEmpty(cardAuthTokenEntity.getMessage())) {
                        // A non-empty message means the server rejected the input; it is shown in
                        // an OK dialog and the user stays on the form.
                        this.mMemberRegisterProgress.dismiss();
                        // エラーメッセージがある場合はダイアログを表示する
                        WaonDialogUtil.showOkDialog(this, cardAuthTokenEntity.getMessage(), null);
                    } else {
                        // On success the refresh error flag is cleared and the token stored before
                        // the member attributes are refreshed.
                        SharedPreferencesUtil.setBoolean("refreshTokenError", false);

                        TokenUtil.setToken(cardAuthTokenEntity);

                        //　一番新しく登録された会員情報を取得する
                        User.getInstance().updateServerMemberAttribute(this, null);
                        //　本登録済みにする
                        PreferencesManager.setRegisterAttribute(true);
                        // Same exit as the skip button: return to the caller or go to the top
                        // screen.
                        if (mIsFromOpening) {
                            this.setResult(RESULT_OK);
                            finish();
                        } else {
                            Logic logic = new Logic(this);
                            logic.transTopAndClearStack(null);
                        }
                        LogUtil.d("MemberRegisterActivity", "member register succeeded");
                    }
                    // Returning true marks the message as handled by this callback.
                    return true;
                }));
    }

    /**
     * 年月日を入力した場合、月と日を2桁にするためにゼロを追加
     *
     * @param dateNumber  日付のint一文字
     * @return            日付のint二文字
     */
    private String addZero(String dateNumber) {
        // Only single-character values are padded: "3" becomes "03", "12" stays unchanged.
        if (dateNumber.length() == 1) {
            dateNumber = "0" + dateNumber;
        }
        return dateNumber;
    }

    /**
     * 年月日を入力した場合、数字だけに変換する
     *
     * @param dateItem  年月日
     * @return          年月日から年月日の文字をカット
     */
    private String cutUnit(String dateItem) {
        // Drops the last two characters, the space and unit added by spinnerItem; "12" followed by
        // a space and a one-character unit yields "12", so this holds only while the unit string
        // is one character.
        int last = dateItem.length() - 2;
        return dateItem.substring(0, last);
    }

    /**
     * 登録画面で使う日付の種類
     */
    private enum DateType {
        // 年
        YEAR,
        // 月
        MONTH,
        // 日
        DAY,
    }

    private void showProgress() {
        // The dialog is created lazily once and reused for later requests, including retries.
        if (this.mMemberRegisterProgress == null) {
            this.mMemberRegisterProgress = WaonDialogUtil.createProgress(this, null);
        }
        this.mMemberRegisterProgress.show();
    }

    /**
     * 確認ダイアログを表示。OKの場合にAPIを実行。
     *
     * @param memberParam リクエストパラメータ
     */
    private void retryMemberRegister(MemberParam memberParam) {
        // The cancel button has no listener, so cancelling just leaves the user on the form.
        WaonDialogUtil.showRetryCancelDialog(this,
                getString(R.string.aeon_kyushu_network_error_dialog_message),
                (dialogInterface, i) -> {
                    // Progress is shown again because the failure branch dismissed it before this
                    // dialog appeared.
                    showProgress();
                    execMemberRegister(memberParam);
                },
                null);
    }

}
