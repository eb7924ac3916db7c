/*
 * Robolectric tests of TokenUtil's member-card state, which lives in shared preferences. Each test
 * first sets up PreferencesManager on the test application. It then stores tokens built from JSON
 * by the token helper and checks hasCard, isExpireIn, needMemberRegister and the stored manage
 * code. Flags are written straight through SharedPreferencesUtil under their literal keys.
 */
package com.mv.tokai.util;

import android.app.Application;

import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.SharedPreferencesUtil;
import com.mv.tokai.memberregister.api.CardAuthTokenEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TokenUtilTest {

    @Before
    public void setUp() {
        PreferencesManager.init(RuntimeEnvironment.getApplication());
    }

    private static CardAuthTokenEntity token(int userId, int expiresIn) {
        // Builds the entity with parseCardAuthTokenEntity from a JSON string, so only user_id and
        // expires_in vary between tests.
        return CardAuthTokenEntity.parseCardAuthTokenEntity("{\"ResultCode\":0,\"access_token\":\"a\",\"refresh_token\":\"r\",\"expires_in\":"
                + expiresIn + ",\"user_id\":" + userId + "}");
    }

    /** カード登録が要るのは: 更新失敗の後 (カードがあっても) / カードが無くスキップもしていないとき. */
    @Test
    public void needMemberRegister() {
        assertTrue(TokenUtil.needMemberRegister());
        SharedPreferencesUtil.setBoolean("PREF_SKIP_MEMBER_REGISTER", true);
        assertFalse(TokenUtil.needMemberRegister());

        SharedPreferencesUtil.setBoolean("PREF_SKIP_MEMBER_REGISTER", false);
        TokenUtil.setToken(token(1234, 3600));
        assertTrue(TokenUtil.hasCard());
        assertFalse(TokenUtil.needMemberRegister());
        assertFalse(TokenUtil.isExpireIn());
        // User id 1234 is expected back as the 8-digit zero-padded code "00001234".
        assertEquals("00001234", PreferencesManager.getMemberAttributeValue("attribute_manage_code"));

        // Sets the refresh-failure flag while the card is still stored, and registration is then
        // required again.
        SharedPreferencesUtil.setBoolean("refreshTokenError", true);
        assertTrue(TokenUtil.needMemberRegister());
    }

    /** スキップ (空のトークン) はカードなし・期限切れ・会員コードなしにする. */
    @Test
    public void emptyTokenClearsCard() {
        TokenUtil.setToken(token(1234, 3600));
        TokenUtil.setToken(new CardAuthTokenEntity());
        assertFalse(TokenUtil.hasCard());
        assertTrue(TokenUtil.isExpireIn());
        assertEquals("", PreferencesManager.getMemberAttributeValue("attribute_manage_code"));
    }
}
