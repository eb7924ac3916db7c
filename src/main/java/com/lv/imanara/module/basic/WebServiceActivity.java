/*
 * Opens the URL from the starting intent in an HTML5WebView attached under the layout's
 * webview_parent, optionally adding install and app IDs, a CID or an imanara ID and choosing GET
 * or POST from the intent's flags. An inner WebViewClient hands tel:, mailto: and intent: links to
 * other apps, records load errors between onPageStarted and onPageFinished in mErrorReceived,
 * copies page titles to the toolbar unless the intent fixed one, and drives the progress bar
 * through mHandler and progressRun. The lifecycle methods resume, pause, save, restore and destroy
 * the WebView and sync cookies, while Back closes a custom view, then walks page history, then
 * finishes.
 */
package com.lv.imanara.module.basic;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dortalor.BuildConfig;
import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.logic.MAToast;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.DialogUtil;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.cipher.CreateMd5;
import com.lv.imanara.core.model.actor.User;
import com.lv.imanara.core.model.view.component.HTML5WebView;
import com.mv.tokai.R;

import java.net.URISyntaxException;

/**
 * 汎用ブラウザActivity
 */
public class WebServiceActivity extends MAActivity {

    /**
     * WebView
     */
    protected HTML5WebView mWebView;

    /**
     * Google Analytics screen name
     */
    private static final String SCREEN_NAME = "WebView";

    /**
     * インテント経由の画面タイトル用Intent・キー
     */
    public static final String EXTRA_KEY_TITLE = "TITLE";

    /**
     * インテント経由の画面遷移先Intent・キー
     */
    public static final String EXTRA_KEY_URL = "url";

    /**
     * Imanara_IDを付加するIntentのキー
     */
    public static final String EXTRA_KEY_APPEND_IMANARA_ID = "appendImanaraID";

    /**
     * CIDを付加するIntentのキー
     */
    public static final String EXTRA_KEY_APPEND_CID = "appendCID";

    /**
     * Scratch的なIDを付加するIntentのキー
     */
    public static final String EXTRA_KEY_APPEND_SCRATCH_IDS = "appendScratchIDs";

    /**
     * HTTP Method: Get
     */
    public static final String HTTP_METHOD_GET = "GET";

    /**
     * HTTP Method: Post
     */
    public static final String HTTP_METHOD_POST = "POST";

    /**
     * インテント経由のActionBar上の戻るキーアイコン表示・非表示Intent・キー
     */
    public static final String EXTRA_KEY_ENABLE_UP_BUTTON = "SHOW_BACK_BUTTON";

    /**
     * インテント経由の指定された画面遷移先番号
     */
    public static final String EXTRA_KEY_WINDOW_ID = "WINDOW_ID";
    /**
     * プログレスバー
     */
    protected LinearLayout progressBarLayout;

    /**
     * ハンドラ
     * 
     * 処理は、一定時間後にプログレスバーを消す処理
     */
    protected Handler mHandler = new Handler();

    /**
     * プログレスバー表示時間
     * 
     * 1/2秒後にプログレスバーを消す
     */
    protected static final int PROGRESS_DELAY_MILLISECOND = 500;

