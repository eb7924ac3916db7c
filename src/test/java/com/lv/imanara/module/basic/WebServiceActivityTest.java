/*
 * Tests the in-app browser WebServiceActivity as Logic opens it from a SettingActivity: which URL
 * and ids reach its WebView and whether by POST or GET, the toolbar title, window id and analytics
 * event, cookie expiry, how its WebViewClient routes tel:, intent:, file: and web links, hiding a
 * failed page, and the full-screen video view. Each case asks Logic for a route, takes the next
 * intent the page started and builds the browser from it. The shadow registered in Config records
 * postUrl, so POST loads can be checked next to the GET loads Robolectric already keeps.
 */
package com.lv.imanara.module.basic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lv.imanara.core.base.logic.Logic;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.cipher.CreateMd5;
import com.lv.imanara.core.model.view.component.HTML5WebView;
import com.mv.tokai.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The in-app browser: what it hands its WebView (CID / Imanara id by POST or GET), its cookies and where links go. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebServiceActivityTest.PostRecordingWebView.class)
public class WebServiceActivityTest {

    /** Robolectric's WebView keeps GET loads only; this one also keeps what postUrl got. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Both stay null until the page posts, which is how a GET-only load is told apart from a
         * POST.
         */
        String postedUrl, postedBody;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            // Turns the posted bytes back into a string so it can be compared with the expected
            // form body.
            postedBody = new String(postData);
        }
    }

    private SettingActivity page;
    private String cipher;

    @Before
    public void setUp() {
        // A fully set-up SettingActivity serves as the caller whose next started intent each case
        // reads.
        page = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PreferencesManager.setInstallId("T-WEB-CID");
        PreferencesManager.setImanaraID("IM-0042");
        // The expected imanara_id value, computed from the id and the key-array resource in the
        // same way the browser must.
        cipher = CreateMd5.createImanaraIdCipher("IM-0042", page.getResources().getIntArray(R.array.imanara_id_crypt_key_array));
    }

    private WebServiceActivity open() {
        // Runs pending main-thread work so the start of the browser is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(page).getNextStartedActivity();
        // Fails here if Logic started some other screen.
        assertEquals(WebServiceActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebServiceActivity.class, intent).setup().get();
    }

    private static PostRecordingWebView web(WebServiceActivity browser) {
        // Shadow.extract yields PostRecordingWebView because the Config shadows entry replaces the
        // WebView shadow.
        return (PostRecordingWebView) Shadow.extract(browser.mWebView);
    }

    private WebServiceActivity route(String... kv) {
        HashMap<String, String> param = new HashMap<>();
        // Every routed request is forced to the internal browser type before kv adds its pairs.
        param.put(Logic.PARAM_KEY_BROWSE_TYPE, "int");
        // kv is read as key/value pairs; an odd length would make kv[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            param.put(kv[i], kv[i + 1]);
        }
        new Logic(page).transWebContents(param);
        return open();
    }

    @Test
    public void idsGoByPostOrGetAsTheSettingSays_andTheScreenIsReported() {
        // タブ1 (設定: CID と Imanara ID を付ける) は両方を POST で送る
        new Logic(page).transWebContents_TabBar1(null);
        WebServiceActivity tab = open();
        // Tab 1 posts to its configured page, with both ids in one form body.
        assertEquals("http://127.0.0.1:18080/files/web/index.html", web(tab).postedUrl);
        assertEquals("cid=T-WEB-CID&imanara_id=" + cipher, web(tab).postedBody);
        assertEquals("公式サイト", ((Toolbar) tab.findViewById(R.id.tool_bar)).getTitle().toString());
        assertEquals("WT01", tab.getWindowId());
        // The last analytics event logged must be the screen-open one naming WebView.
        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(tab).getLoggedEvents();
        FirebaseAnalytics.Event last = events.get(events.size() - 1);
        assertEquals("ma_screen_open", last.name);
        assertEquals("WebView", last.params.getString("ma_screen_name"));

        // CID だけなら POST, Imanara ID だけなら URL に続けて GET
        String flyer = "http://127.0.0.1:18080/files/web/flyer.html?";
        assertEquals("cid=T-WEB-CID", web(route(Logic.PARAM_KEY_OUTSIDE_URL, flyer, "appendCID", "true")).postedBody);
        WebServiceActivity get = route(Logic.PARAM_KEY_OUTSIDE_URL, flyer, "appendImanaraID", "true");
        // No POST happened, so the id went into the query string instead.
        assertNull(web(get).postedUrl);
        // The flyer URL already ends with "?", so the parameter is appended directly after it.
        assertEquals(flyer + "imanara_id=" + cipher, web(get).getLastLoadedUrl());

        // スクラッチはインストール ID と店舗アカウントアプリ ID を GET で付ける
        new Logic(page).transScratch(new HashMap<String, String>());
        WebServiceActivity scratch = open();
        // Here the install id goes by GET as a_install_id, unlike the CID-only POST above, and is
        // followed by the shop account app id.
        assertEquals(page.getString(R.string.scratch_landing_page_url) + "a_install_id=T-WEB-CID&n_shop_account_app_id=1001",
                web(scratch).getLastLoadedUrl());
    }

    @Test
    public void linksToOtherAppsLeaveThePage_cookiesAreKeptButExpiredOnesDropped() {
        CookieManager cookies = CookieManager.getInstance();
        // Max-Age gives this cookie an hour of life, so it must survive.
        cookies.setCookie("http://127.0.0.1:18080/", "member=1; Max-Age=3600");
        // An Expires date in the past must not survive.
        cookies.setCookie("http://127.0.0.1:18080/", "old=1; Expires=Thu, 01 Jan 2015 00:00:00 GMT");
        WebServiceActivity browser = route(Logic.PARAM_KEY_OUTSIDE_URL, "http://127.0.0.1:18080/files/web/index.html");
        // Only the unexpired cookie remains once the browser has opened.
        assertEquals("member=1", cookies.getCookie("http://127.0.0.1:18080/"));

        WebView view = browser.mWebView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        // true means the WebView does not load the link itself; the tel: URI is handed to another
        // app by an intent.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:0520000000")); // mailto: も同じく
        assertEquals("tel:0520000000", shadowOf(browser).getNextStartedActivity().getDataString());

        // intent: はブラウザから開ける形にして渡し, ページは戻る
        shadowOf(view).setCanGoBack(true);
        // The intent: URI names an explicit component; the started intent must keep the converted
        // data and browsable category but carry no component.
        assertTrue(client.shouldOverrideUrlLoading(view,
                "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;component=com.example.scanner/.Secret;end"));
        Intent app = shadowOf(browser).getNextStartedActivity();
        assertEquals("zxing://scan/", app.getDataString());
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(app.getComponent());
        // Because the view reports a back history, the page goes back once after handing off.
        assertEquals(1, shadowOf(view).getGoBackInvocations());

        // file: は開かない, ウェブのリンクはこの WebView で開く
        assertTrue(client.shouldOverrideUrlLoading(view, "file:///data/secret"));
        // false lets the WebView load the web link itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://127.0.0.1:18080/files/web/flyer.html"));
        // Neither the file: link nor the web link started an activity.
        assertNull(shadowOf(browser).getNextStartedActivity());

        // 開くアプリが無い端末でも落ちない. ストアはパッケージ名のある intent: だけ開く
        shadowOf(browser.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:0520000000"));
        // A download that no app can open must not throw either.
        shadowOf(view).getDownloadListener().onDownloadStart("http://127.0.0.1:18080/files/web/a.pdf", "", "", "application/pdf", 1);
        String scanner = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end";
        assertTrue(client.shouldOverrideUrlLoading(view, scanner)); // ストアアプリも無い
        ComponentName store = new ComponentName("com.example.store", "com.example.store.Details");
        ShadowPackageManager pm = shadowOf(browser.getPackageManager());
        // Registers a store activity that answers market: VIEW intents, so store pages can now
        // resolve.
        pm.addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        pm.addIntentFilterForActivity(store, market);
        // Without a package name no store page can be built, so this starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;end"));
        assertTrue(client.shouldOverrideUrlLoading(view, scanner));
        // The package from the intent: URI becomes the id of the market details URI.
        assertEquals("market://details?id=com.example.scanner", shadowOf(browser).getNextStartedActivity().getDataString());
        // Only one activity started across both calls, so the nameless intent: URI opened nothing.
        assertNull(shadowOf(browser).getNextStartedActivity());
    }

    @Test
    public void aFailedPageHidesOnlyItself_fullScreenVideoLeavesNoViewBehind() {
        WebServiceActivity browser = route(Logic.PARAM_KEY_OUTSIDE_URL, "http://127.0.0.1:18080/files/web/index.html");
        HTML5WebView view = browser.mWebView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        String missing = "http://127.0.0.1:18080/files/web/missing.html", flyer = "http://127.0.0.1:18080/files/web/flyer.html";
        // An error between start and finish of the missing page leaves the WebView hidden.
        client.onPageStarted(view, missing, null);
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", missing);
        client.onPageFinished(view, missing);
        assertEquals(View.GONE, view.getVisibility());
        // The next page that loads cleanly makes it visible again, so the error hid only its own
        // page.
        client.onPageStarted(view, flyer, null);
        client.onPageFinished(view, flyer);
        assertEquals(View.VISIBLE, view.getVisibility());

        // 全画面の動画は閉じると画面から外れ, もう一度開ける
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        View video = new View(browser);
        // Runs twice to show the same view can be shown again after hideCustomView.
        for (int i = 0; i < 2; i++) {
            chrome.onShowCustomView(video, () -> { });
            assertTrue(view.inCustomView());
            view.hideCustomView();
            // Hiding detaches the video view from its parent.
            assertNull(video.getParent());
        }
    }
}
