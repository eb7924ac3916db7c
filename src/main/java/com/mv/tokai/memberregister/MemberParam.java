/*
 * Collects the request parameters for a member registration API as a string map. The constructor
 * generates a random key and stores it with a fixed grant type and the client ID and secret from
 * string resources. Callers then add the login ID and password, encrypted with that key joined to
 * a fixed resource string, and the birthday parts as plain text. createParam returns a copy of
 * everything gathered so far.
 */
package com.mv.tokai.memberregister;

import android.content.Context;

import com.mv.tokai.R;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;

public class MemberParam implements Param {
    private static final String TAG_LOGIN_ID = "login_id";
    private static final String TAG_PASSWORD = "password";
    private static final String TAG_BIRTHDAY_YEAR = "birthday_year";
    private static final String TAG_BIRTHDAY_MONTH = "birthday_month";
    private static final String TAG_BIRTHDAY_DAY = "birthday_day";

    private static final String TAG_ENCRYPT_KEY = "encrypt_key";

    static final String TAG_GRANT_TYPE = "grant_type";
    static final String TAG_CLIENT_ID = "client_id";
    static final String TAG_CLIENT_SECRET = "client_secret";

    private static final String GRANT_TYPE = "password";

    /**
     * Putting the same tag again replaces the earlier value.
     */
    private Map<String, String> memberInfo = new HashMap<>();
    /**
     * Generated once per instance, so the encrypt_key parameter and every value this object
     * encrypts share one key.
     */
    private String mEncryptKey;
    private Context mContext;

    MemberParam(Context context) {
        mContext = context;
        mEncryptKey = createEncryptKey();
        putEncryptKey(mEncryptKey);
        putGrantType();
        putClientId(mContext.getString(R.string.aeon_kyushu_client_id));
        putClientSecret(mContext.getString(R.string.aeon_kyushu_client_secret));
    }

    private void putEncryptKey(String encryptKey) {
        memberInfo.put(TAG_ENCRYPT_KEY, encryptKey);
    }

    private void putGrantType() {
        memberInfo.put(TAG_GRANT_TYPE, GRANT_TYPE);
    }

    private void putClientId(String clientId) {
        memberInfo.put(TAG_CLIENT_ID, clientId);
    }

    private void putClientSecret(String clientSecret) {
        memberInfo.put(TAG_CLIENT_SECRET, clientSecret);
    }

    void putLoginId(String loginId) {
        // The cipher key is the 8-character random key followed by a fixed resource string, turned
        // to bytes with the platform default charset.
        String encryptedLoginId = WaonAESUtil.encrypt((mEncryptKey + mContext.getString(R.string.aeon_kyushu_fixed_key)).getBytes(), loginId);
        memberInfo.put(TAG_LOGIN_ID, encryptedLoginId);
    }

    void putPassword(String password) {
        // Uses the same key bytes as the login ID.
        String encryptedPassword = WaonAESUtil.encrypt((mEncryptKey + mContext.getString(R.string.aeon_kyushu_fixed_key)).getBytes(), password);
        memberInfo.put(TAG_PASSWORD, encryptedPassword);
    }

    void putBirthdayYear(String year) {
        memberInfo.put(TAG_BIRTHDAY_YEAR, year);
    }

    void putBirthdayMonth(String month) {
        memberInfo.put(TAG_BIRTHDAY_MONTH, month);
    }

    void putBirthdayDay(String day) {
        memberInfo.put(TAG_BIRTHDAY_DAY, day);
    }

    @Override
    public Map<String, String> createParam() {
        // Returns a copy, so later put calls and changes to the returned map do not affect each
        // other.
        return new HashMap<>(memberInfo);
    }

    /**
     * 会員情報登録APIで必要となる暗号化キーを生成する.
     * AES鍵には8文字の英数字ランダム文字列を指定すること。
     * （生成された鍵は、encrypt_keyとして会員情報登録APIに送信する）
     *
     * @return 生成された暗号化キー
     */
    private static String createEncryptKey() {
        // Eight characters; start and end of 0 select the library's default character range,
        // filtered to letters and digits, drawn from SecureRandom.
        return RandomStringUtils.random(8, 0, 0, true, true, null, new SecureRandom());
    }

}