    /**
     * runnable
     * 
     * プログレスバー消す処理
     */
    protected Runnable progressRun = new Runnable() {
        @Override
        public void run() {
            if (progressBarLayout != null) {
                progressBarLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Set by onReceivedError and read in onPageFinished to hide the WebView and show a toast.
     * Cleared by onPageStarted, so each page load starts without an error.
     */
    private boolean mErrorReceived = false;

    /**
     * True only when the intent carried a non-empty title; the toolbar then keeps that title and
     * page titles are never copied to it.
     */
    private boolean mFixedTitle = false;

    @Override
    public void onCreateCalled(Bundle savedInstanceState) {
        setContentView(R.layout.web_service_activity);

        Intent intent = getIntent();
        String title = intent.getStringExtra(EXTRA_KEY_TITLE);
        intent.getBooleanExtra(EXTRA_KEY_ENABLE_UP_BUTTON, true);

        /** set custom actionbar in layout */
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(title);
        toolbar.setVisibility(View.VISIBLE);
        setToolbarTitleTextColor();

        // An empty or missing title leaves mFixedTitle false, so page titles fill the toolbar as
        // pages load.
        if (title != null && !"".equals(title)) {
            mFixedTitle = true;
        }

        progressBarLayout = (LinearLayout) findViewById(R.id.progress_layout);

        String windowId = intent.getStringExtra(EXTRA_KEY_WINDOW_ID);

        // A window ID is applied only when the intent supplies one.
        if (windowId != null) {
            setWindowId(windowId);
        }

        addTabBar();

        mErrorReceived = false;

        // CookieSyncManager.getInstance() throws unless createInstance has run, so creation comes
        // first; cookies are accepted and expired ones dropped before the WebView is created.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeExpiredCookie();

        mWebView = new HTML5WebView(this);
        mWebView.setWebViewClient(new InternalBrowserWebViewClient());
        // Appends the app identify name and the build's version name, joined by "/", to the user
        // agent.
        mWebView.setUserAgentPostfix(getString(R.string.app_identify_name) + "/" + BuildConfig.VERSION_NAME);
        // Downloads are handed to any app that views the URL with its MIME type; if none exists
        // the failure is only logged and nothing is downloaded.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogUtil.e("no activity for " + intent + " : " + e);
                }
            }
        });

        // addView throws if the view already has a parent, so any parent is removed first.
        ViewGroup wrongParent = (ViewGroup) mWebView.getParent();

        if (wrongParent != null) {
            wrongParent.removeView(mWebView);
        }

        ViewGroup correctParent = ((ViewGroup) findViewById(R.id.webview_parent));

        // Without a webview_parent in the layout the WebView is never attached and stays off
        // screen.
        if (correctParent != null) {
            correctParent.addView(mWebView);
        }

