/*
 * Replays the host's side of activity handling under Robolectric, keeping a stack of Screen
 * records in start order. run keeps calling step. Each step idles the main looper, builds a screen
 * for every newly started intent and stops the screen it covers. It also finishes at most one
 * finishing screen per pass, handing the result back to its starter. Finally it answers each new
 * WebView load with onPageFinished and notes new dialogs. Once the top screen has been quiet for
 * 600 ms, run reports it, offers it once to the User, and then tests the caller's predicate.
 */
package com.lv.imanara;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lv.imanara.core.base.logic.MACommonResourceHtmlActivity;
import com.lv.imanara.module.basic.IntroductionActivity;
import com.lv.imanara.module.basic.TermsOfUseActivity;
import com.mv.tokai.R;
import com.mv.tokai.memberregister.MemberRegisterActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part (what Android does around the app) under Robolectric: starts each screen the app starts, covers and
 * resumes screens, destroys finished ones and hands their results to their starters, plays the WebView's page-finished
 * call, and lets a user act on a screen that waits for one. Every step goes to {@link #log} (and out, if given).
 */
public class AppHost {

    /** The user: acts on a waiting screen through its own controls and says what it did (null: does nothing). */
    public interface User {
        /**
         * Returns a short description of the action, or null if nothing was done on this screen;
         * run then goes on to its until test.
         */
        String act(Activity screen, AppHost host);
    }

    /** The user of a first launch: starts after the introduction page, agrees to the terms, skips card registration, allows permissions. */
    public static final User FIRST_LAUNCH = (screen, host) -> host.asked != null ? host.allowPermissions()
            : screen instanceof IntroductionActivity ? host.tapPage(screen, "finish")
            : screen instanceof TermsOfUseActivity ? host.tap(screen, R.id.agree_button)
            : screen instanceof MemberRegisterActivity ? host.tap(screen, R.id.member_register_skip) : null;

    /**
     * One started activity: its controller, the activity that started it, and the intent and
     * request code (-1 when not started for a result) used to hand its result back. page is the
     * last WebView load already answered with onPageFinished. The flags mark a stopped screen, one
     * already printed, and one already offered to the User.
     */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Activity starter;
        Intent intent;
        int requestCode = -1;
        Object page;
        boolean stopped, reported, acted;
    }

    /**
     * Every step in order, readable by callers after a run.
     */
    public final List<String> log = new ArrayList<>();
    private final List<Screen> stack = new ArrayList<>();
    /** The request code of each started intent, as recorded beside the start */
    private final Map<Intent, Integer> requestCodes = new IdentityHashMap<>();
    private final PrintStream out;
    private Dialog dialog;
    /** The permission request the system's dialog shows */
    private Screen asked;
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    public AppHost(PrintStream out) {
        this.out = out;
    }

    public Activity launch(Intent intent) {
        // No starter and request code -1: the first screen covers nothing and returns no result.
        start(intent, null, -1);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Closes every screen (top first), as when the app's task goes away. */
    public void end() {
        while (!stack.isEmpty()) {
            Screen s = stack.remove(stack.size() - 1);
            if (!s.stopped) {
                // A screen not already stopped is paused and stopped before destroy, keeping the
                // usual lifecycle order on teardown.
                s.controller.pause().stop();
            }
            s.controller.destroy();
        }
        dialog = null;
        asked = null;
    }

    public Dialog dialog() {
        return dialog;
    }

    /** Plays the host until the screen on top is quiet and meets until (returned), the app has no screen (null) or time is up. */
    public Activity run(Predicate<Activity> until, User user, long millis) {
        // quiet holds the time of the last change and starts at the call time, so the first report
        // waits at least 600 ms.
        long end = System.currentTimeMillis() + millis, quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            if (step()) {
                quiet = System.currentTimeMillis();
            }
            if (stack.isEmpty()) {
                say("no screen left");
                return null;
            }
            Screen s = stack.get(stack.size() - 1);
            // A change within the last 600 ms means the screen may still be settling, so the loop
            // returns to step without reporting or acting.
            if (System.currentTimeMillis() - quiet < 600) {
                continue;
            }
            report(s);
            // acted is set before the call, so each screen is offered to the user at most once,
            // even when act returns null. A non-null answer resets quiet so its effects settle
            // before the predicate is tried.
            if (user != null && !s.acted) {
                s.acted = true;
                String did = user.act(s.controller.get(), this);
                if (did != null) {
                    say("user: " + did);
                    quiet = System.currentTimeMillis();
                    continue;
                }
            }
            if (until.test(s.controller.get())) {
                return s.controller.get();
            }
        }
        // On timeout whatever is on top is returned without the until test.
        return top();
    }

    /** One turn: the main looper runs, started screens come up, finished ones go, pages finish loading, dialogs show. */
    private boolean step() {
        try {
            // The 50 ms pause lets work on other threads post to the main looper before it is
            // idled.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        boolean changed = false;
        // A pass repeats while it started or finished a screen, and changed ends true if any pass
        // did.
        for (boolean more = true; more; changed |= more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            List<Intent> started = new ArrayList<>();
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                started.add(i);
            }
            Collections.reverse(started);
            // each start is recorded again with its request code just after, maybe from the starter's thread: pair them
            for (long end = System.currentTimeMillis() + 2000; top() != null && !requestCodes.keySet().containsAll(started)
                    && System.currentTimeMillis() < end; LockSupport.parkNanos(1_000_000)) {
                for (ShadowActivity.IntentForResult r; (r = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
                    requestCodes.put(r.intent, r.requestCode);
                }
            }
            for (Intent i : started) {
                more = true;
                Integer code = requestCodes.remove(i);
                // top() is read per intent, so within one batch each later intent gets the screen
                // pushed just before it as its starter. Permission requests and outside intents
                // push nothing.
                start(i, top(), code == null ? -1 : code);
            }
            // one finished screen a turn: its result may start the next screen
            for (int n = stack.size() - 1; n >= 0 && !more; n--) {
                if (stack.get(n).controller.get().isFinishing()) {
                    more = true;
                    finish(stack.get(n));
                }
            }
        }
        Activity top = top();
        WebView web = top == null ? null : find(top.getWindow().getDecorView(), WebView.class);
        // Compared by reference with the load already answered, so each new load record on the top
        // screen's WebView gets exactly one onPageFinished.
        if (web != null && shadowOf(web).getLastLoadDataWithBaseURL() != stack.get(stack.size() - 1).page) {
            ShadowWebView.LoadDataWithBaseURL load = shadowOf(web).getLastLoadDataWithBaseURL();
            stack.get(stack.size() - 1).page = load;
            shadowOf(web).getWebViewClient().onPageFinished(web, load.baseUrl);
            changed = true;
        }
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing dialog that differs from the last one noted is logged, so each dialog is
        // printed once.
        if (d != null && d != dialog && d.isShowing()) {
            dialog = d;
            say("dialog: " + texts(d.getWindow().getDecorView()));
            changed = true;
        }
        return changed;
    }

    private void start(Intent intent, Activity starter, int requestCode) {
        Screen s = new Screen();
        s.intent = intent;
        s.starter = starter;
        s.requestCode = requestCode;
        // A permission request builds no activity. It is held in asked until allowPermissions
        // answers it, and the screen under it is neither reported nor stopped.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            asked = s;
            say("system asks for permissions " + Arrays.toString(intent.getStringArrayExtra(PERMISSION_NAMES)));
            return;
        } else if (intent.getComponent() == null) {
            say("outside the app: " + intent);
            return;
        }
        // A starter comes from top(), so the stack is not empty and its top is the screen being
        // covered. A finishing starter is not stopped here; finish stops it later.
        if (starter != null) {
            Screen covered = stack.get(stack.size() - 1);
            report(covered);
            if (!covered.stopped && !starter.isFinishing()) {
                covered.controller.pause().stop();
                covered.stopped = true;
            }
        }
        try {
            // The activity class must be on the test classpath; a missing class ends the run with
            // IllegalStateException.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            say("start " + cls.getSimpleName() + (s.requestCode >= 0 ? " for result " + s.requestCode : "")
                    + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
            // setup drives create, start, post-create, resume and visible, so the new screen is
            // running when it is pushed.
            s.controller = Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        stack.add(s);
    }

    private void finish(Screen s) {
        report(s);
        Activity a = s.controller.get();
        // Read before removal; only finishing the top screen brings the one below back.
        boolean wasTop = a == top();
        if (!s.stopped) {
            s.controller.pause().stop();
        }
        s.controller.destroy();
        stack.remove(s);
        say("finished " + a.getClass().getSimpleName() + (s.requestCode >= 0 ? " result " + shadowOf(a).getResultCode() : ""));
        if (wasTop && !stack.isEmpty()) {
            Screen back = stack.get(stack.size() - 1);
            // The screen below comes back only if it was stopped and is not finishing itself. The
            // result is delivered between restart and resume, and only to the screen that started
            // this one with a request code.
            if (back.stopped && !back.controller.get().isFinishing()) {
                back.controller.restart();
                if (s.requestCode >= 0 && back.controller.get() == s.starter) {
                    shadowOf(s.starter).receiveResult(s.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                }
                back.controller.resume();
                back.stopped = false;
            }
        }
    }

    /** Prints a screen once: class, toolbar title, visible texts, its page's URL and text. */
    private void report(Screen s) {
        // reported limits printing to once per screen, whether the call comes from run, start or
        // finish.
        if (s.reported) {
            return;
        }
        s.reported = true;
        Activity a = s.controller.get();
        View bar = a.findViewById(R.id.tool_bar);
        // A toolbar that is absent, of another type or not shown prints "(no toolbar)".
        String title = bar instanceof android.support.v7.widget.Toolbar && bar.isShown()
                ? "「" + ((android.support.v7.widget.Toolbar) bar).getTitle() + "」" : "(no toolbar)";
        say("screen " + a.getClass().getSimpleName() + " | title: " + title + " | texts: " + texts(a.getWindow().getDecorView()));
        if (a instanceof MACommonResourceHtmlActivity) {
            say("  page " + ((MACommonResourceHtmlActivity) a).getPageUrl() + " | " + pageText(a));
            String sent = shadowOf(find(a.getWindow().getDecorView(), WebView.class)).getLastEvaluatedJavascript();
            if (sent != null) {
                // Long scripts are cut to their first 300 characters plus an ellipsis.
                say("  last sent to the page: " + (sent.length() < 300 ? sent : sent.substring(0, 300) + "…"));
            }
        }
    }

    /** The user allows what the system's permission dialog asks. */
    public String allowPermissions() {
        // Needs asked to be set. Every named permission is granted in the shadow application and
        // reported to the starter as granted, with the request's own code.
        String[] names = asked.intent.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        Screen s = asked;
        // Cleared before the callback, so FIRST_LAUNCH stops choosing allowPermissions once this
        // request is answered.
        asked = null;
        s.starter.onRequestPermissionsResult(s.requestCode, names, results);
        return "allows " + Arrays.toString(names);
    }

    /** The user taps the view with this id. */
    public String tap(Activity screen, int id) {
        View v = screen.findViewById(id);
        v.performClick();
        // Non-TextViews get no text part; the id's resource entry name is always added.
        return "taps " + (v instanceof TextView ? "「" + ((TextView) v).getText() + "」" : "") + " (" + screen.getResources().getResourceEntryName(id) + ")";
    }

    /** The user taps the page's element with this id: its data-route is called with its data-param-* values (ma_bridge.js). */
    public String tapPage(Activity screen, String elementId) {
        WebView web = find(screen.getWindow().getDecorView(), WebView.class);
        // Takes the first element whose attributes hold the given id, capturing tag name,
        // attributes and inner text. The back-reference requires the matching closing tag, and
        // DOTALL lets the content span lines.
        Matcher m = Pattern.compile("<(\\w+)([^>]*\\bid=\"" + elementId + "\"[^>]*)>(.*?)</\\1>", Pattern.DOTALL)
                .matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
        if (!m.find()) {
            // Null when the element is not on the last loaded page, so run treats the user as
            // having done nothing.
            return null;
        }
        Matcher attr = Pattern.compile("data-(route|param-[\\w-]+)=\"([^\"]*)\"").matcher(m.group(2));
        Map<String, String> params = new HashMap<>();
        while (attr.find()) {
            // data-route is kept under the empty key, and data-param- names lose their
            // six-character "param-" prefix and are upper-cased. For example data-route="next"
            // data-param-step-no="2" gives route next and {"STEP-NO":"2"}.
            params.put(attr.group(1).equals("route") ? "" : attr.group(1).substring(6).toUpperCase(), attr.group(2));
        }
        // Taking the route out leaves only the parameters for the JSON argument; with no
        // data-route, route is null.
        String route = params.remove("");
        ((MACommonResourceHtmlActivity.JsBridge) shadowOf(web).getJavascriptInterface(MACommonResourceHtmlActivity.JS_INTERFACE_NAME))
                .callRoute(route, new JSONObject(params).toString());
        return "taps page button 「" + m.group(3).trim() + "」 (route " + route + ")";
    }

    private static String pageText(Activity screen) {
        WebView web = find(screen.getWindow().getDecorView(), WebView.class);
        ShadowWebView.LoadDataWithBaseURL load = web == null ? null : shadowOf(web).getLastLoadDataWithBaseURL();
        // Drops head, script and style elements with their content, then every remaining tag, then
        // collapses whitespace to single spaces.
        return load == null ? "" : load.data.replaceAll("(?s)<(head|script|style)\\b.*?</\\1>", " ")
                .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    /** The texts of the shown TextViews (and buttons) under this view. */
    public static List<String> texts(View v) {
        List<String> texts = new ArrayList<>();
        // A view that is not visible hides its whole subtree; line breaks in texts become spaces.
        if (v.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString().replace('\n', ' '));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return texts;
    }

    /**
     * Depth-first search, checking a parent before its children; returns the first match or null.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void say(String step) {
        // Every message is kept in log, and also printed when a stream was given.
        log.add(step);
        if (out != null) {
            out.println(step);
        }
    }
}
