/*
 * Robolectric tests that run AudioPlaybackService against a real MainActivity. A page bridge call
 * goes through MainActivity, and the service intent it starts is handed straight to
 * onStartCommand. Results are read from the service, notification and audio shadows, or from the
 * script the WebView last evaluated. Each test creates the service from the INIT intent captured
 * at launch, so it begins with a session but no notification. Broadcasts back to the page only
 * show after the main looper is idled.
 */
package com.telvitra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so every test gets its own launched activity,
     * WebView and service from these initializers.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webView = activity.findViewById(R.id.webview);
    /** Created with the INIT intent that the launch started. */
    private final ServiceController<AudioPlaybackService> controller = Robolectric.buildService(
            AudioPlaybackService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
    private final AudioPlaybackService service = controller.get();
    /**
     * Starts at 1 because the INIT start used it; page pre-increments, so the first update runs as
     * start 2.
     */
    private int startId = 1;

    /** The page calls TelvitraNative, and the intent that MainActivity starts reaches the service. */
    private void page(String method, Object... args) throws Exception {
        MainActivityTest.call(shadowOf(webView).getJavascriptInterface("TelvitraNative"), method, args);
        // The started intent is delivered by hand because Robolectric only records startService
        // and does not run the service.
        service.onStartCommand(shadowOf(activity).getNextStartedService(), 0, ++startId);
    }

    private void play(boolean playing) throws Exception {
        // A playing update makes MainActivity add fgs true, which sends the service down its
        // startForeground branch; false takes the notify branch.
        page("updateState", playing, "Song", "Singer", "https://social-app.example/a.jpg");
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    private String lastPageCall() {
        // The service's local broadcast reaches MainActivity on the main looper, so the looper
        // must be idled before the page's last script is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void playingUpdateRunsInTheForegroundWithControlsAndFocus() throws Exception {
        // Nothing is posted before the first update, since INIT shows no notification.
        assertEquals(0, shadowOf(notifications()).size());
        play(true);
        ShadowService shadow = shadowOf(service);
        Notification notification = shadow.getLastForegroundNotification();
        assertNotNull(notification);
        assertFalse(shadow.isForegroundStopped());
        assertEquals("Song", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Singer", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, notification.actions.length);
        // actions[1] is the play-pause button, and a playing update gives it the pause icon.
        assertEquals(android.R.drawable.ic_media_pause, notification.actions[1].icon);
        assertNotNull(audio().getLastAudioFocusRequest());
    }

    @Test
    public void pausedUpdateLeavesTheForegroundAndKeepsTheNotification() throws Exception {
        play(true);
        play(false);
        assertTrue(shadowOf(service).isForegroundStopped());
        // The foreground is detached rather than removed, so the notification posted through
        // notify stays and can resume playback.
        assertFalse(shadowOf(service).getNotificationShouldRemoved());
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(android.R.drawable.ic_media_play, notification.actions[1].icon);
    }

    @Test
    public void stopEndsItAll() throws Exception {
        play(true);
        play(false);
        page("stopPlayback");
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertEquals(0, shadowOf(notifications()).size());
        // Audio focus is abandoned in onDestroy, so the abandon request only appears after this.
        controller.destroy(); // what Android does after stopSelf
        assertNotNull(audio().getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void notificationButtonsAndFocusLossReachThePage() throws Exception {
        play(true);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // actions[2] is Next; its PendingIntent's saved intent is the MEDIA_EVENT start with event
        // next, run here as the system would run it on a tap.
        service.onStartCommand(shadowOf(notification.actions[2].actionIntent).getSavedIntent(), 0, 9);
        assertTrue(lastPageCall().contains("m.next()"));

        // Calls the listener registered with the focus request, as the system does when another
        // app takes focus.
        audio().getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(lastPageCall().contains("m.pause()"));

        service.onStartCommand(new Intent().setAction("com.telvitra.app.MEDIA_EVENT").putExtra("event", "rewind"), 0, 10);
        // The service broadcasts "rewind" like any other event; the page's last script must still
        // be the earlier pause, so that word never reaches the page.
        assertTrue("other words are dropped", lastPageCall().contains("m.pause()"));
    }
}
