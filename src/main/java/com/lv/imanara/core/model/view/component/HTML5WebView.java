/*
 * Builds a WebView with JavaScript, DOM storage, file access, geolocation and zoom turned on, and
 * wraps it in an inflated frame so HTML5 video can go fullscreen. init places the WebView inside
 * the layout's main_content frame, and callers take the wrapper from getLayout. When the page asks
 * for fullscreen, the inner chrome client hides the WebView, the activity's toolbar and its bottom
 * navigation, then moves the page's view into the activity's webview_parent; hiding reverses each
 * step. The context passed in is used as an Activity throughout, and a non-null mCustomView marks
 * fullscreen as active.
 */
package com.lv.imanara.core.model.view.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lv.imanara.core.base.util.LogUtil;
import com.mv.tokai.R;

/**
 * HTML5のフルスクリーンを実装したWebViewクラス
 * JavaScriptを有効にします。
 */
public class HTML5WebView extends WebView {

    /**
     * Set when the page's fullscreen view is shown and cleared when it is hidden; inCustomView and
     * both chrome client callbacks read it.
     */
    private View mCustomView;
    private ExtendsWebChromeClient mWebChromeClient;
    private FrameLayout customViewLayout;
    /**
     * Kept from onShowCustomView so that onHideCustomView can report the end of fullscreen back to
     * the WebView.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Outer frame returned by getLayout; it holds the inflated layout, which in turn holds this
     * WebView.
     */
    private FrameLayout webViewLayout;
    private Context targetActivityContext;

