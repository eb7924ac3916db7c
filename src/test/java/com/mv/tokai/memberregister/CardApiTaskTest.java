/*
 * Exercises ApiTask's token and point calls against StubServer; each result arrives as a string in
 * a Handler message on the main looper. setUp registers a card by posting a login id and password
 * to the token URL, then stores the parsed token through TokenUtil. Each test then requests point
 * info, after first changing the stored access token, refresh token or expiry in shared
 * preferences. Those changes lead ApiTask to a plain call, a refresh first, or a failure.
 */
package com.mv.tokai.memberregister;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lv.imanara.core.base.util.SharedPreferencesUtil;
import com.mv.tokai.R;
import com.mv.tokai.memberregister.api.ApiTask;
import com.mv.tokai.memberregister.api.CardAuthTokenEntity;
import com.mv.tokai.memberregister.api.GetPointEntity;
import com.mv.tokai.stubserver.StubServer;
import com.mv.tokai.util.TokenUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** カードAPIの呼び出し (ApiTask): ポイント照会, 期限切れトークンの更新, 更新の拒否. */
@RunWith(RobolectricTestRunner.class)
public class CardApiTaskTest {

    private Activity activity;
    /**
     * The base API URL comes from resources, and the endpoint paths are appended to it.
     */
    private String url;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        url = activity.getString(R.string.aeon_kyushu_api_url);
        // WAON POINTカードを登録してトークンを保存
        MemberParam param = new MemberParam(activity);
        param.putLoginId("6900123456780001");
        param.putPassword("123456");
        // A one-element array lets the handler lambda hand the body back to the test.
        String[] body = new String[1];
        // The handler takes msg.obj as the raw response body and returns true to mark the message
        // handled.
        new ApiTask(activity).getResponsePost(url + ApiTask.TOKEN_URL, param, new Handler(msg -> { body[0] = (String) msg.obj; return true; }));
        // The body is set only when the response arrives, so the wait must come before parsing.
        await(() -> body[0] != null);
        TokenUtil.setToken(CardAuthTokenEntity.parseCardAuthTokenEntity(body[0]));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 s in all; each round idles the looper so that
        // posted handler messages run.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserting once more turns a timeout into a clear failure instead of a null showing up
        // later.
        assertTrue("timed out", done.getAsBoolean());
    }

    private GetPointEntity[] pointInfo() {
        PointParam param = new PointParam();
        // The stored int user id is sent as a string under the key user_id.
        param.putUserId("user_id", String.valueOf(SharedPreferencesUtil.getInt("user_id")));
        GetPointEntity[] point = new GetPointEntity[1];
        new ApiTask(activity).getResponseAuthPost(url + ApiTask.POINT_URL, param,
                new Handler(msg -> { point[0] = GetPointEntity.parseGetPointEntity((String) msg.obj); return true; }));
        // Returns at once; the entry stays null until the handler runs, so callers must await it.
        return point;
    }

    @Test
    public void pointInfoWithTokenAndAfterRefresh() throws Exception {
        GetPointEntity[] point = pointInfo();
        await(() -> point[0] != null);
        assertNull(point[0].getMessage());
        assertEquals(1500, point[0].getRiyoukanouPoint());

        // 期限切れなら先にトークンを更新してから照会する
        String oldToken = SharedPreferencesUtil.getString("access_token");
        // An expiry of 0 makes the stored token count as expired, so the next call must refresh it
        // first.
        SharedPreferencesUtil.setLong("expires_mills", 0L);
        GetPointEntity[] again = pointInfo();
        await(() -> again[0] != null);
        assertEquals(1500, again[0].getRiyoukanouPoint());
        // The refresh replaced the stored access token.
        assertNotEquals(oldToken, SharedPreferencesUtil.getString("access_token"));
        assertFalse(TokenUtil.isExpireIn());
    }

    /** 更新が拒否されたらカード再登録へ (呼び出し元の画面は閉じる). */
    @Test
    public void refusedRefreshLeadsToRegistration() throws Exception {
        // An unknown refresh token together with expiry 0 forces a refresh that the server
        // refuses.
        SharedPreferencesUtil.setString("refresh_token", "unknown");
        SharedPreferencesUtil.setLong("expires_mills", 0L);
        GetPointEntity[] point = pointInfo();
        // The wait is on finishing rather than on a result, because no point response reaches the
        // handler.
        await(activity::isFinishing);
        assertNull(point[0]);
        assertTrue(TokenUtil.needMemberRegister());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MemberRegisterActivity.class.getName(), next.getComponent().getClassName());
    }

    /** 期限内でも無効なトークンならサーバーのメッセージが返る. */
    @Test
    public void invalidAccessTokenGetsMessage() throws Exception {
        // The expiry is left untouched, so no refresh happens; the server's error comes back
        // through the same parser.
        SharedPreferencesUtil.setString("access_token", "unknown");
        GetPointEntity[] point = pointInfo();
        await(() -> point[0] != null);
        assertEquals("認証に失敗しました", point[0].getMessage());
    }
}
