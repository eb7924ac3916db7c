/*
 * Keeps the member card's OAuth-style tokens, user id and computed expiry time in
 * SharedPreferences, and answers questions from those stored values. setToken writes the values
 * that isExpireIn, hasCard and needMemberRegister read back. Until setToken has run, the keys are
 * missing, so the token counts as expired and no card is registered.
 */
package com.mv.tokai.util;

import android.text.TextUtils;

import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.SharedPreferencesUtil;
import com.mv.tokai.memberregister.api.CardAuthTokenEntity;

import java.util.Calendar;

/**
 * 会員登録系ユーティリティ
 *
 */
public class TokenUtil {

    /**
     * 有効期限が切れているかを返す
     *
     * @return true -> 有効期限切れ
     */
    public static boolean isExpireIn() {
        Calendar calendar = Calendar.getInstance();
        // Expiry is stored as an absolute epoch time, so the token counts as expired once now
        // reaches it. With no stored value the default is 0, which makes diff positive and reports
        // expired.
        Long diff = calendar.getTimeInMillis() - SharedPreferencesUtil.getLong("expires_mills", 0L);
        return diff >= 0;
    }

    /**
     * トークン保存
     *
     * @param entity
     */
    public static void setToken(CardAuthTokenEntity entity) {

        SharedPreferencesUtil.setString("access_token", entity.getAccessToken());
        SharedPreferencesUtil.setString("refresh_token", entity.getRefreshToken());
        SharedPreferencesUtil.setInt("user_id", entity.getUserId());

        Calendar calendar = Calendar.getInstance();
        // expiresIn is taken as seconds from now. For example, 3600 stores a time one hour after
        // the save.
        calendar.add(Calendar.SECOND, entity.getExpiresIn());
        SharedPreferencesUtil.setLong("expires_mills", calendar.getTimeInMillis());

        // 会員コードの設定
        if (entity.getUserId() != 0) {
            // The user id is zero-padded to eight digits, so 123 becomes "00000123".
            String attributeManageCode = String.format("%08d", entity.getUserId());
            PreferencesManager.setMemberAttributeValue("attribute_manage_code", attributeManageCode);
        } else { // 会員コードが0の場合は値をクリアする
            PreferencesManager.setMemberAttributeValue("attribute_manage_code", "");
        }
    }

    /**
     * カード登録を行っているか
     *
     * @return true -> 登録済み
     */
    public static boolean hasCard() {
        //accessToken
        return !TextUtils.isEmpty(SharedPreferencesUtil.getString("access_token"));
    }

    /**
     * 会員登録が必要か
     *
     * @return true -> 必要
     */
    public static boolean needMemberRegister() {
        // A refresh-token error forces registration even when an access token is still stored.
        if (PreferencesManager.isRefreshTokenError()) {
            return true;
        } else if (hasCard()) {
            return false;
        } else return !SharedPreferencesUtil.getBoolean("PREF_SKIP_MEMBER_REGISTER");
    }
}