        // When the orientation resource is the string "true", the intent's URL is always loaded
        // again and saved state is ignored; otherwise a recreated activity restores its history
        // from the bundle written in onSaveInstanceState, and a fresh one loads the intent's URL.
        if ("true".equals(getString(R.string.screen_orientation_unspecified))) {
            callInitialRequest(intent);
        } else if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        } else {
            callInitialRequest(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        GoogleAnalyticsUtil.sendScreen(getApplicationContext(), SCREEN_NAME);
    }

    /**
     * Missing flags default to false; a missing URL means nothing is loaded.
     */
    private void callInitialRequest(Intent intent) {
        execInitialRequest(mWebView,
                intent.getStringExtra(EXTRA_KEY_URL),
                intent.getBooleanExtra(EXTRA_KEY_APPEND_CID, false),
                intent.getBooleanExtra(EXTRA_KEY_APPEND_IMANARA_ID, false),
                intent.getBooleanExtra(EXTRA_KEY_APPEND_SCRATCH_IDS, false));
    }

    /**
     * Chooses parameters and method in a fixed priority: install and app IDs with GET win over all
     * other flags; CID with imanara ID, or CID alone, use POST; imanara ID alone uses GET; no
     * flags means GET with nothing appended, so the URL loads unchanged.
     */
    private void execInitialRequest(WebView webView, String url, boolean isAppend, boolean isAppendImanara, boolean isAppendScratchIds) {

        if (url != null) {
            StringBuilder appendParameter = new StringBuilder();
            String method = HTTP_METHOD_GET;

            if (isAppendScratchIds) {
                method = HTTP_METHOD_GET;
                appendParameter.append("a_install_id=");
                appendParameter.append(PreferencesManager.getInstallId());
                appendParameter.append("&n_shop_account_app_id=");
                appendParameter.append(getString(R.string.shop_account_app_id));
            } else if (isAppendImanara && isAppend) {
                // CIDもimanaraIDも連携が必要な場合はPOST
                method = HTTP_METHOD_POST;
                appendParameter.append(getCIDKeyValue());
                // With both, the body reads cidParam=value&imanaraParam=value, each name taken
                // from a string resource.
                appendParameter.append("&");
                appendParameter.append(getImanaraIDKeyValue());
            } else if (isAppend) {
                // CIDのみ連携の場合はPOST
                method = HTTP_METHOD_POST;
                appendParameter.append(getCIDKeyValue());
            } else if (isAppendImanara) {
                // ImanaraIDのみ連携の場合はGET
                method = HTTP_METHOD_GET;
                appendParameter.append(getImanaraIDKeyValue());
            }

            String appendStr = appendParameter.toString();

            // For GET the parameters are concatenated to the URL as they are, with no "?" or "&"
            // added, so a URL receiving them must already end where a parameter can begin, such as
            // with "?".
            if (method.equals(HTTP_METHOD_GET)) {
                LogUtil.d("GET URL: " + url + appendStr);
                webView.loadUrl(url + appendStr);
            }
            if (method.equals(HTTP_METHOD_POST)) {
                LogUtil.d("POST URL: " + url);
                LogUtil.d("POST Parameters: " + appendStr);
                // For POST the URL is unchanged and the parameter string, encoded with the
                // platform default charset by getBytes(), is the request body.
                webView.postUrl(url, appendStr.getBytes());
            }
        }
    }
    /**
     * プログレスバーを非表示にする
     */
    private void finishProgress() {
        // Hides the bar half a second after the load ends instead of at once; a new load starting
        // in that time cancels the hide.
        mHandler.postDelayed(progressRun, PROGRESS_DELAY_MILLISECOND);
    }

    /**
     * プログレスバーを表示する
     */
    private void startProgress() {
        LogUtil.e("プログレス_START");
        progressBarLayout.setVisibility(View.VISIBLE);
        // Removing a pending hide keeps a hide queued by the previous page's finish from hiding
        // the bar during this load.
        mHandler.removeCallbacks(progressRun);
    }

    private String getImanaraIDKeyValue() {
        StringBuilder keyValue = new StringBuilder();

        keyValue.append(getString(R.string.imanara_id_request_parameter_name));
        keyValue.append("=");


        String valueOfImanaraID = User.getInstance().getImanaraId();

        int[] imanaraIDCryptKeyArray = getResources().getIntArray(R.array.imanara_id_crypt_key_array);

        // A non-empty key array from resources makes the ID go out through
        // CreateMd5.createImanaraIdCipher; an empty array sends the raw ID.
        if (imanaraIDCryptKeyArray.length > 0) {
            keyValue.append(CreateMd5.createImanaraIdCipher(valueOfImanaraID, imanaraIDCryptKeyArray));
        } else {
            keyValue.append(valueOfImanaraID);
        }

        return keyValue.toString();
    }

    private String getCIDKeyValue() {
        StringBuilder keyValue = new StringBuilder();

        keyValue.append(getString(R.string.cid_request_parameter_name));
        keyValue.append("=");

        String valueOfCID = User.getInstance().getCID();

        // A null CID yields just "name=" with an empty value, so the parameter is still sent.
        if (valueOfCID != null) {
            keyValue.append(valueOfCID);
        } else {
            keyValue.append("");
        }

        return keyValue.toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
            // resumeTimers undoes pauseTimers from onPause; both act on every WebView in the
            // process, not only this one.
            mWebView.resumeTimers();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        LogUtil.d("WebServiceActivity onPause called");
        if (mWebView != null) {
            mWebView.stopLoading();
            // clearCache(true) also deletes the disk cache, so each pause drops cached pages and
            // resources.
            mWebView.clearCache(true);
            mWebView.destroyDrawingCache();
            mWebView.pauseTimers();
        }

        if (mWebView != null) {
            // Leaves any full-screen custom view before the WebView itself is paused.
            mWebView.hideCustomView();
            mWebView.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mWebView != null) {
            mWebView.stopLoading();
        }

        // createInstance is repeated so getInstance() cannot throw, then sync() writes the cookies
        // to persistent storage as the activity stops.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance();
        CookieSyncManager.getInstance().sync();
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // Releases the WebView before the base class tears down the activity.
            mWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed: it closes a custom view first, then steps back through page
        // history, and finishes only when neither applies; other keys go to the base class.
        boolean result = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if (mWebView != null && mWebView.inCustomView()) {
                    mWebView.hideCustomView();
                } else if (mWebView != null && mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
                break;
            }

            default: {
                result = super.onKeyDown(keyCode, event);
            }
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mWebView != null) {
            // Saves the WebView's history into the bundle that onCreateCalled hands to
            // restoreState when the orientation resource is not "true".
            mWebView.saveState(outState);
        }
    }

    /**
     * URL先のページ公開に認証(Basic認証)が必要な場合に、
     * 入力ダイアログを表示します。
     */
    private void showBasicAuthenticationDialog(WebView webView, final HttpAuthHandler handler,
            String host, String realm) {

        String userName = null;
        String userPass = null;
        // Stored credentials are used only when the handler allows it and the WebView returns
        // exactly a user name and a password; if either is null the dialog asks the user instead.
        if (handler.useHttpAuthUsernamePassword() && webView != null) {
            String[] usernamePassword = webView.getHttpAuthUsernamePassword(host, realm);
            if (usernamePassword != null && usernamePassword.length == 2) {
                userName = usernamePassword[0];
                userPass = usernamePassword[1];
            }
        }

        if (userName != null && userPass != null) {
            handler.proceed(userName, userPass);
        } else {
            DialogUtil.showHttpAuthDialog(this, webView, handler, host, realm, null, null, null);
        }
    }

    private class InternalBrowserWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.d("shouldOverrideUrlLoading: URL: " + url);
            // Returning true keeps the WebView from loading the URL itself; only the final branch
            // returns false.
            boolean result = true;
            // file: links are swallowed, neither loaded here nor passed on.
            if (url.startsWith("file:")) {
                // do nothing.
            } else if (url.startsWith("tel:") || url.startsWith("mailto:")) {
                Intent action = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(action);
                } catch (ActivityNotFoundException e) {
                    LogUtil.e("no activity for " + action + " : " + e);
                }
            } else if (url.startsWith("intent:")) {
                Intent intent;
                try {
                    // An unparseable intent: URI is dropped without loading anything.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                    return result;
                }
                // Adding BROWSABLE and clearing the component and, from API 15, the selector
                // limits the launch to activities that accept browsable intents rather than a
                // fixed target.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    intent.setSelector(null);
                }

                // 対応アプリが無い場合はマーケットを開く
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app handles it, so the store page for the intent's package is opened
                    // instead, when the intent names a package and a store app is installed.
                    if (intent.getPackage() != null) {
                        Uri uri = Uri.parse("market://details?id=" +
                                intent.getPackage());

                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(marketIntent);
                        } catch (ActivityNotFoundException storeMissing) {
                            LogUtil.e("no activity for " + marketIntent + " : " + storeMissing);
                        }
                    }
                } finally {
                    // Runs whether or not an app was started: loading stops and the WebView steps
                    // back one history entry when it can.
                    mWebView.stopLoading();
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    }
                }
            } else {
                result = false;
            }
            return result;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            LogUtil.d("onReceivedError errorCode:" + errorCode + " description:" + description
                    + " failingUrl:" + failingUrl);

            // Webviewが4.4のときdesctiption に ERR_CACHE_MISS が含まれるときは通信エラーが発生したと判断しない。
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && description != null
                    && description.contains("ERR_CACHE_MISS")) {

            } else {
                mErrorReceived = true;
            }
        }

        /**
         * ページのロードを開始した際に呼ばれる
         * */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LogUtil.d("onPageStarted url:" + url);
            // 新しいページの読み込みでは前のページのエラーを持ち越さない
            mErrorReceived = false;

            mWebView.setVisibility(View.VISIBLE);
            startProgress();

            // The title is set both here and in onPageFinished, the later call using the title of
            // the finished page.
            if (!mFixedTitle) {
                Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
                toolbar.setTitle(view.getTitle());
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtil.d("onPageFinished url:" + url);

            // A failed load hides the WebView and shows a toast; onPageStarted makes it visible
            // again on the next load.
            if (mErrorReceived) {
                mWebView.setVisibility(View.GONE);

                MAToast.makeText(view.getContext(), "通信できませんでした", Toast.LENGTH_LONG).show();
            }

            if (!mFixedTitle) {
                Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
                toolbar.setTitle(view.getTitle());
            }
            finishProgress();
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                String realm) {
            showBasicAuthenticationDialog(view, handler, host, realm);
        }
    }
}
