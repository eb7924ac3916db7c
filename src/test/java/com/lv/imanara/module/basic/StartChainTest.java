/*
 * Drives the app's start sequence from OpeningActivity through AppHost, which launches intents,
 * plays each waiting screen, optionally via a scripted User, and logs every start and finish.
 * StubServer supplies the server answers. Each test presets preference flags (introduction seen,
 * terms agreed, card registration skipped), launches, and compares the ordered "start " entries of
 * host.log with the expected screens, request codes and extras. tearDown ends the host and puts
 * back the version and common-resource fields, because tests change that shared JSON in place and
 * every other test expects the default answers.
 */
package com.lv.imanara.module.basic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.google.gson.JsonObject;
import com.lv.imanara.AppHost;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.SharedPreferencesUtil;
import com.lv.imanara.module.news.NewsActivity;
import com.mv.tokai.memberregister.MemberRegisterActivity;
import com.mv.tokai.stubserver.AppServerHandler;
import com.mv.tokai.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** The start chain from OpeningActivity (played by AppHost, as the start command does) and the branches it rests on. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    private final AppHost host = new AppHost(null);

    @Before
    public void setUp() {
        // The server has to be running before any launch, because OpeningActivity's version and
        // resource branches depend on its answers.
        StubServer.start();
    }

    @After
    public void tearDown() {
        host.end();
        JsonObject app = AppServerHandler.data().getAsJsonObject("app").getAsJsonObject("android");
        // Restores the values the version and resource tests change, so each test starts from the
        // same server answers.
        app.addProperty("min_version", "1.0.0");
        app.addProperty("latest_version", "1.1.2");
        JsonObject resource = AppServerHandler.data().getAsJsonObject("common_resource");
        resource.addProperty("version", "Z01");
        resource.addProperty("file", "html.zip");
    }

    @Test
    public void firstLaunch_introductionTermsAndCardRegistration_thenTheFirstTab_withTheImanaraIdTheServerIssued() {
        // With nothing preset, the full first-launch path runs: introduction, terms and card
        // registration, each started for a result, then the first tab.
        assertTrue(launch(TopActivity.class, AppHost.FIRST_LAUNCH) instanceof TopActivity);
        assertEquals(Arrays.asList("OpeningActivity", "IntroductionActivity for result 1000", "TermsOfUseActivity for result 2000",
                "MemberRegisterActivity for result 3001 Bundle[{key_from_opening=true}]", "TopActivity Bundle[{PARAM_TAB_PUSH_FLAG=true}]"), starts());
        // OpeningActivity finishes itself after handing over to the first tab.
        assertTrue(host.log.contains("finished OpeningActivity"));
        assertTrue(PreferencesManager.getIsIntroductionAlreadyDisplayed());
        assertTrue(PreferencesManager.isAgreedToTerms());
        // The message argument prints the actual id on failure; the id the server issued must be
        // IM followed by nine digits.
        assertTrue(String.valueOf(PreferencesManager.getImanaraId()), String.valueOf(PreferencesManager.getImanaraId()).matches("IM\\d{9}"));
    }

    @Test
    public void cardRegistration_neededUntilSkipped_andAgainAfterATokenError() {
        // Introduction and terms are already done, so card registration is the only screen left
        // before the tab.
        seenAndAgreed();
        assertTrue(launch(TopActivity.class, AppHost.FIRST_LAUNCH) instanceof TopActivity);
        assertEquals(Arrays.asList("OpeningActivity", "MemberRegisterActivity for result 3001 Bundle[{key_from_opening=true}]",
                "TopActivity Bundle[{PARAM_TAB_PUSH_FLAG=true}]"), starts());

        // スキップ済み: 次の起動は最初のタブへ直行. リフレッシュトークンのエラー後は再びカード登録
        host.end();
        host.log.clear();
        // The first run's card-registration step left the skip stored, so this launch with no
        // scripted user goes straight to the tab.
        assertTrue(launch(TopActivity.class, null) instanceof TopActivity);
        assertEquals(Arrays.asList("OpeningActivity", "TopActivity Bundle[{PARAM_TAB_PUSH_FLAG=true}]"), starts());
        host.end();
        // Raising this flag sends OpeningActivity to card registration again, with the
        // key_from_opening extra set to true.
        SharedPreferencesUtil.setBoolean("refreshTokenError", true);
        assertTrue(launch(MemberRegisterActivity.class, null).getIntent().getBooleanExtra("key_from_opening", false));
    }

    @Test
    public void termsDeclined_endsTheChain() {
        PreferencesManager.setIsIntroductionAlreadyDisplayed(true);
        // A scripted user that acts only on the terms screen: it presses back there and returns a
        // label, and returns null on any other screen so it is played by default.
        AppHost.User declines = (screen, h) -> {
            if (!(screen instanceof TermsOfUseActivity)) {
                return null;
            }
            screen.onBackPressed();
            return "back";
        };
        // Declining ends the chain with no screen left, so launch returns null.
        assertNull(launch(TopActivity.class, declines));
        assertEquals(Arrays.asList("OpeningActivity", "TermsOfUseActivity for result 2000"), starts());
        // Back gives the terms screen result 0, and OpeningActivity then finishes as well.
        assertTrue(host.log.containsAll(Arrays.asList("finished TermsOfUseActivity result 0", "finished OpeningActivity")));
        assertFalse(PreferencesManager.isAgreedToTerms());
    }

    @Test
    public void versionAnswers_forcedUpdateHoldsTheChain_newerVersionGoesOnAfterLater() {
        seenAndAgreed();
        // Card registration is skipped, so the version check is the only branch that can stop the
        // chain.
        SharedPreferencesUtil.setBoolean("PREF_SKIP_MEMBER_REGISTER", true);
        JsonObject app = AppServerHandler.data().getAsJsonObject("app").getAsJsonObject("android");
        app.addProperty("latest_version", "1.2.0");
        // A min_version above the app's version makes the update forced; with min_version back at
        // 1.0.0 the same latest_version only offers it.
        app.addProperty("min_version", "1.1.3");
        AlertDialog forced = dialogAtOpening();
        assertEquals(Arrays.asList("バージョンアップのお知らせ",
                "新しいバージョンのアプリが公開されています。引き続きご利用いただくにはアップデートしてください。", "終了", "アップデート"),
                AppHost.texts(forced.getWindow().getDecorView()));
        // The positive button is "アップデート": it sends a market VIEW intent outside the app.
        forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The predicate never matches, so the host runs for 2.5 seconds and must still be holding
        // OpeningActivity, showing the forced dialog stops the chain.
        assertTrue(host.run(a -> false, null, 2500) instanceof OpeningActivity);
        assertEquals(Arrays.asList("OpeningActivity"), starts());
        assertTrue(host.log.toString(), host.log.toString().contains("outside the app: Intent { act=android.intent.action.VIEW dat=market:"));

        host.end();
        host.log.clear();
        // Lowering min_version turns the same answer into an optional update.
        app.addProperty("min_version", "1.0.0");
        AlertDialog newer = dialogAtOpening();
        assertTrue(AppHost.texts(newer.getWindow().getDecorView()).contains("新しいバージョンのアプリが公開されています。アップデートしますか？"));
        // The negative button defers the update, and the chain then goes on to the first tab.
        newer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(host.run(a -> a instanceof TopActivity, null, 15000) instanceof TopActivity);
    }

    @Test
    public void commonResourceDownloadFails_toastThenTheChainGoesOnWithTheUnpackedResource() {
        seenAndAgreed();
        SharedPreferencesUtil.setBoolean("PREF_SKIP_MEMBER_REGISTER", true);
        JsonObject resource = AppServerHandler.data().getAsJsonObject("common_resource");
        // A new resource version pointing at a file the server does not have makes the download
        // fail.
        resource.addProperty("version", "Z02");
        resource.addProperty("file", "missing.zip");
        assertTrue(launch(TopActivity.class, null) instanceof TopActivity);
        assertEquals(Arrays.asList("OpeningActivity", "TopActivity Bundle[{PARAM_TAB_PUSH_FLAG=true}]"), starts());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("データの更新に失敗しました。"));
        // The stored version stays Z01, so the resource unpacked earlier is the one still in use.
        assertEquals("Z01", PreferencesManager.getZipFileVersion());
    }

    @Test
    public void urlSchemeLaunch_opensTheCommandsScreenFromTheFirstTab() {
        seenAndAgreed();
        SharedPreferencesUtil.setBoolean("PREF_SKIP_MEMBER_REGISTER", true);
        // A custom-scheme VIEW intent aimed at OpeningActivity, as an external link would launch
        // it.
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("tokaiapp://news")).setClass(RuntimeEnvironment.getApplication(), OpeningActivity.class));
        assertTrue(host.run(a -> a instanceof NewsActivity, null, 15000) instanceof NewsActivity);
        // The chain still passes through the first tab, and the commanded screen opens after it.
        assertEquals(Arrays.asList("OpeningActivity", "TopActivity Bundle[{PARAM_TAB_PUSH_FLAG=true}]", "NewsActivity"), starts());
    }

    // ---- helpers ----

    private static void seenAndAgreed() {
        PreferencesManager.setIsIntroductionAlreadyDisplayed(true);
        PreferencesManager.setAgreeToTerms(true);
    }

    /** Launches the app as the launcher does and plays the host until a screen of that class waits (null: until no screen is left). */
    private Activity launch(final Class<?> until, AppHost.User user) {
        // MAIN with the LAUNCHER category matches a tap on the app icon.
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), OpeningActivity.class));
        // Waits up to 20 seconds; user may be null so every screen is played by default.
        return host.run(a -> until.isInstance(a), user, 20000);
    }

    private AlertDialog dialogAtOpening() {
        host.launch(new Intent(RuntimeEnvironment.getApplication(), OpeningActivity.class));
        // Plays the host until a dialog is up, and requires that it is shown over OpeningActivity.
        assertTrue(host.run(a -> host.dialog() != null, null, 15000) instanceof OpeningActivity);
        return (AlertDialog) host.dialog();
    }

    /** The screens started, in order, with their request codes and extras */
    private List<String> starts() {
        List<String> starts = new ArrayList<>();
        for (String step : host.log) {
            if (step.startsWith("start ")) {
                // Cuts the six-character "start " prefix, so "start TopActivity Bundle[...]"
                // becomes "TopActivity Bundle[...]".
                starts.add(step.substring(6));
            }
        }
        return starts;
    }
}
