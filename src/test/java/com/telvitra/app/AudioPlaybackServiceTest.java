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
    private final ServiceController<AudioPlaybackService> controller = Robolectric.buildService(
            AudioPlaybackService.class, new Intent().setAction("com.telvitra.app.INIT")).create().startCommand(0, 1);
    private final AudioPlaybackService service = controller.get();

    private void update(boolean playing) {
        service.onStartCommand(new Intent(context, AudioPlaybackService.class)
                .setAction("com.telvitra.app.UPDATE")
                .putExtra("playing", playing)
                .putExtra("title", "Song")
                .putExtra("artist", "Singer")
                .putExtra("artwork", "https://social-app.example/a.jpg")
                .putExtra("fgs", playing), 0, 2);
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void playingUpdateRunsInTheForegroundWithControlsAndFocus() {
        assertEquals(0, shadowOf(notifications()).size());
        update(true);
        ShadowService shadow = shadowOf(service);
        Notification notification = shadow.getLastForegroundNotification();
        assertNotNull(notification);
        assertFalse(shadow.isForegroundStopped());
        assertEquals("Song", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Singer", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, notification.actions.length);
        assertEquals(android.R.drawable.ic_media_pause, notification.actions[1].icon);
        assertNotNull(audio().getLastAudioFocusRequest());
    }

    @Test
    public void pausedUpdateLeavesTheForegroundAndKeepsTheNotification() {
        update(true);
        update(false);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(shadowOf(service).getNotificationShouldRemoved());
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(android.R.drawable.ic_media_play, notification.actions[1].icon);
    }

    @Test
    public void stopEndsItAll() {
        update(true);
        update(false);
        service.onStartCommand(new Intent().setAction("com.telvitra.app.STOP"), 0, 3);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertEquals(0, shadowOf(notifications()).size());
        controller.destroy(); // what Android does after stopSelf
        assertNotNull(audio().getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void notificationButtonsAndFocusLossReachThePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        update(true);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        service.onStartCommand(shadowOf(notification.actions[2].actionIntent).getSavedIntent(), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("m.next()"));

        audio().getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("m.pause()"));

        service.onStartCommand(new Intent().setAction("com.telvitra.app.MEDIA_EVENT").putExtra("event", "rewind"), 0, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("other words are dropped", shadowOf(webView).getLastEvaluatedJavascript().contains("m.pause()"));
    }
}
