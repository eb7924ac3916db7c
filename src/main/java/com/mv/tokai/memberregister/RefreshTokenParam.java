/*
 * Builds the form fields for a token refresh request. The constructor fills one map with a fixed
 * grant type and a client id and secret read from string resources. The caller then adds the
 * refresh token with putRefreshToken. createParam hands out a copy of that map for the request
 * body.
 */
package com.mv.tokai.memberregister;

import android.content.Context;

import com.mv.tokai.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Api access params.
 *
 */
public class RefreshTokenParam extends MemberParam implements Param {

    /**
     * Maps field name to value; a second put with the same key replaces the earlier value.
     */
    private Map<String, String> refreshTokenParam;
    private static final String GRANT_TYPE = "refresh_token";
    public RefreshTokenParam(Context context) {
        super(context);
        refreshTokenParam = new HashMap<>();
        putGrantType();

        putClientId(context.getString(R.string.aeon_kyushu_client_id));
        putClientSecret(context.getString(R.string.aeon_kyushu_client_secret));
    }

    private void putGrantType() {
        refreshTokenParam.put(TAG_GRANT_TYPE, GRANT_TYPE);
    }

    private void putClientId(String clientId) {
        refreshTokenParam.put(TAG_CLIENT_ID, clientId);
    }

    private void putClientSecret(String clientSecret) {
        refreshTokenParam.put(TAG_CLIENT_SECRET, clientSecret);
    }

    /**
     * The caller picks the key (ApiTask passes CardAuthTokenEntity.REFRESH_TOKEN), so a repeated
     * call overwrites rather than adds a field.
     */
    public void putRefreshToken(String refreshTokenKey, String refreshToken) {
        refreshTokenParam.put(refreshTokenKey, refreshToken);
        
    }

    @Override
    public Map<String, String> createParam() {
        // Returns a new map so changes to the result leave this object's fields untouched.
        return new HashMap<String, String>(refreshTokenParam);
    }

}
