/*
 * Sends form-encoded POST requests with OkHttp and reports each result to an Android Handler. On a
 * network failure the message's obj is null; otherwise obj holds the response body text.
 * Authenticated calls add a bearer header built from the stored access token. When TokenUtil
 * reports expiry, the stored refresh token is first posted to the token endpoint, the new tokens
 * are saved, and then the original call is repeated. If the token response carries a message or a
 * nonzero result code, the code sets a flag, opens the member registration screen in a new,
 * cleared task and finishes the current activity.
 */
package com.mv.tokai.memberregister.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lv.imanara.core.base.util.SharedPreferencesUtil;
import com.mv.tokai.R;
import com.mv.tokai.memberregister.MemberRegisterActivity;
import com.mv.tokai.memberregister.Param;
import com.mv.tokai.memberregister.RefreshTokenParam;
import com.mv.tokai.util.TokenUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

public class ApiTask {
    public static final String POINT_URL = "/pointinfo";
    public static final String TOKEN_URL = "/token";

    private static final String BEARER_HEADER = "Bearer ";
    private static final String AUTHORIZATION = "Authorization";
    /**
     * POST is the only member, so the switch below needs no break or default.
     */
    enum HttpMethod {
        POST,
    }
    private OkHttpClient okHttpClient;
    private Context mContext;

    public ApiTask(Context context) {
        okHttpClient = new OkHttpClient();
        mContext = context;
    }

    /**
     * handler may be null; the request is still sent but its result is dropped.
     */
    public void getResponsePost(@NonNull String url, Param param, final Handler handler) {
        getResponse(url, param, handler, HttpMethod.POST, false);
    }

    public void getResponseAuthPost(@NonNull String url, Param param, Handler handler) {
        getResponse(url, param, handler, HttpMethod.POST, true);
    }

    private void getResponse(@NonNull String url, Param param, final Handler handler, HttpMethod httpMethod, boolean isToken) {

        // The expiry check runs before the request is built, so the retry reads the freshly saved
        // access token when it adds the header.
        if (isToken && TokenUtil.isExpireIn()) {
            String refreshToken = SharedPreferencesUtil.getString(CardAuthTokenEntity.REFRESH_TOKEN);
            updateToken(refreshToken, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // updateToken sends the parsed entity once tokens are saved, and null when the
                    // refresh call failed or its body was not JSON; the retry runs this expiry
                    // check again.
                    if (msg.obj != null) {
                        getResponse(url, param, handler, httpMethod, true);
                    }else {
                        // token refresh failed: notify the caller with an empty message
                        if (handler != null){
                            Message message = new Message();
                            handler.sendMessage(message);
                        }
                    }
                    return true;
                }
            }));
            return;
        }

        // Each createParam entry becomes one form field; a null param gives an empty form body.
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        if (param != null) {
            for (Map.Entry<String, String> entry : param.createParam().entrySet()) {
                formEncodingBuilder.add(entry.getKey(), entry.getValue());
            }
        }
        RequestBody requestBody = formEncodingBuilder.build();
        Request.Builder builder = new Request.Builder().url(url);


        switch (httpMethod) {
            case POST:
                builder.post(requestBody);
        }

        if (isToken) {
            builder.addHeader(AUTHORIZATION, BEARER_HEADER + SharedPreferencesUtil.getString(CardAuthTokenEntity.ACCESS_TOKEN));
        }
        Request request = builder.build();
        // enqueue returns at once; the callbacks run on an OkHttp thread, and the Handler carries
        // the message to its own looper thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (handler != null) {
                    Message message = new Message();
                    handler.sendMessage(message);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (handler != null) {
                    // The body is read for every HTTP status, so error responses also reach the
                    // caller as text, not as a null obj.
                    String result = response.body().string();
                    Message message = new Message();
                    message.obj = result;
                    handler.sendMessage(message);
                }
            }
        });


    }

    /**
     * Requests new tokens using the stored refresh token and notifies handler only on success or
     * on a failed request, never on a rejected refresh.
     */
    private void updateToken(String refresh_token, final Handler handler) {
        String url = mContext.getString(R.string.aeon_kyushu_api_url) + TOKEN_URL;
        RefreshTokenParam param = new RefreshTokenParam(mContext);
        param.putRefreshToken(CardAuthTokenEntity.REFRESH_TOKEN, refresh_token);
        getResponsePost(url, param, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // obj is null after a network failure, and the parser turns null into a null
                // entity.
                String json = (String) msg.obj;
                CardAuthTokenEntity entity = CardAuthTokenEntity.parseCardAuthTokenEntity(json);

                if (entity != null) {
                    // Success needs an empty message and a result code of 0; a response without
                    // ResultCode also counts, since the field defaults to 0.
                    if (TextUtils.isEmpty(entity.getMessage()) && entity.getResultCode() == 0){
                        TokenUtil.setToken(entity);
                    }else {
                        // Returning here skips handler, so the original authenticated call is
                        // abandoned.
                        transMemberRegister();
                        return true;
                    }
                }

                if (handler != null){
                    Message message = new Message();
                    message.obj = entity;
                    handler.sendMessage(message);
                }
                return true;
            }
        }));
    }
    /**
     * mContext must be an Activity here, because it is cast in order to start the screen and to
     * finish.
     */
    private void transMemberRegister(){
        SharedPreferencesUtil.setBoolean("refreshTokenError",true);
        Intent intent = new Intent(mContext,MemberRegisterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ((Activity)mContext).startActivityForResult(intent, MemberRegisterActivity.REQUEST_CODE);
        ((Activity)mContext).finish();
    }
}
