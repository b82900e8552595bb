/*
 * Static pass-throughs to platform methods newer than the app's lowest supported level, so each
 * version check stays at its call site. AudioPlaybackService guards every one it uses: the channel
 * and focus builder behind API 26, the class lookup behind 23, and the int stopForeground behind
 * 24.
 */
package com.telvitra.app;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioFocusRequest;

/**
 * Each method wraps one platform call added in API 23 or later; callers must check Build.VERSION
 * before using the API 26 ones.
 */
public final class ApiCompat {
    public static int checkSelfPermission(MainActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static ComponentName startForegroundService(MainActivity activity, Intent service) {
        return activity.startForegroundService(service);
    }

    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    /**
     * Takes a raw Class and returns Object, so the caller casts the result.
     * AudioPlaybackService.systemService falls back to the name lookup below API 23.
     */
    public static Object getSystemService(AudioPlaybackService service, Class serviceClass) {
        return service.getSystemService(serviceClass);
    }

    public static void stopForeground(AudioPlaybackService service, int notificationBehavior) {
        service.stopForeground(notificationBehavior);
    }

    public static void requestPermissions(MainActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
