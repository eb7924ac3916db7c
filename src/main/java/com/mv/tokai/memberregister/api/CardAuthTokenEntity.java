/*
 * Turns the token endpoint's JSON into an object holding the access and refresh tokens, the expiry
 * value and the user id, plus the base result code and message. The setters are private, so only
 * parseCardAuthTokenEntity fills the fields. ApiTask reuses the public key constants as preference
 * keys and as the refresh request field name.
 */
package com.mv.tokai.memberregister.api;

import com.lv.imanara.core.base.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CardAuthTokenEntity extends BaseEntity {
    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh_token";
    private static final String EXPIRES_IN = "expires_in";
    public static final String USER_ID = "user_id";
    public static final String EXPIRES_MILLS = "expires_mills";

    private String accessToken;
    private String refreshToken;

    /**
     * Holds the raw expires_in integer; this class attaches no unit to it.
     */
    private int expiresIn;
    private int userId;

    private void setAccessToken(String eAccessToken) {
        this.accessToken = eAccessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    private void setRefreshToken(String eRefreshToken) {
        this.refreshToken = eRefreshToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    private void setExpiresIn(int eExpiresIn) {
        this.expiresIn = eExpiresIn;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    private void setUserId(int eUserId) {
        this.userId = eUserId;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * Parses JSON into an entity.
     *
     * @param json json
     * @return CardAuthTokenEntity instance
     */
    public static CardAuthTokenEntity parseCardAuthTokenEntity(String json) {
        // A null json gives null; otherwise an entity is built even when no known key is present.
        CardAuthTokenEntity entity = null;
        if (json != null) {
            entity = new CardAuthTokenEntity();
            try {
                JSONObject jsonObject = new JSONObject(json);
                // isNull is true for a missing key and for a JSON null, so such fields keep their
                // defaults; for example {"ResultCode":0} gives code 0 and null tokens.
                if (!jsonObject.isNull(BaseEntity.RESULT_CODE)) {
                    // getInt also accepts a numeric string such as "5"; a non-numeric value
                    // throws, and the whole entity then becomes null.
                    entity.setResultCode(jsonObject.getInt(BaseEntity.RESULT_CODE));
                }
                if (!jsonObject.isNull(BaseEntity.MESSAGE)) {
                    entity.setMessage(jsonObject.getString(BaseEntity.MESSAGE));
                }
                if (!jsonObject.isNull(CardAuthTokenEntity.ACCESS_TOKEN)) {
                    entity.setAccessToken(jsonObject.getString(CardAuthTokenEntity.ACCESS_TOKEN));
                }
                if (!jsonObject.isNull(CardAuthTokenEntity.REFRESH_TOKEN)) {
                    entity.setRefreshToken(jsonObject.getString(CardAuthTokenEntity.REFRESH_TOKEN));
                }
                if (!jsonObject.isNull(CardAuthTokenEntity.EXPIRES_IN)) {
                    entity.setExpiresIn(jsonObject.getInt(CardAuthTokenEntity.EXPIRES_IN));
                }
                if (!jsonObject.isNull(CardAuthTokenEntity.USER_ID)) {
                    entity.setUserId(jsonObject.getInt(CardAuthTokenEntity.USER_ID));
                }
            } catch (JSONException eE) {
                LogUtil.e("CardAuthToken", "json parser error:" + eE.getMessage());
                // Partial values are discarded, so the caller sees the same null as for a missing
                // body.
                entity = null;
            }
        }
        return entity;
    }

    @Override
    public String toString() {
        // Nests the BaseEntity text so that code and message print beside the token fields.
        return "CardAuthTokenEntity{\n" +
                super.toString() + "\n" +
                "  accessToken='" + accessToken + "', \n" +
                "  refreshToken='" + refreshToken + "', \n" +
                "  expiresIn='" + expiresIn + "', \n" +
                "  userId='" + userId + "'\n" +
                '}';
    }

}
