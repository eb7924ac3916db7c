/*
 * Opens each screen that the info page's routes lead to and checks what it shows, against a local
 * stub server started before every test. A route is run through callRoute and the main looper is
 * drained. The Intent that the route started is then built into a real activity. Screens that load
 * their lists from the server are polled with waitUntil until rows appear. Rows are then tapped to
 * check the logged analytics event, the state stored in preferences and the detail screen that
 * opens.
 */
package com.lv.imanara.core.base.logic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.model.actor.User;
import com.lv.imanara.module.basic.LicensesActivity;
import com.lv.imanara.module.basic.SettingActivity;
import com.lv.imanara.module.eventlist.EventListActivity;
import com.lv.imanara.module.gallery.GalleryListActivity;
import com.lv.imanara.module.member.MemberAttributeEditorActivity;
import com.lv.imanara.module.member.MembershipCardActivity;
import com.lv.imanara.module.news.NewsActivity;
import com.lv.imanara.module.news.NewsDetailActivity;
import com.lv.imanara.module.point.PointCardActivity;
import com.lv.imanara.module.pushbox.PushBoxActivity;
import com.lv.imanara.module.stamp.StampCardActivity;
import com.lv.imanara.module.stamp.StampRallyActivity;
import com.mv.tokai.R;
import com.mv.tokai.stubserver.AppServerHandler;
import com.mv.tokai.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import static com.lv.imanara.module.coupon.CouponTestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The screens that Logic's routes open from a page: each opens and shows what its callers hand it. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * Runs before each test so that the requests made by the screens and routes get answers.
     */
    @Before
    public void setUp() {
        StubServer.start();
    }

    /**
     * Runs the route with an empty JSON argument and drains the main looper so posted work runs.
     * It returns, and consumes, the next started Intent, which is null if the route started
     * nothing.
     */
    private static Intent route(MACommonResourceHtmlActivity page, String route) {
        page.callRoute(route, "{}");
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(page).getNextStartedActivity();
    }

    /**
     * Asserts that the Intent targets cls before building, so a wrong screen fails here rather
     * than as a cast error; setup() takes the activity through its startup lifecycle.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** "action label" of the last event logged to (the stand-in of) FirebaseAnalytics. */
    private static String lastAction(Activity activity) {
        // Throws IndexOutOfBoundsException when nothing was logged, because the index is then -1;
        // the result joins ma_event_action and ma_event_label with a space, for example
        // TAPPED_NEWS_LIST_ITEM N1.
        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(activity).getLoggedEvents();
        Bundle last = events.get(events.size() - 1).params;
        return last.getString("ma_event_action") + " " + last.getString("ma_event_label");
    }

    @Test
    public void routesFromTheInfoPageOpenTheirScreens() {
        SettingActivity info = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Each row holds a route name, the activity class it must open, and the literal key of
        // that screen's toolbar title.
        Object[][] routes = {
                {"transEventList", EventListActivity.class, "header_eventlist"},
                {"transMenu", GalleryListActivity.class, "header_gallery"},
                {"transMembershipCard", MembershipCardActivity.class, "header_membership_card"},
                {"transStampCard", StampCardActivity.class, "header_stampcard"},
                {"transStampRally", StampRallyActivity.class, "header_stamprally"},
        };
        for (Object[] r : routes) {
            // The cast is unchecked because the table stores the Class objects as Object.
            @SuppressWarnings("unchecked")
            MAActivity screen = open((Class<MAActivity>) r[1], route(info, (String) r[0]));
            // The title is compared with the text resolved through getStr, so the test follows the
            // literal data rather than a fixed string.
            assertEquals(screen.getStr((String) r[2]), ((Toolbar) screen.findViewById(R.id.tool_bar)).getTitle().toString());
        }
    }

    @Test
    public void licencesListOpensTheLicenceText() {
        SettingActivity info = Robolectric.buildActivity(SettingActivity.class).setup().get();
        LicensesActivity licences = open(LicensesActivity.class, route(info, "showLegalNotices"));
        ListView list = (ListView) licences.findViewById(R.id.list);
        // More than five rows shows that the list was actually filled.
        assertTrue(list.getCount() > 5);
        String name = (String) list.getItemAtPosition(0);
        // Tapping the first row starts the detail screen and passes the row's name and its licence
        // text as extras.
        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(licences).getNextStartedActivity();
        assertEquals(name, detail.getStringExtra("EXTRA_LIBRARY_NAME"));
        assertTrue(detail.getStringExtra("EXTRA_LICENSE_TEXT").contains("Apache License"));
    }

    @Test
    public void newsListShowsTheServersNews_clearsTheBadge_andOpensTheTappedOne() throws Exception {
        // A nonzero badge is set first, so the later 0 proves that the news screen cleared it.
        PreferencesManager.setNewsBadgeNum(3);
        SettingActivity info = Robolectric.buildActivity(SettingActivity.class).setup().get();
        final NewsActivity news = open(NewsActivity.class, route(info, "transNews"));
        final ListView list = (ListView) news.findViewById(R.id.list);
        // The list is filled asynchronously, so the test polls until rows exist before it counts
        // them.
        waitUntil("news", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() > 0;
            }
        });
        // 公開済みの3件、新しい順 (公開前のお知らせは出ない)
        assertEquals(3, list.getCount());
        assertTrue(((String) list.getItemAtPosition(0)).endsWith("ポイント2倍デー開催"));
        assertTrue(((String) list.getItemAtPosition(1)).endsWith("新しい店舗がオープンしました"));
        assertEquals(0, PreferencesManager.getNewsBadgeNum());
        assertFalse(PreferencesManager.getFirstInfoFlag());

        // Position 2 is the third and oldest published item; tapping it stores it as User's
        // selected news, logs its id N1 and starts NewsDetailActivity.
        shadowOf(list).performItemClick(2);
        assertEquals("年末年始の営業時間のお知らせ", User.getInstance().getSelectedNewsData(news).getTitle());
        assertEquals("TAPPED_NEWS_LIST_ITEM N1", lastAction(news));
        NewsDetailActivity detail = open(NewsDetailActivity.class, shadowOf(news).getNextStartedActivity());
        // The detail screen renders through loadDataWithBaseURL, so its HTML is taken from the
        // data last passed to that call on the WebView shadow.
        String page = shadowOf(detail.mWebView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<h1>年末年始の営業時間のお知らせ</h1>"));
        assertTrue(page.contains("12月31日は18時閉店、<BR>1月1日は休業します。"));
    }

    @Test
    public void pushBoxShowsTheHistoryAndClearsItsBadge() throws Exception {
        // The flag is set first, so the false asserted later proves that opening the push box
        // cleared it.
        PreferencesManager.setNewlyPushHistoryFlag(true);
        SettingActivity info = Robolectric.buildActivity(SettingActivity.class).setup().get();
        final PushBoxActivity box = open(PushBoxActivity.class, route(info, "transPushBox"));
        final ListView list = (ListView) box.findViewById(R.id.list);
        // The history loads asynchronously, so the test waits for rows before it asserts three of
        // them.
        waitUntil("push history", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() > 0;
            }
        });
        assertEquals(3, list.getCount());
        assertFalse(PreferencesManager.getNewlyPushHistoryFlag());
        shadowOf(list).performItemClick(2);
        assertEquals("TAPPED_PUSHBOX_LIST_ITEM P3", lastAction(box));
        // The null default shows whether a last-update date was stored during loading or tapping.
        assertNotNull(PreferencesManager.getLastPushHistoryUpdateDate(null));
    }

    @Test
    public void pointCardShowsThePointTotal() throws Exception {
        PreferencesManager.setInstallId("T-OTHER-POINT");
        SettingActivity info = Robolectric.buildActivity(SettingActivity.class).setup().get();
        final PointCardActivity card = open(PointCardActivity.class, route(info, "transPointCard"));
        waitUntil("points", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(card, R.id.list_message).length() > 0;
            }
        });
        // The message must be the pointcard_point literal, a space, one or more digits and pt;
        // passing the message as the assertion text shows it when the match fails.
        assertTrue(text(card, R.id.list_message), text(card, R.id.list_message).matches(card.getStr("pointcard_point") + " \\d+pt"));
    }

    @Test
    public void memberAttributeEditorShowsTheBrands_andSendsTheAttributesToTheServer() throws Exception {
        // Blocks on the single value of the normalize Observable to get the id the server returns
        // for A05; the same id is used later to read the uploaded attributes.
        final String installId = ApiConnectManager.getInstance().normalizeInstallId("A05").toBlocking().single().installId;
        PreferencesManager.setInstallId(installId);
        final SettingActivity info = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // ブランド一覧をサーバから更新してから開く
        ((MACommonResourceHtmlActivity) info).callRoute("transMemberAttributeEditor", "{}");
        // The editor opens only after a server round trip, so a single looper drain would miss it;
        // peekNextStartedActivity leaves the Intent in place for getNextStartedActivity below.
        waitUntil("the editor", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(info).peekNextStartedActivity() != null;
            }
        });
        MemberAttributeEditorActivity editor = open(MemberAttributeEditorActivity.class, shadowOf(info).getNextStartedActivity());
        String page = shadowOf(editor.mWebView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("\"name\":\"トーカイドラッグ\""));
        // With this route, the page script receives its FROM_OPENING flag as a string comparison
        // that is false.
        assertTrue(page.contains("var FROM_OPENING = 'false' === 'true';"));

        ((MACommonResourceHtmlActivity) editor).callRoute("updateMemberAttribute", "{\"attribute_brand\":\"B01,B03\",\"push_setting\":\"1,2\"}");
        assertEquals("B01,B03", PreferencesManager.getMemberAttributeValue("attribute_brand"));
        waitUntil("the attributes at the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppServerHandler.memberAttributes(installId) != null;
            }
        });
        String sent = AppServerHandler.memberAttributes(installId);
        // Checks that the second code of each list reached the server; sent is the failure
        // message.
        assertTrue(sent, sent.contains("\"B03\"") && sent.contains("\"2\""));
    }
}
