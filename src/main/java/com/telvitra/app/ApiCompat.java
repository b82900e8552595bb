package com.telvitra.app;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioFocusRequest;

/**
 * Each m overload wraps one platform call added in API 23 or later and differs only in parameter
 * types; callers must check Build.VERSION before using the API 26 ones.
 */
public final class ApiCompat {
    public static int m(MainActivity mainActivity, String str) {
        return mainActivity.checkSelfPermission(str);
    }

    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static ComponentName m(MainActivity mainActivity, Intent intent) {
        return mainActivity.startForegroundService(intent);
    }

    public static AudioFocusRequest.Builder m(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    public static Object m(AudioPlaybackService audioPlaybackService, Class cls) {
        return audioPlaybackService.getSystemService(cls);
    }

    public static void m(AudioPlaybackService audioPlaybackService, int i) {
        audioPlaybackService.stopForeground(i);
    }

    public static void m(MainActivity mainActivity, String[] strArr, int i) {
        mainActivity.requestPermissions(strArr, i);
    }
}
