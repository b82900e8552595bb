package com.telvitra.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Gives the page's audio, which plays inside MainActivity's WebView, its media notification,
 * media session (lock screen, Bluetooth, media keys) and audio focus, and keeps the app in the
 * foreground while it plays. It plays nothing itself: every control becomes a local
 * com.telvitra.app.MEDIA_EVENT broadcast with extra "event", which MainActivity hands to the page.
 *
 * Actions: com.telvitra.app.INIT (prepared in onCreate, nothing shows), com.telvitra.app.UPDATE
 * (extras playing, title, artist, artwork, fgs), com.telvitra.app.STOP, and MEDIA_EVENT, which the
 * notification's buttons send here.
 */
public class AudioPlaybackService extends Service {

    private static final String MEDIA_EVENT = "com.telvitra.app.MEDIA_EVENT";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    private NotificationManager notificationManager;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private MediaSession session;

    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> {
        // Another app took the audio: the page pauses, and resumes only when asked.
        if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            sendEvent("pause");
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) systemService(NotificationManager.class, NOTIFICATION_SERVICE);
        audioManager = (AudioManager) systemService(AudioManager.class, AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(ApiCompat.newNotificationChannel(
                    CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW));
        }
        session = new MediaSession(this, "TelvitraPlayback");
        // Needed below API 26; later releases always handle both.
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { sendEvent("play"); }
            @Override public void onPause() { sendEvent("pause"); }
            @Override public void onSkipToNext() { sendEvent("next"); }
            @Override public void onSkipToPrevious() { sendEvent("prev"); }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("com.telvitra.app.UPDATE".equals(action)) {
            update(intent);
        } else if ("com.telvitra.app.STOP".equals(action)) {
            stop();
        } else if (MEDIA_EVENT.equals(action)) {
            sendEvent(intent.getStringExtra("event"));
        }
        // The page starts the service again whenever it plays, so a killed one stays down.
        return START_NOT_STICKY;
    }

    private void update(Intent intent) {
        boolean playing = intent.getBooleanExtra("playing", false);
        String title = intent.getStringExtra("title");
        String artist = intent.getStringExtra("artist");
        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_ART_URI, intent.getStringExtra("artwork"))
                .build());
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
                        | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
        session.setActive(true);

        Notification notification = buildNotification(title, artist, playing);
        if (intent.getBooleanExtra("fgs", false)) {
            requestAudioFocus();
            // Required promptly after startForegroundService.
            startForeground(NOTIFICATION_ID, notification);
        } else {
            // The notification stays, so playback can be resumed from it.
            leaveForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    private void stop() {
        leaveForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        abandonAudioFocus();
        session.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification(String title, String artist, boolean playing) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        return builder
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(artist)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(new Notification.Action(android.R.drawable.ic_media_previous, "Previous", eventIntent("prev")))
                .addAction(new Notification.Action(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", eventIntent("toggle")))
                .addAction(new Notification.Action(android.R.drawable.ic_media_next, "Next", eventIntent("next")))
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2))
                .build();
    }

    /** A button's intent: starts this service with MEDIA_EVENT, which broadcasts the event. */
    private PendingIntent eventIntent(String event) {
        Intent intent = new Intent(this, AudioPlaybackService.class).setAction(MEDIA_EVENT).putExtra("event", event);
        // One request code per event, so the three intents don't replace each other.
        return PendingIntent.getService(this, event.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void sendEvent(String event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MEDIA_EVENT).putExtra("event", event));
    }

    @SuppressWarnings("deprecation")
    private void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest == null) {
                focusRequest = ApiCompat.newAudioFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setOnAudioFocusChangeListener(focusListener)
                        .build();
            }
            audioManager.requestAudioFocus(focusRequest);
        } else {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    @SuppressWarnings("deprecation")
    private void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    /** Leaves the foreground, removing the notification or leaving it in place. */
    @SuppressWarnings("deprecation")
    private void leaveForeground(boolean removeNotification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ApiCompat.stopForeground(this,
                    removeNotification ? STOP_FOREGROUND_REMOVE : STOP_FOREGROUND_DETACH);
        } else {
            stopForeground(removeNotification);
        }
    }

    /** getSystemService(Class) exists from API 23; below it the service is looked up by name. */
    private Object systemService(Class<?> type, String name) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? ApiCompat.getSystemService(this, type) : getSystemService(name);
    }
}
