/*
 * Base activity that shows a page template from app storage in a WebView, after filling in {{key}}
 * keywords, and exchanges data with the page's script. onCreateCalled builds the view and bridge,
 * collects keywords through the subclass hook and loads the page. reload loads it again with the
 * current keywords on the next loop. Values sent with executeJavaScriptFunction wait in a queue
 * while the page is not ready. pageReady sends them once the load finishes or onJsReady is called.
 * Page calls to callRoute move to the UI thread and are dispatched by reflection to a Logic method
 * that takes a HashMap.
 */
package com.lv.imanara.core.base.logic;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.lv.imanara.core.base.device.LocalStorage;
import com.lv.imanara.core.base.manager.MemberAttributeManager;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.model.view.component.HTML5WebView;
import com.mv.tokai.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 共通リソース (ローカルストレージの html/、アセットの html.zip を展開したもの) のページを表示する画面.
 * <p>
 * ページは html/&lt;ページ名&gt;/index.html. ページ名は既定でクラス名から作る
 * (TopActivity → top, BenefitsDetailActivity → benefits_detail, ShopDetailHtmlActivity → shop_detail).
 * ページ中の {{キーワード}} は addKeyword で登録した値に置き換える (未登録は空文字).
 * <p>
 * ページのスクリプトは window.MANative.callRoute(ルート名, JSON文字列) で Logic のルートを呼び、
 * ネイティブからの値は MA.receive(オブジェクト) で受け取る (html/common/ma_bridge.js).
 */
public abstract class MACommonResourceHtmlActivity extends MAActivity {

    /** ローカルストレージ内の共通リソースのディレクトリ */
    public static final String COMMON_RESOURCE_DIR = "html";
    /** ページのスクリプトに見せるブリッジの名前 */
    public static final String JS_INTERFACE_NAME = "MANative";
    /** ネイティブからの値を受け取るページの関数 */
    private static final String JS_RECEIVE_FUNCTION = "MA.receive";
    /** 会員属性の JSON を入れるキーワード */
    public static final String KEY_MEMBER_ATTRIBUTE_JSON = "member_attribute_json";

    /**
     * Keys may use only ASCII letters, digits and underscore. Text such as {{my-key}} or {{ key }}
     * does not match and stays in the page as written.
     */
    private static final Pattern KEYWORD_PATTERN = Pattern.compile("\\{\\{([A-Za-z0-9_]+)\\}\\}");

    protected HTML5WebView mWebView;
    /**
     * Keeps insertion order; adding an existing key replaces its value.
     */
    private final Map<String, String> mKeywords = new LinkedHashMap<>();
    /** ページの読み込みが終わるか informJsReady が来るまでに送られた値 (読み込み後にまとめて送る) */
    private final List<String> mPendingScripts = new ArrayList<>();
    /**
     * Set false by loadPage and onPageStarted until a ready signal. While it is false, sendToPage
     * queues scripts instead of running them.
     */
    private boolean mPageReady = false;
    /**
     * Set by loadPage even when the template file is missing.
     */
    private String mPageUrl;

