package com.telvitra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsTheSiteAndStartsTheService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertTrue(webView instanceof MediaWebView);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://social-app.example/", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" TelvitraApp/1.0"));
        assertNotNull(shadow.getJavascriptInterface("TelvitraNative"));
        assertNotNull(shadow.getWebViewClient());
        assertNotNull(shadow.getWebChromeClient());
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(AudioPlaybackService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.telvitra.app.INIT", started.getAction());
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
