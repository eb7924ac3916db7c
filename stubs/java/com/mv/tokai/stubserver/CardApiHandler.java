/*
 * Stand-in for the card/point API behind R.string.aeon_kyushu_api_url (served under /card):
 *   POST /card/token      grant_type=password: login_id / password are AES/ECB/PKCS5 (key = encrypt_key +
 *                         the shared fixed key, Base64), checked against the cards in cards.json (AEON cards
 *                         also by birthday); grant_type=refresh_token: a refresh token this server issued.
 *   POST /card/pointinfo  Authorization: Bearer <access token>, form user_id: the points of that user.
 * Answers are JSON with ResultCode / Message as the app's entities parse them; tokens live in memory.
 */
package com.mv.tokai.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CardApiHandler implements HttpHandler {

    static final int RESULT_OK = 0;
    static final int RESULT_BAD_CARD = 1;
    static final int RESULT_BAD_REQUEST = 2;
    static final int RESULT_BAD_TOKEN = 3;
    static final int RESULT_BAD_CLIENT = 9;

    private static final class Token {
        final int userId;
        final long expiresAt;

        Token(int userId, long expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    private final JsonObject mData = JsonParser.parseString(StubServer.readData("cards.json")).getAsJsonObject();
    private final Map<String, Token> mAccessTokens = new ConcurrentHashMap<>();
    private final Map<String, Integer> mRefreshTokens = new ConcurrentHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = StubServer.params(exchange);
        JsonObject answer;
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer = error(RESULT_BAD_REQUEST, "POSTで送信してください");
        } else if (path.endsWith("/token")) {
            answer = token(params);
        } else if (path.endsWith("/pointinfo")) {
            answer = pointInfo(exchange.getRequestHeaders().getFirst("Authorization"), params);
        } else {
            StubServer.send(exchange, 404, "application/json; charset=utf-8", error(RESULT_BAD_REQUEST, "not found").toString());
            return;
        }
        int status = answer.get("ResultCode").getAsInt() == RESULT_OK ? 200
                : answer.get("ResultCode").getAsInt() == RESULT_BAD_TOKEN ? 401 : 400;
        StubServer.send(exchange, status, "application/json; charset=utf-8", answer.toString());
    }

    private JsonObject token(Map<String, String> p) {
        if (!mData.get("client_id").getAsString().equals(p.get("client_id"))
                || !mData.get("client_secret").getAsString().equals(p.get("client_secret"))) {
            return error(RESULT_BAD_CLIENT, "クライアント認証に失敗しました");
        }
        if ("refresh_token".equals(p.get("grant_type"))) {
            Integer userId = p.get("refresh_token") == null ? null : mRefreshTokens.remove(p.get("refresh_token"));
            if (userId == null) {
                return error(RESULT_BAD_TOKEN, "認証の有効期限が切れました。カードを再登録してください");
            }
            return issue(userId);
        }
        if (!"password".equals(p.get("grant_type"))) {
            return error(RESULT_BAD_REQUEST, "grant_typeが正しくありません");
        }
        String encryptKey = p.get("encrypt_key");
        String loginId = decrypt(encryptKey, p.get("login_id"));
        String password = decrypt(encryptKey, p.get("password"));
        if (loginId == null || password == null) {
            return error(RESULT_BAD_REQUEST, "カード情報を復号できませんでした");
        }
        for (JsonElement e : mData.getAsJsonArray("cards")) {
            JsonObject card = e.getAsJsonObject();
            if (!loginId.equals(card.get("login_id").getAsString())) {
                continue;
            }
            boolean ok = password.equals(card.get("password").getAsString());
            if (card.has("birthday")) {
                ok &= card.get("birthday").getAsString().equals(p.get("birthday_year") + p.get("birthday_month") + p.get("birthday_day"));
            }
            if (ok) {
                return issue(card.get("user_id").getAsInt());
            }
            break;
        }
        return error(RESULT_BAD_CARD, "入力されたカード情報が正しくありません");
    }

    private JsonObject pointInfo(String authorization, Map<String, String> p) {
        Token token = authorization != null && authorization.startsWith("Bearer ")
                ? mAccessTokens.get(authorization.substring("Bearer ".length())) : null;
        if (token == null || token.expiresAt <= System.currentTimeMillis()) {
            return error(RESULT_BAD_TOKEN, "認証に失敗しました");
        }
        if (!String.valueOf(token.userId).equals(p.get("user_id"))) {
            return error(RESULT_BAD_REQUEST, "会員IDが正しくありません");
        }
        for (JsonElement e : mData.getAsJsonArray("cards")) {
            JsonObject card = e.getAsJsonObject();
            if (card.get("user_id").getAsInt() == token.userId) {
                JsonObject answer = result(RESULT_OK);
                answer.addProperty("Riyoukanou_Point", card.get("points").getAsInt());
                return answer;
            }
        }
        return error(RESULT_BAD_CARD, "カードが見つかりません");
    }

    private JsonObject issue(int userId) {
        int expiresIn = mData.get("expires_in").getAsInt();
        String access = newToken();
        String refresh = newToken();
        mAccessTokens.put(access, new Token(userId, System.currentTimeMillis() + expiresIn * 1000L));
        mRefreshTokens.put(refresh, userId);
        JsonObject answer = result(RESULT_OK);
        answer.addProperty("access_token", access);
        answer.addProperty("refresh_token", refresh);
        answer.addProperty("expires_in", expiresIn);
        answer.addProperty("user_id", userId);
        return answer;
    }

    /** Undoes the app's AES (key = encrypt_key + fixed key, Base64 with line breaks); null when it can't. */
    private String decrypt(String encryptKey, String value) {
        if (encryptKey == null || value == null) {
            return null;
        }
        try {
            byte[] key = (encryptKey + mData.get("fixed_key").getAsString()).getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        mRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JsonObject result(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("ResultCode", code);
        return o;
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = result(code);
        o.addProperty("Message", message);
        return o;
    }
}