    public HTML5WebView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {

        targetActivityContext = context;
        // Inflated without a parent and attached to webViewLayout below; its
        // fullscreen_custom_content frame receives the page's view first during onShowCustomView.
        FrameLayout browserBaseFrameLayout = (FrameLayout) LayoutInflater.from(targetActivityContext).inflate(R.layout.custom_screen, null);
        customViewLayout = (FrameLayout) browserBaseFrameLayout.findViewById(R.id.fullscreen_custom_content);

        webViewLayout = new FrameLayout(context);
        webViewLayout.addView(browserBaseFrameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mWebChromeClient = new ExtendsWebChromeClient();
        setWebChromeClient(mWebChromeClient);

        init();

        FrameLayout mainContentFrameLayout = (FrameLayout) browserBaseFrameLayout.findViewById(R.id.main_content);
        // After this the WebView already has a parent, so callers add getLayout() to their own
        // hierarchy; adding the WebView itself elsewhere would throw, because a view can have only
        // one parent.
        mainContentFrameLayout.addView(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings websetting = getSettings();

        // (1) ズーム機能を設定する
        websetting.setBuiltInZoomControls(true);

        // (2a) JavaScriptを使用
        websetting.setJavaScriptEnabled(true);

        /*
        JavaScriptオブジェクトでlocalStrageを使用する場合はtrueにする
       （JavaScriptEnableがfalseの場合は当然無効）
         */
        websetting.setDomStorageEnabled(true);
        // (2b) ファイル アクセスを設定する
        websetting.setAllowFileAccess(true);
        websetting.setGeolocationEnabled(true);

        websetting.setSavePassword(true);

        websetting.setPluginState(WebSettings.PluginState.ON);
        websetting.setLoadWithOverviewMode(true);
        websetting.setUseWideViewPort(true);
        // (3) アプリのキャッシュを使用しない
        websetting.setAppCacheEnabled(false);

        // デバック設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging is turned on only when the resource string is exactly "true". The
            // call is static, so it applies to every WebView in the process. The version check
            // keeps it off devices older than KitKat, where the method does not exist.
            if ("true".equals(getContext().getApplicationContext().getString(R.string.webview_set_web_contents_debugging_enabled))) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    public boolean inCustomView() {
        // True from the moment a fullscreen view is stored until onHideCustomView clears it.
        return (mCustomView != null);
    }

    public void hideCustomView() {
        // Runs the same path as the page leaving fullscreen.
        mWebChromeClient.onHideCustomView();
    }

    public FrameLayout getLayout() {
        return webViewLayout;
    }

    public void setUserAgentPostfix(String postfix) {
        String originalUserAgent = getSettings().getUserAgentString();
        // Each call appends again, so calling twice with "App/1" leaves the default string
        // followed by " App/1 App/1".
        getSettings().setUserAgentString(originalUserAgent + " " + postfix);
        LogUtil.d("setUserAgentPostfix User-Agent: " + getSettings().getUserAgentString());
    }

    /**
     * WebChromeClientを継承したChromeクライアントクラス
     */
    private class ExtendsWebChromeClient extends WebChromeClient {
        private Bitmap mDefaultVideoPoster;
        private View mVideoProgressView;

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            //自分自身のwebViewを消す
            HTML5WebView.this.setVisibility(View.GONE);

            // Throws ClassCastException unless the context given to the constructor is an
            // Activity.
            Activity targetActivity = (Activity) targetActivityContext;

            // タブバーとナビゲーションバーを隠す
            hideTabAndNaviBar(targetActivity);

            // A second request while one is active is answered at once by reporting it hidden, and
            // the new view is not shown.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customViewLayout.addView(view);
            // フルスクリーンの非表示にできるようにviewとcallbackを保持しておく
            mCustomView = view;
            customViewCallback = callback;

            RelativeLayout rl = (RelativeLayout) targetActivity.findViewById(R.id.webview_parent);
            // The view was just parented to customViewLayout; it is detached from whatever parent
            // it has and re-added to webview_parent, where it actually shows, because addView
            // throws for a view that already has a parent.
            ViewGroup parent = (ViewGroup) mCustomView.getParent();
            if (parent != null) {
                parent.removeView(mCustomView);
            }
            rl.addView(mCustomView);
            customViewLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideCustomView() {
            // Without a stored view nothing happens, so a repeated call does nothing.
            if (mCustomView != null) {
                mCustomView.setVisibility(View.GONE);
                // onShowCustomView moved the view into webview_parent, so it is removed from there.
                ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);

                mCustomView = null;
                customViewLayout.setVisibility(View.GONE);
                customViewCallback.onCustomViewHidden();
                //自分自身のwebViewを表示
                HTML5WebView.this.setVisibility(View.VISIBLE);
                showTabAndNaviBar((Activity) targetActivityContext);
            }
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            if (mDefaultVideoPoster == null) {
                // Decoded on the first request and reused for every later video.
                mDefaultVideoPoster = BitmapFactory.decodeResource(getResources(), R.drawable.default_video_poster);
            }
            return mDefaultVideoPoster;
        }

        @Override
        public View getVideoLoadingProgressView() {
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(targetActivityContext);
                // Inflated once with no parent and handed back on each later request.
                mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            ((Activity) targetActivityContext).setTitle(title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            ((Activity) targetActivityContext).getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // location permission (ユーザーに確認してから許可する)
            new AlertDialog.Builder(targetActivityContext)
                    .setMessage(origin + " が現在地の利用を求めています。許可しますか？")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The third argument false means the answer is not remembered, so the
                            // origin is asked again on its next request.
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog by the back key or an outside touch counts as
                            // a refusal, so the callback is answered on that path too.
                            callback.invoke(origin, false, false);
                        }
                    })
                    .show();
        }

        private void hideTabAndNaviBar(Activity targetActivity) {
            changeTabAndNaviBarVisibleStatus(targetActivity, false);
        }

        private void showTabAndNaviBar(Activity targetActivity) {
            changeTabAndNaviBarVisibleStatus(targetActivity, true);
        }

        private void changeTabAndNaviBarVisibleStatus(Activity targetActivity, boolean showflag) {
            View upToolTabGroup = targetActivity.findViewById(R.id.tool_bar);
            View bottomTabGroup = targetActivity.findViewById(R.id.ah_bottom_navigation);

            final int visibleStatus = showflag ? View.VISIBLE : View.GONE;

            // Either bar may be absent from the activity's layout, and missing ones are skipped;
            // GONE rather than INVISIBLE frees their space for the fullscreen view.
            if (upToolTabGroup != null) {
                upToolTabGroup.setVisibility(visibleStatus);
            }
            if (bottomTabGroup != null) {
                bottomTabGroup.setVisibility(visibleStatus);
            }
        }
    }
}
