/*
 * Checks screens whose pages come from the unpacked common resource, using Robolectric's WebView
 * shadow to see which HTML was loaded and which script was run. One test follows a page route
 * through the JavaScript bridge to a started activity. Another checks how template keywords are
 * filled on the first and on later displays. The last checks that values sent before the page
 * finishes loading are held back, then delivered through MA.receive.
 */
package com.lv.imanara.core.base.logic;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.module.basic.IntroductionActivity;
import com.lv.imanara.module.basic.Multipurpose1Activity;
import com.lv.imanara.module.basic.Multipurpose5Activity;
import com.lv.imanara.module.basic.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Pages of the unpacked common resource: page load, keywords, the route bridge and values sent to the page. */
@RunWith(RobolectricTestRunner.class)
public class CommonResourcePageTest {

    @Test
    public void pageLoadsFromLocalStorage_andItsRouteReachesTheScreen() {
        Multipurpose5Activity activity = Robolectric.buildActivity(Multipurpose5Activity.class).setup().get();
        ShadowWebView web = shadowOf(activity.mWebView);
        // The page is loaded as data with a base URL under the local html directory, not fetched
        // by URL, so the shadow records both the base URL and the HTML text.
        assertTrue(web.getLastLoadDataWithBaseURL().baseUrl.endsWith("/html/multipurpose5/index.html"));
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("お客さまセンター"));

        ((MACommonResourceHtmlActivity.JsBridge) web.getJavascriptInterface("MANative"))
                .callRoute("transSetting", "{\"PARAM_SHOW_RETURN_BUTTON\":\"false\"}");
        // The route only takes effect once the main looper runs, so the looper is idled before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        // Each key of the route's JSON ends up as a string extra of the started intent.
        assertEquals("false", next.getStringExtra("PARAM_SHOW_RETURN_BUTTON"));

        // 無いルート名は何もしない
        ((MACommonResourceHtmlActivity) activity).callRoute("noSuchRoute", "{}");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void keywordsFillTheTemplate_unknownOnesBecomeEmpty() {
        // Clearing the flag makes this the first display, where the keyword has no value and
        // becomes an empty string in the template.
        PreferencesManager.setIsIntroductionAlreadyDisplayed(false);
        IntroductionActivity first = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        assertTrue(shadowOf(first.mWebView).getLastLoadDataWithBaseURL().data.contains("if ('' === 'true')"));
        // Showing the page sets the flag, so the next build counts as a later display.
        assertTrue(PreferencesManager.getIsIntroductionAlreadyDisplayed());

        // 2回目以降 (INFO から) は CALL_FROM_INFO=true がページに入る
        IntroductionActivity again = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        assertTrue(shadowOf(again.mWebView).getLastLoadDataWithBaseURL().data.contains("if ('true' === 'true')"));
    }

    @Test
    public void valuesSentBeforeLoadWaitForThePage_thenReachItsScript() {
        Multipurpose1Activity activity = Robolectric.buildActivity(Multipurpose1Activity.class).setup().get();
        WebView webView = activity.mWebView;
        activity.executeJavaScriptFunction("has_card", true);
        // Before the page has finished loading nothing is evaluated; the value is held.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        // Robolectric has no web engine, so the finish callback is fired by hand with the
        // activity's own page URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, activity.getPageUrl());
        // The held value goes out as one MA.receive call whose JSON object maps the name to the
        // value.
        assertEquals("MA.receive({\"has_card\":true});", shadowOf(webView).getLastEvaluatedJavascript());

        java.util.Map<String, Object> point = new java.util.HashMap<>();
        point.put("current_point", 120);
        activity.executeJavaScriptFunction("point_card", point);
        // Once the page has loaded, a value is sent at once, and a map is serialised as a nested
        // JSON object.
        assertEquals("MA.receive({\"point_card\":{\"current_point\":120}});", shadowOf(webView).getLastEvaluatedJavascript());
    }
}