    /**
     * A single instance, so reload can remove a load it already posted before posting again.
     */
    private final Runnable mLoadRunnable = new Runnable() {
        @Override
        public void run() {
            loadPage();
        }
    };

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreateCalled(Bundle savedInstanceState) {
        setContentView(R.layout.activity_common_resource_html);
        setToolbarTitleTextColor();
        addTabBar();

        mWebView = new HTML5WebView(this);
        mWebView.setWebViewClient(new CommonResourceWebViewClient());
        // The bridge is added before any page loads, so the first page's script can already call
        // MANative.
        mWebView.addJavascriptInterface(new JsBridge(), JS_INTERFACE_NAME);
        ((ViewGroup) findViewById(R.id.webview_parent)).addView(mWebView.getLayout(),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Keywords must be added before this first load; ones added later only appear after
        // reload.
        onAddingKeywords();
        loadPage();
    }

    /**
     * ページを読み込む前に、ページに埋め込むキーワードを addKeyword で登録する (画面の生成時に1度).
     */
    protected abstract void onAddingKeywords();

    /** このページの html/ 内のディレクトリ名 */
    protected String getPageName() {
        // Example: ShopDetailHtmlActivity loses Activity, then Html, giving ShopDetail. Each
        // lowercase letter or digit followed by a capital gets an underscore, giving shop_detail.
        // Only a trailing Html is removed, so CouponHtmlListActivity becomes coupon_html_list.
        String name = getClass().getSimpleName().replaceFirst("Activity$", "").replaceFirst("Html$", "");
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    /** 表示しているページの URL */
    public String getPageUrl() {
        return mPageUrl;
    }

    public void addKeyword(String key, String value) {
        // Only stored here; the page shows the value after the next loadPage.
        mKeywords.put(key, value);
    }

    public void clearKeyWord() {
        // Keys cleared here become empty text on the next load.
        mKeywords.clear();
    }

    /**
     * 保存されている会員属性を JSON にしてキーワード member_attribute_json に登録する.
     */
    public void addMemberAttributeJsonString() {
        // The JSON is built at this moment, so attributes changed later need this call again
        // before reload.
        addKeyword(KEY_MEMBER_ATTRIBUTE_JSON, new Gson().toJson(MemberAttributeManager.createMemberAttributeToJsonData()));
    }

    /**
     * 今登録されているキーワードでページを読み込み直す. 続けて登録したキーワードも入るように、次のメインループで読み込む.
     */
    public void reload() {
        if (mWebView == null) {
            return;
        }
        // Removing the pending post first turns several reload calls in one loop into a single
        // load.
        mWebView.removeCallbacks(mLoadRunnable);
        mWebView.post(mLoadRunnable);
    }

    private void loadPage() {
        // Example: a page named top is read from html/top/index.html, and its base URL points at
        // the same directory under getFilesDir, so relative links resolve next to index.html.
        String dir = COMMON_RESOURCE_DIR + "/" + getPageName();
        String template = LocalStorage.readFile(this, dir + "/index.html");
        File baseDir = new File(getFilesDir(), dir);
        mPageUrl = "file://" + baseDir.getAbsolutePath() + "/index.html";
        // Reset before loading, so values sent from now on wait for the new page.
        mPageReady = false;
        // With no template, the WebView keeps its old content and mPageReady stays false, so
        // values sent later wait for a later ready signal.
        if (template == null) {
            LogUtil.e("MACommonResourceHtmlActivity no page: " + mPageUrl);
            return;
        }
        LogUtil.d("MACommonResourceHtmlActivity loadPage " + mPageUrl + " keywords:" + mKeywords.keySet());
        // The filled text is loaded with a base URL, not the file itself, so keywords can be
        // replaced while relative paths still resolve.
        mWebView.loadDataWithBaseURL(mPageUrl, fillKeywords(template), "text/html", "UTF-8", null);
    }

    /** テンプレートの {{キー}} をキーワードの値に置き換える (未登録のキーは空文字) */
    String fillKeywords(String template) {
        Matcher m = KEYWORD_PATTERN.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // A key that was never added gives null here, which becomes empty text.
            String value = mKeywords.get(m.group(1));
            // quoteReplacement keeps $ and backslash in values literal; without it a value such as
            // "$1" would be read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public void setToolbarTitle(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        // Does nothing if the layout has no tool_bar view.
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    public void setToolbarVisible(boolean visible) {
        View toolbar = findViewById(R.id.tool_bar);
        if (toolbar != null) {
            toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** {key: value, ...} をページへ送る */
    public void executeJavaScriptFunction(Map<String, Object> keyValueMap) {
        sendToPage(new JSONObject(keyValueMap));
    }

    public void executeJavaScriptFunction(String key, boolean value) {
        sendToPage(single(key, value));
    }

    public void executeJavaScriptFunction(String key, String value) {
        sendToPage(single(key, value));
    }

    public void executeJavaScriptFunction(String key, Map<String, Object> value) {
        sendToPage(single(key, new JSONObject(value)));
    }

    private static JSONObject single(String key, Object value) {
        JSONObject json = new JSONObject();
        try {
            // A null value is stored as JSONObject.NULL, so the key still reaches the page with a
            // null value instead of being left out.
            json.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            LogUtil.e("MACommonResourceHtmlActivity " + key + ": " + e);
        }
        return json;
    }

    private void sendToPage(JSONObject json) {
        // Example: key flag with value true gives MA.receive({"flag":true});.
        String script = JS_RECEIVE_FUNCTION + "(" + json + ");";
        LogUtil.d("MACommonResourceHtmlActivity executeJavaScriptFunction " + script);
        // Before onCreateCalled creates the WebView, or while a page is loading, the script waits
        // in the queue in call order.
        if (mWebView == null || !mPageReady) {
            mPendingScripts.add(script);
            return;
        }
        mWebView.evaluateJavascript(script, null);
    }

    /**
     * ページの読み込みが終わったときに呼ばれる.
     */
    public void onWebViewLoadFinished(WebView view, String url) {
        LogUtil.d("MACommonResourceHtmlActivity onWebViewLoadFinished " + url);
        pageReady();
    }

    /**
     * ページのスクリプトが informJsReady で準備完了を知らせたときに呼ばれる.
     */
    public void onJsReady() {
        LogUtil.d("MACommonResourceHtmlActivity onJsReady");
        pageReady();
    }

    /**
     * The flag is set first, so later sends run directly. Both ready signals can arrive for one
     * page, and the second flush then finds the queue empty.
     */
    private void pageReady() {
        mPageReady = true;
        // Without a WebView the flag is set, but the queue stays until a later pageReady.
        if (mWebView == null) {
            return;
        }
        // The queue is copied and cleared before running, so each queued script runs only once.
        List<String> scripts = new ArrayList<>(mPendingScripts);
        mPendingScripts.clear();
        for (String script : scripts) {
            mWebView.evaluateJavascript(script, null);
        }
    }

    /**
     * ページのスクリプトから Logic のルートを呼ぶ. ルートの引数 (HashMap) は JSON の各値を文字列にしたもの.
     */
    void callRoute(String methodName, String paramJson) {
        HashMap<String, String> param = new HashMap<>();
        try {
            // A null or empty JSON string calls the route with an empty map.
            if (paramJson != null && paramJson.length() > 0) {
                JSONObject json = new JSONObject(paramJson);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each value becomes its string form: numbers and booleans as text, nested
                    // objects or arrays as JSON text, JSON null as Java null. Example:
                    // {"id":5,"x":null} gives id "5" and x null.
                    param.put(key, json.isNull(key) ? null : json.get(key).toString());
                }
            }
            // Only public Logic methods with a single HashMap parameter can be reached; any other
            // name is logged and ignored.
            Method route = Logic.class.getMethod(methodName, HashMap.class);
            LogUtil.d("MACommonResourceHtmlActivity callRoute " + methodName + " " + param);
            // Each call creates a new Logic for this activity.
            route.invoke(new Logic(this), param);
        } catch (JSONException | NoSuchMethodException | IllegalAccessException e) {
            LogUtil.e("MACommonResourceHtmlActivity callRoute " + methodName + ": " + e);
        } catch (InvocationTargetException e) {
            // Exceptions thrown inside the route are rethrown unchecked on the UI thread instead
            // of being logged.
            throw new RuntimeException(e.getCause());
        }
    }

    /** ページのスクリプトに MANative として見せるブリッジ */
    public class JsBridge {
        @JavascriptInterface
        public void callRoute(final String methodName, final String paramJson) {
            // スクリプトからの呼び出しは WebView のスレッドで来るので画面のスレッドで実行する
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MACommonResourceHtmlActivity.this.callRoute(methodName, paramJson);
                }
            });
        }
    }

    /**
     * Connects the WebView's load events to the readiness flag.
     */
    private class CommonResourceWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Every page start, navigation inside the WebView included, makes sends wait until
            // that page finishes.
            mPageReady = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            onWebViewLoadFinished(view, url);
        }
    }
}
