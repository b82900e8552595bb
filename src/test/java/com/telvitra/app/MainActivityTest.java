/*
 * Robolectric tests for MainActivity that drive its WebView callbacks directly and read the
 * results from shadows: the loaded URL, started intents, evaluated scripts, toasts and the main
 * looper's queue. Timed behaviour is checked by advancing the paused main looper with idleFor and
 * reading how far off the next queued task is. This pins the exact delays of retries, the battery
 * prompt, audio resume and diagnostics. Each test launches its own activity through setup(), so
 * launch work runs before any assertion. call() is shared with AudioPlaybackServiceTest to invoke
 * the page bridge reflectively.
 */
package com.telvitra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The start page the launch must load; the share URLs and the host check are built on it.
     */
    private static final String SITE = "https://social-app.example/";

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static ShadowLooper mainLooper() {
        return shadowOf(Looper.getMainLooper());
    }

    private static void idleFor(long millis) {
        mainLooper().idleFor(Duration.ofMillis(millis));
    }

    /**
     * Only the URL and the main-frame flag vary; everything else answers as a user-clicked GET
     * with no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A host lookup failure, used for every error the retry test reports.
     */
    private static final WebResourceError ERROR = new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    @Test
    public void launchLoadsTheSiteAndStartsTheService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webView(activity);
        assertTrue(webView instanceof MediaWebView);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(SITE, shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // The app's marker is appended to WebView's own user agent, so only the ending is checked.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" TelvitraApp/1.0"));
        assertNotNull(shadow.getJavascriptInterface("TelvitraNative"));
        assertNotNull(shadow.getWebViewClient());
        assertNotNull(shadow.getWebChromeClient());
        // The first started service is INIT, the same intent AudioPlaybackServiceTest creates its
        // service from.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(AudioPlaybackService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.telvitra.app.INIT", started.getAction());
        // 1001 is the request code of the permission request made at launch.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void sharedMediaOpensTheUploadPageAtLaunchAndWhileRunning() {
        Intent image = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/1"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, image).setup();
        ShadowWebView shadow = shadowOf(webView(controller.get()));
        assertEquals(SITE + "upload?file=content%3A%2F%2Fmedia%2F1", shadow.getLastLoadedUrl());

        // Neither a text share nor a media share without EXTRA_STREAM loads anything, so the URL
        // stays at the first upload.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("audio/mpeg"));
        assertEquals(SITE + "upload?file=content%3A%2F%2Fmedia%2F1", shadow.getLastLoadedUrl());

        // A share made while the app is running arrives through onNewIntent and replaces the page.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/2")));
        assertEquals(SITE + "upload?file=content%3A%2F%2Fmedia%2F2", shadow.getLastLoadedUrl());
    }

    @Test
    public void nonWebLinksLeaveTheWebView() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Drops the activities the launch started, so the next one read is the one the link opens.
        shadowOf(activity).clearNextStartedActivities();

        // Returning true keeps the WebView from loading the mailto link; an ACTION_VIEW intent
        // marked BROWSABLE opens it outside instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:hi@social-app.example", true)));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("mailto:hi@social-app.example", sent.getDataString());
        assertTrue(sent.hasCategory(Intent.CATEGORY_BROWSABLE));

        // A URL on the site stays in the WebView: the call returns false and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(SITE + "feed", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backWalksTheHistoryThenCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView shadow = shadowOf(webView(activity));
        // While history remains, back calls goBack and the activity stays open; once canGoBack is
        // false it finishes without another goBack.
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadow.setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    /** Milliseconds until the main looper's next task, or -1 when none is pending. */
    private static long nextTaskDelay() {
        // getNextScheduledTaskTime is an uptime instant, zero when the queue is empty. For
        // example, a task at 10000 ms seen at 6000 ms gives 4000.
        Duration next = mainLooper().getNextScheduledTaskTime();
        return next.isZero() ? -1 : next.toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void failedMainFrameIsRetriedWithBackoff() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webView(activity);
        ShadowWebView shadow = shadowOf(webView);
        WebViewClient client = shadow.getWebViewClient();
        // The battery prompt at 5 s is part of this work, so afterwards it no longer shows as the
        // next task.
        idleFor(6000); // the launch's own delayed work
        String failed = SITE + "feed";

        // The retry delay doubles from 4 s and is capped at 30 s: 4, 8, 16, then 32 clipped to 30,
        // for eight retries in all.
        long[] delays = {4000, 8000, 16000, 30000, 30000, 30000, 30000, 30000};
        for (long delay : delays) {
            client.onReceivedError(webView, request(failed, true), ERROR);
            // The retry is the only queued task, so its delay is read straight off the looper.
            assertEquals(delay, nextTaskDelay());
            client.onPageFinished(webView, failed); // the error page's own finish keeps the retry
            idleFor(delay);
            assertEquals(failed, shadow.getLastLoadedUrl());
            // The retried load starting again for the same URL keeps the failure count, which is
            // why the delays keep growing.
            client.onPageStarted(webView, failed, null);
        }
        // The ninth error in a row schedules nothing.
        client.onReceivedError(webView, request(failed, true), ERROR);
        assertEquals("gives up after 8 retries", -1, nextTaskDelay());
        // After giving up, the next error starts a fresh count, again at 4 s.
        client.onReceivedError(webView, request(failed, true), ERROR);
        assertEquals("starts again from 4 s", 4000, nextTaskDelay());

        // Starting a different URL removes the pending retry.
        client.onPageStarted(webView, SITE + "other", null);
        assertEquals("another URL cancels the retry", -1, nextTaskDelay());

        client.onReceivedError(webView, request(failed, true), ERROR);
        assertEquals("the count was cleared", 4000, nextTaskDelay());
        // Loading SITE here sets a last URL that any stray retry of the failed URL would
        // overwrite.
        webView.loadUrl(SITE);
        client.onPageStarted(webView, failed, null);
        // Unlike a finish right after an error, a finish that follows a start for the same URL
        // counts as success and cancels the retry.
        client.onPageFinished(webView, failed);
        idleFor(30000);
        assertEquals("a finished page cancels the retry", SITE, shadow.getLastLoadedUrl());

        // Errors on sub-resources, which are not the main frame, never queue a retry.
        client.onReceivedError(webView, request(SITE + "image.png", false), ERROR);
        assertEquals("sub-resources are not retried", -1, nextTaskDelay());
    }

    @Test
    public void pageIsKeptVisibleAndAudioResumed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = webView(controller.get());
        ShadowWebView shadow = shadowOf(webView);
        // Runs the first half second of queued launch work before pausing.
        idleFor(500);
        controller.pause();
        // Pausing evaluates the script marked __telvitraVisibilityFixed at once.
        assertTrue(shadow.getLastEvaluatedJavascript().contains("__telvitraVisibilityFixed"));
        controller.resume();
        // On resume that script runs again straight away, and the audio resume script follows 500
        // ms later: not at 499 ms, but at 500 ms.
        idleFor(499);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("__telvitraVisibilityFixed"));
        idleFor(1);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("Audio resume attempt completed"));

        // Every finished page gets the visibility script again.
        shadow.getWebViewClient().onPageFinished(webView, SITE);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("__telvitraVisibilityFixed"));
    }

    /**
     * Invokes every declared method with that name using the same arguments, opening access first.
     * It then idles the main looper, so work the call queued there is done before the caller
     * checks.
     */
    static void call(Object bridge, String name, Object... args) throws Exception {
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(bridge, args);
            }
        }
        mainLooper().idle();
    }

    @Test
    public void pageReportsPlaybackFromItsOwnHostOnly() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webView(activity);
        Object bridge = shadowOf(webView).getJavascriptInterface("TelvitraNative");
        // Drops the INIT start so the next intent read is the update's.
        shadowOf(activity).clearStartedServices();

        call(bridge, "updateState", true, "Song", "Singer", SITE + "art.jpg");
        Intent update = shadowOf(activity).getNextStartedService();
        assertEquals("com.telvitra.app.UPDATE", update.getAction());
        assertEquals(AudioPlaybackService.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("playing", false));
        // A playing update asks the service to run in the foreground.
        assertTrue(update.getBooleanExtra("fgs", false));
        assertEquals("Song", update.getStringExtra("title"));
        assertEquals("Singer", update.getStringExtra("artist"));
        assertEquals(SITE + "art.jpg", update.getStringExtra("artwork"));

        call(bridge, "updateState", false, "Song", "Singer", null);
        // A paused update sets fgs false; the default of true makes the assertion fail if the
        // extra is missing.
        assertFalse(shadowOf(activity).getNextStartedService().getBooleanExtra("fgs", true));
        call(bridge, "stopPlayback");
        assertEquals("com.telvitra.app.STOP", shadowOf(activity).getNextStartedService().getAction());

        // The loaded host only ends with the site's host name, and neither bridge call then starts
        // a service, so a matching ending is not enough.
        webView.loadUrl("https://evilsocial-app.example/");
        call(bridge, "updateState", true, "Song", "Singer", null);
        call(bridge, "stopPlayback");
        assertNull(shadowOf(activity).getNextStartedService());
    }

    private static boolean askedForExemption(MainActivity activity) {
        // Drains every started activity, returning at the first battery-optimization request after
        // checking that it targets this package.
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(started.getAction())) {
                assertEquals("package:com.telvitra.app", started.getDataString());
                return true;
            }
        }
        return false;
    }

    @Test
    public void batteryExemptionIsAskedOnce() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The prompt is timed 5 s after launch: nothing at 4900 ms, asked at 5000 ms.
        idleFor(4900);
        assertFalse(askedForExemption(first));
        idleFor(100);
        assertTrue(askedForExemption(first));
        // The flag is stored in the telvitra preferences, which persist across activities within
        // one test.
        assertTrue(first.getSharedPreferences("telvitra", Context.MODE_PRIVATE).getBoolean("battery_opt_asked", false));

        // A second launch reads the flag and does not ask again.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(5000);
        assertFalse(askedForExemption(second));
    }

    @Test
    public void anExemptAppIsNotAsked() {
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        // Already exempt: the prompt is skipped, yet the flag is still set.
        shadowOf(power).setIgnoringBatteryOptimizations("com.telvitra.app", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(5000);
        assertFalse(askedForExemption(activity));
        assertTrue(activity.getSharedPreferences("telvitra", Context.MODE_PRIVATE).getBoolean("battery_opt_asked", false));
    }

    @Test
    public void cacheIsClearedOnlyForANewBuild() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The stamp compared is the package's lastUpdateTime; a first launch has none stored, so
        // the cache is cleared and the stamp saved.
        long stamp = first.getPackageManager().getPackageInfo(first.getPackageName(), 0).lastUpdateTime;
        assertTrue(shadowOf(webView(first)).wasClearCacheCalled());
        assertEquals(stamp, first.getSharedPreferences("telvitra", Context.MODE_PRIVATE).getLong("last_build_stamp", -1));

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The stamp is the same on the second launch, so the cache is kept.
        assertFalse(shadowOf(webView(second)).wasClearCacheCalled());
    }

    @Test
    public void diagnosticsRunAfterEachPageAndToastInDebugBuilds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webView(activity);
        ShadowWebView shadow = shadowOf(webView);
        shadow.getWebViewClient().onPageFinished(webView, SITE);
        // Diagnostics run 2500 ms after a page finishes: absent at 2499 ms, present at 2500 ms.
        idleFor(2499);
        assertFalse(shadow.getLastEvaluatedJavascript().contains("pwa-media-session"));
        idleFor(1);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("pwa-media-session"));

        // evaluateJavascript returns its value JSON-encoded, so the object arrives as a quoted
        // string with escaped inner quotes.
        String result = "\"{\\\"media\\\":\\\"object\\\",\\\"bridge\\\":\\\"undefined\\\","
                + "\\\"script\\\":\\\"" + SITE + "pwa-media-session.js?v=3\\\"}\"";
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(result);
        // A non-debuggable build shows nothing for the same result.
        assertEquals(0, ShadowToast.shownToastCount());

        // Setting the debuggable flag on the live ApplicationInfo makes the same callback toast,
        // so the flag is read when the result arrives.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(result);
        // Each toast line pairs a checked name with its verdict: object gives OK, undefined gives
        // MISSING, and a script URL carrying v= gives v= OK.
        assertEquals("__telvitraMedia: OK\nTelvitraNative: MISSING\nscript: v= OK", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageTitleBecomesTheActionBarTitle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webView(activity);
        // The chrome client copies each received title to the action bar.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Feed");
        assertEquals("Feed", activity.getSupportActionBar().getTitle().toString());
    }
}
