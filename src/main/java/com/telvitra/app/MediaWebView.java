package com.telvitra.app;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that keeps reporting its window as visible while the app is in the
 * background, so the page is not treated as hidden.
 */
public class MediaWebView extends WebView {
    public MediaWebView(Context context) { super(context); }
    public MediaWebView(Context context, AttributeSet attrs) { super(context, attrs); }
    public MediaWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // GONE is dropped; any other visibility is reported as VISIBLE.
        if (visibility != GONE) {
            // INVISIBLE is passed on as VISIBLE, so the page keeps running while hidden; GONE
            // never reaches super, so the previous state stays in place.
            super.onWindowVisibilityChanged(VISIBLE);
        }
    }
}
