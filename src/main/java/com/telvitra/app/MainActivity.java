package com.telvitra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * WebView wrapper for the TelviTra site, with background audio playback and
 * Bluetooth / lock-screen / notification media controls (AudioPlaybackService).
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "TelvitraApp";
    private static final String TELVITRA_URL = "https://social-app.example/";

    private WebView webView;
    private final BroadcastReceiver mediaEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onCreate and unregistered in onDestroy; broadcasts without an "event"
            // extra are dropped.
            String event = intent.getStringExtra("event");
            if (event == null) return;
            handleMediaEvent(event);
        }
    };
    // Retry state for transient main-frame load errors (flaky/offline network)
    private int retryCount = 0;
    /**
     * Kept so a pending retry can be cancelled before another is posted, or when the user
     * navigates elsewhere.
     */
    private Runnable retryRunnable;
    /**
     * Null means no retry is pending; onPageStarted uses this URL to tell the retry itself from a
     * new navigation.
     */
    private String retryUrl;
    /**
     * Set by a main-frame error and cleared by the next page start, so the error page's own
     * onPageFinished keeps the retry state.
     */
    private boolean loadFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        // Settings and clients must be in place before handleIntent, because a share intent calls
        // loadUrl on this WebView.
        setupWebView();
        // A share intent's loadUrl comes after the main URL load in setupWebView, so it replaces
        // that load.
        handleIntent(getIntent());
        initAudioService();

        // Listen for media control events from the background service (BT headset, notification, media keys)
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mediaEventReceiver, new IntentFilter("com.telvitra.app.MEDIA_EVENT"));

        requestNotificationPermission();
        maybeRequestBatteryExemption();
    }

    /**
     * Asks once, five seconds after launch, for exemption from battery
     * optimization so the page keeps running in the background.
     */
    private void maybeRequestBatteryExemption() {
        // Posted on the WebView so it runs on the UI thread, 5000 ms after launch.
        webView.postDelayed(() -> {
            try {
                android.content.SharedPreferences prefs = getSharedPreferences("telvitra", MODE_PRIVATE);
                if (prefs.getBoolean("battery_opt_asked", false)) return;
                // Below API 23 no flag is stored, so this check runs again on every launch.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return;
                android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
                // Already being exempt counts as asked, so the prompt is never shown later.
                if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    prefs.edit().putBoolean("battery_opt_asked", true).apply();
                    return;
                }
                // The flag is written before startActivity, so a failed or dismissed prompt is not
                // repeated on the next launch.
                prefs.edit().putBoolean("battery_opt_asked", true).apply();
                Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        android.net.Uri.parse("package:" + getPackageName()));
                startActivity(i);
            } catch (Exception e) {
                // Never crash over it.
                Log.w(TAG, "battery exemption request failed: " + e);
            }
        }, 5000);
    }

    /**
     * Android 13+ requires runtime permission for notifications, which carry
     * the media controls. Request it once up front.
     */
    private void requestNotificationPermission() {
        // Below API 33 notifications need no runtime permission, so nothing is asked.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // Request code 1001 identifies this request in any permission result callback.
                requestPermissions(
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        1001);
            }
        }
    }

    /**
     * Translate a media action broadcast from AudioPlaybackService into a JS call
     * on window.__telvitraMedia (provided by pwa-media-session.js), falling back
     * to the page's audio/video elements when that object is missing.
     */
    private void handleMediaEvent(String event) {
        if (webView == null) return;

        String action;
        // Only these five fixed words are ever spliced into the script text; any other event
        // returns before a script is built.
        switch (event) {
            case "play":   action = "play"; break;
            case "pause":  action = "pause"; break;
            case "toggle": action = "toggle"; break;
            case "next":   action = "next"; break;
            case "prev":   action = "prev"; break;
            default: return;
        }

        // stop() grants a 400 ms pause window first, because the pause() patch from
        // injectVisibilityOverride blocks any pause outside that window. The fallback picks a
        // playing element, then one with a known duration, then the first match, skipping elements
        // under .vpv or .thumbs-wrapper and muted looping ones.
        final String js =
            "javascript:(function(){" +
            "console.log('[Native] BT " + action + "');" +
            "var m = window.__telvitraMedia;" +
            "if (m && typeof m." + action + " === 'function') { m." + action + "(); return; }" +
            "console.warn('[Native] window.__telvitraMedia missing - pwa-media-session.js is not deployed or is outdated');" +
            // Best-effort fallback for pages without pwa-media-session.js;
            // it handles play/pause/toggle only, not next/prev.
            "function real(){var els = [].slice.call(document.querySelectorAll('audio,video'));" +
              "els = els.filter(function(e){if (e.closest && (e.closest('.vpv') || e.closest('.thumbs-wrapper'))) return false;" +
              "if (e.muted && e.loop) return false;return true;});" +
              "for (var i=0;i<els.length;i++) if (!els[i].paused) return els[i];" +
              "for (var i=0;i<els.length;i++) if (els[i].duration > 0) return els[i];" +
              "return els[0] || null;}" +
            "var a = real();" +
            "if (!a) { console.warn('[Native] no media element for " + action + "'); return; }" +
            "function stop(){if (typeof window.__telvitraPermitPause === 'function') window.__telvitraPermitPause(400);" +
            "else window.__telvitraUserPaused = true;a.pause();}" +
            "var act = '" + action + "';" +
            "if (act === 'play') { if (a.paused) a.play(); }" +
            "else if (act === 'pause') { if (!a.paused) stop(); }" +
            "else if (act === 'toggle') { if (a.paused) a.play(); else stop(); }" +
            "else { console.warn('[Native] " + action + " requires pwa-media-session.js'); }" +
            "})();";

        // evaluateJavascript must be called on the UI thread, hence the post.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    private void setupWebView() {
        WebSettings ws = webView.getSettings();

        // JavaScript
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(true);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Media: allow playback without a user gesture
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);

        // Performance
        ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);

        // User agent
        ws.setUserAgentString(ws.getUserAgentString() + " TelvitraApp/1.0");

        // Enable debugging in debug builds
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Register the media bridge so JS (pwa-media-session.js) can push play/pause state
        // to the native foreground service for lock-screen / Bluetooth controls.
        webView.addJavascriptInterface(new MediaBridge(), "TelvitraNative");

        // WebView clients
        webView.setWebViewClient(new TelvitraWebViewClient());
        webView.setWebChromeClient(new TelvitraWebChromeClient());

        // Wipe the WebView cache whenever the app build changes.
        clearCacheOnUpgrade();

        // Load the main URL
        webView.loadUrl(TELVITRA_URL);
    }

    @Override
    public void onBackPressed() {
        // WebView history is walked first; the activity closes only when there is nothing to go
        // back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A share intent arriving while the activity exists is handled the same way as one at
        // launch.
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        injectVisibilityOverride(); // Re-inject on every resume
        
        // Try to resume audio after a short delay
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 500 ms after resume, so the page can settle before playback is restarted.
                resumeAudioPlayback();
            }
        }, 500);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Inject visibility override to prevent page from knowing it's in background
        injectVisibilityOverride();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Inject override whenever focus is lost
        if (!hasFocus) {
            injectVisibilityOverride();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mediaEventReceiver);
        } catch (Exception ignored) {}
        // The service is not stopped here - audio may still be playing.
    }

    /**
     * Security gate for the native media bridge: only honour messages from our
     * own origin. WebView exposes window.TelvitraNative to every page it loads,
     * so the origin is re-validated at message time.
     */
    private boolean isTrustedOrigin() {
        if (webView == null) return false;
        String url = webView.getUrl();
        if (url == null) return false;
        android.net.Uri u = android.net.Uri.parse(url);
        // getHost() is null for URLs without an authority, such as about:blank, and those are
        // rejected.
        String host = u.getHost();
        // Exact host or any subdomain: "m.social-app.example" passes, "evilsocial-app.example"
        // fails because the suffix includes the leading dot.
        return host != null && (host.equals("social-app.example") || host.endsWith(".social-app.example"));
    }

    /**
     * Compare the APK's lastUpdateTime with a stored value; on mismatch, wipe the
     * WebView cache so stale JS/CSS are never served from a previous build.
     */
    private void clearCacheOnUpgrade() {
        // Runs before the first loadUrl in setupWebView, so the initial page is fetched after the
        // wipe.
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("telvitra", MODE_PRIVATE);
            // lastUpdateTime changes on every install or update of the package, so it serves as a
            // build stamp.
            long lastUpdate = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
            // The default -1 never equals a real timestamp, so the first launch also clears the
            // cache.
            if (prefs.getLong("last_build_stamp", -1) != lastUpdate) {
                webView.clearCache(true);
                // Stored only after clearCache returns; if it throws, the next launch tries again.
                prefs.edit().putLong("last_build_stamp", lastUpdate).apply();
                Log.w(TAG, "new app build detected - WebView cache cleared");
            }
        } catch (Exception e) {
            Log.w(TAG, "cache check failed: " + e);
        }
    }

    /**
     * Dump runtime state of the media-control stack after each page load:
     * always to logcat, and as a toast in debug builds.
     */
    private void logPageDiagnostics() {
        if (webView == null) return;
        // 2500 ms after onPageFinished, giving page scripts time to define the globals being
        // probed.
        webView.postDelayed(() -> {
            if (webView == null) return;
            String js =
                "(function(){try{return JSON.stringify({"
                + "url: location.href,"
                + "media: typeof window.__telvitraMedia,"
                + "bridge: typeof window.TelvitraNative,"
                + "ws: typeof window.ws,"
                + "player: typeof window.player,"
                + "els: document.querySelectorAll('audio,video').length,"
                + "script: (function(){var s=[].slice.call(document.scripts).map(function(x){return x.src;})"
                + ".filter(function(x){return x.indexOf('pwa-media-session')>=0;});return s[0]||'ABSENT';})()"
                + "});}catch(e){return '\"'+e+'\"';}})();";
            // The callback value is JSON-encoded, so the stringified object arrives as a quoted
            // string with escaped quotes.
            webView.evaluateJavascript(js, res -> {
                Log.w(TAG, "PAGE DIAG " + res);
                showDiagToast(res);
            });
        }, 2500);
    }

    private void showDiagToast(String s) {
        // Debug builds only.
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
        if (s == null) return;
        // Both escaped and plain forms are matched because the result may arrive as a JSON string
        // wrapping the JSON object.
        boolean hasMedia = s.contains("\\\"media\\\":\\\"object\\\"") || s.contains("\"media\":\"object\"");
        boolean hasBridge = s.contains("\\\"bridge\\\":\\\"object\\\"") || s.contains("\"bridge\":\"object\"");
        // A "?v=" query on the script URL is expected; without it the toast reports stale HTML.
        boolean hasVer = s.contains("pwa-media-session.js?v=");
        boolean hasScript = s.contains("pwa-media-session");
        String msg = "__telvitraMedia: " + (hasMedia ? "OK" : "MISSING")
                + "\nTelvitraNative: " + (hasBridge ? "OK" : "MISSING")
                + "\nscript: " + (hasScript ? (hasVer ? "v= OK" : "NO ?v= (stale HTML)") : "ABSENT");
        android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_LONG).show();
    }


    /** Inject visibility override to keep audio playing in background. May be called repeatedly. */
    private void injectVisibilityOverride() {
        if (webView == null) return;
        // The __telvitraVisibilityFixed flag makes repeat calls no-ops within one document; a new
        // page starts without it. The pause() patch sits on the prototypes, so it covers every
        // audio and video element, including ones created later. Example:
        // __telvitraPermitPause(400) at t=1000 allows pauses until t=1400; ms defaults to 400. The
        // click listener uses the capture phase, so the permit is set before the page's own
        // handlers call pause().
        String js = "javascript:(function() {" +
            "if (window.__telvitraVisibilityFixed) return;" +
            "window.__telvitraVisibilityFixed = true;" +
            // Override document.hidden
            "Object.defineProperty(document, 'hidden', {get: function() { return false; },configurable: true});" +
            // Override document.visibilityState
            "Object.defineProperty(document, 'visibilityState', {get: function() { return 'visible'; },configurable: true});" +
            // visibilitychange, blur, focus and beforeunload listeners are not
            // intercepted: the getters above already report 'visible', and
            // unwanted pauses are handled by the pause() interception below.
            // Keep HTMLMediaElement playing when backgrounded by intercepting pause().
            // Permission is a wall-clock deadline rather than a boolean, since
            // background timers are throttled.
            "window.__telvitraPauseUntil = window.__telvitraPauseUntil || 0;" +
            "window.__telvitraPauseAllowed = function() {" +
            "return Date.now() < (window.__telvitraPauseUntil || 0);" +
            "};" +
            "window.__telvitraPermitPause = function(ms) {" +
            "window.__telvitraPauseUntil = Date.now() + (ms || 400);" +
            "window.__telvitraUserPaused = true;" +
            "};" +
            "var origAudioPause = HTMLAudioElement.prototype.pause;" +
            "HTMLAudioElement.prototype.pause = function() {" +
            "if (window.__telvitraPauseAllowed()) {" +
            "origAudioPause.call(this);" +
            "} else {" +
            "console.log('Telvitra: blocked automatic audio pause');" +
            "}" +
            "};" +
            "var origVideoPause = HTMLVideoElement.prototype.pause;" +
            "HTMLVideoElement.prototype.pause = function() {" +
            "if (window.__telvitraPauseAllowed()) {" +
            "origVideoPause.call(this);" +
            "} else {" +
            "console.log('Telvitra: blocked automatic video pause');" +
            "}" +
            "};" +
            // Mark user-initiated pauses so we still allow real pause button clicks.
            // .ws-btn is the WaveSurfer transport button.
            "document.addEventListener('click', function(e) {" +
            "var t = e.target;" +
            "if (t && t.closest && t.closest('.pause-btn, .pause-button, .ws-btn, .vjs-big-play-button, .vjs-control-bar .vjs-play-control, [data-action=\"pause\"]')) {" +
            "window.__telvitraPermitPause(400);" +
            "}" +
            "}, true);" +
            "console.log('Telvitra visibility override injected');" +
            "})();";
        // Called from onResume, onPause, focus loss and onPageFinished; the flag guard keeps
        // repeat calls cheap.
        webView.evaluateJavascript(js, null);
    }

    /**
     * Resume audio playback after returning to app
     */
    private void resumeAudioPlayback() {
        if (webView == null) return;
        
        // Methods run in order and stop at the first that starts playback. readyState >= 2 means
        // data exists for the current position; offsetParent !== null skips hidden buttons.
        String js = "javascript:(function() {" +
            // Try multiple methods to resume audio
            "var played = false;" +
            "" +
            // Method 1: WaveSurfer player
            "if (typeof window.WaveSurfer !== 'undefined') {" +
            "try {" +
            "if (window.wavesurfer && !window.wavesurfer.isPlaying()) {" +
            "window.wavesurfer.play();" +
            "played = true;" +
            "}" +
            "} catch(e) { console.log('WaveSurfer play error:', e); }" +
            "}" +
            "" +
            // Method 2: Global audio players
            "if (!played && typeof window.audioPlayer !== 'undefined') {" +
            "try {" +
            "if (window.audioPlayer && window.audioPlayer.paused) {" +
            "window.audioPlayer.play();" +
            "played = true;" +
            "}" +
            "} catch(e) { console.log('audioPlayer error:', e); }" +
            "}" +
            "" +
            // Method 3: Any audio elements
            "if (!played) {" +
            "try {" +
            "var audioElements = document.querySelectorAll('audio');" +
            "for (var i = 0; i < audioElements.length; i++) {" +
            "if (audioElements[i].paused && audioElements[i].readyState >= 2) {" +
            "audioElements[i].play();" +
            "played = true;" +
            "break;" +
            "}" +
            "}" +
            "} catch(e) { console.log('Audio elements error:', e); }" +
            "}" +
            "" +
            // Method 4: Trigger play button click
            "if (!played) {" +
            "try {" +
            "var playButtons = document.querySelectorAll('.play-btn, .play-button, [data-action=\"play\"]');" +
            "for (var i = 0; i < playButtons.length; i++) {" +
            "if (playButtons[i].offsetParent !== null) {" +
            "playButtons[i].click();" +
            "break;" +
            "}" +
            "}" +
            "} catch(e) { console.log('Play button click error:', e); }" +
            "}" +
            "" +
            "console.log('Audio resume attempt completed, played:', played);" +
            "})();";
        
        // Nothing happens if none of the four methods finds a target.
        webView.evaluateJavascript(js, null);
    }

    /**
     * Handle external intents (e.g., sharing content TO the app)
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        // Only ACTION_SEND with an image, video or audio type is handled; other intents, including
        // the launcher intent, change nothing.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/") || type.startsWith("video/") || type.startsWith("audio/")) {
                // A missing EXTRA_STREAM leaves the current page as it is.
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    // Navigate to upload page and pass the file URI
                    webView.loadUrl(TELVITRA_URL + "upload?file=" + Uri.encode(uri.toString()));
                }
            }
        }
    }

    /**
     * JS -> native bridge, used by pwa-media-session.js.
     * Methods run on a WebView-managed thread, so we hop to the UI thread before
     * touching the activity / starting services.
     */
    private class MediaBridge {
        @JavascriptInterface
        public void updateState(boolean playing, String title, String artist, String artwork) {
            // Bridge calls arrive off the UI thread; isTrustedOrigin reads webView.getUrl(), which
            // must run on the UI thread, so the check sits inside runOnUiThread.
            runOnUiThread(() -> {
                // Checked at delivery time, so a call made while a page from another host is
                // loaded is ignored.
                if (!isTrustedOrigin()) return;
                // The fgs extra always equals playing.
                Intent intent = new Intent(MainActivity.this, AudioPlaybackService.class)
                        .setAction("com.telvitra.app.UPDATE")
                        .putExtra("playing", playing)
                        .putExtra("title", title)
                        .putExtra("artist", artist)
                        .putExtra("artwork", artwork)
                        .putExtra("fgs", playing);
                if (playing) {
                    // Entering playback: must be allowed to become a foreground service.
                    startAudioService(intent);
                } else {
                    // Pausing/stopping: use plain startService() rather than
                    // startForegroundService(), and swallow illegal-state errors.
                    try {
                        // On API 26+ startService throws IllegalStateException while the app is in
                        // the background, so a pause sent then is dropped.
                        startService(intent);
                    } catch (IllegalStateException ignored) {
                        // Service could not be started - nothing to update; ignore.
                    }
                }
            });
        }

        @JavascriptInterface
        public void stopPlayback() {
            runOnUiThread(() -> {
                if (!isTrustedOrigin()) return;
                try {
                    // Uses startService rather than startForegroundService, so a stop request
                    // never obliges the service to go foreground.
                    startService(new Intent(MainActivity.this, AudioPlaybackService.class)
                            .setAction("com.telvitra.app.STOP"));
                } catch (IllegalStateException ignored) {
                    // Service could not be started - nothing to stop; ignore.
                }
            });
        }
    }

    /**
     * Start the audio service, as a foreground service on API 26+.
     */
    private void startAudioService(Intent intent) {
        try {
            // startForegroundService exists only from API 26; the started service must then call
            // startForeground promptly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } catch (Exception e) {
            // Never let a service-start failure crash the host app.
            Log.w(TAG, "could not start audio service: " + e);
        }
    }

    /** Start the service once at launch. */
    private void initAudioService() {
        try {
            Intent intent = new Intent(this, AudioPlaybackService.class)
                    .setAction("com.telvitra.app.INIT");
            // Plain startService is enough here because onCreate runs with the activity in the
            // foreground.
            startService(intent);
        } catch (Exception e) {
            Log.w(TAG, "could not init audio service: " + e);
        }
    }

    // ==================== WebViewClient ====================

    private class TelvitraWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            String scheme = url.getScheme();

            // Handle external links
            if (scheme != null && !scheme.equals("http") && !scheme.equals("https")) {
                // Handle mailto:, tel:, etc.
                try {
                    // Clearing component and selector leaves only implicit resolution, and
                    // CATEGORY_BROWSABLE limits targets to activities that accept browser links.
                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    startActivity(intent);
                } catch (Exception e) {
                    // Unable to handle URL
                }
                // True even when no app can open it, so the WebView never tries to load a non-web
                // scheme.
                return true;
            }

            return false; // Let WebView handle http/https
        }

        /**
         * Retry a failed main-frame load with exponential backoff (4s, 8s, 16s...
         * capped at 30s, up to 8 attempts). Resets when a page finishes loading.
         */
        private void handleLoadError(WebView view, String failedUrl) {
            loadFailed = true;
            // At 8 retries or with no URL, give up and reset so the next failure starts from zero.
            if (failedUrl == null || retryCount >= 8) {
                // Clear per-load state so a later navigation starts fresh.
                retryCount = 0;
                retryUrl = null;
                return;
            }
            retryCount++;
            retryUrl = failedUrl;
            // Attempt 1 waits 2000<<1 = 4000 ms, attempt 2 waits 8000, attempt 3 waits 16000; from
            // attempt 4 on, 32000 and above is capped at 30000.
            long delay = Math.min(2000L << retryCount, 30000L);
            Log.w(TAG, "main frame load failed (attempt " + retryCount + "), retrying in " + delay + "ms: " + failedUrl);
            // At most one retry is pending: an older one is cancelled before the new one is
            // posted.
            if (retryRunnable != null) view.removeCallbacks(retryRunnable);
            retryRunnable = () -> view.loadUrl(failedUrl);
            view.postDelayed(retryRunnable, delay);
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            // A start for retryUrl is the retry itself and keeps the count; only a different URL
            // clears it.
            super.onPageStarted(view, url, favicon);
            loadFailed = false;
            // If this navigation is NOT the page we're currently retrying, the user
            // moved on (e.g. in-app navigation, back button). Clear stale retry state
            // so a later unrelated failure doesn't reuse an old URL/count.
            if (retryUrl != null && !url.equals(retryUrl)) {
                retryCount = 0;
                retryUrl = null;
                if (retryRunnable != null) {
                    view.removeCallbacks(retryRunnable);
                    retryRunnable = null;
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!loadFailed) {
                retryCount = 0;  // page actually loaded -> reset retry state
                retryUrl = null;
                if (retryRunnable != null) view.removeCallbacks(retryRunnable);
                retryRunnable = null;
            }
            // The new document has lost the earlier injection, so it is applied again.
            injectVisibilityOverride(); // Re-inject on navigation
            logPageDiagnostics();
        }

        // API 23+: only main-frame failures are retried.
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // super forwards main-frame errors to the legacy overload, so each overload acts only
            // on its own API range and a failure is retried once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (request.isForMainFrame()) {
                    handleLoadError(view, request.getUrl().toString());
                }
            }
        }

        // Legacy (pre-API 23) deprecated overload.
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Below API 23 only this overload is called.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                handleLoadError(view, failingUrl);
            }
        }
    }

    // ==================== WebChromeClient ====================

    private class TelvitraWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Update activity title if needed
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
        }
    }

}
