/*
 * Walks the user through a list of welcome pages named in an intent extra, loading each into a
 * WebView from a URL built with a format string resource. Back and forward buttons and horizontal
 * swipes move one page at a time, and going forward from the last page closes the activity.
 * ErrorWebViewClient records an error for the current load and shows an error panel with a refresh
 * button once loading ends. currentIndex is saved in the instance state, so a recreated activity
 * reopens the same page.
 */
package com.zenvavo.josephine.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenvavo.josephine.R;
import com.zenvavo.util.Util;

import java.util.ArrayList;

public class Notification extends BaseActivity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.notification);

        welcomePages = getIntent().getStringArrayListExtra("WELCOME_PAGES");

        gestureDetector = new GestureDetector(this, new SwipeListener());

        backButton = findViewById(R.id.Back);
        webView = findViewById(R.id.WebView);

        errorView = findViewById(R.id.webview_error_view);
        errorTextView = findViewById(R.id.webview_error_text_view);
        View refreshButton = findViewById(R.id.webview_refresh_button);

        // Every touch event goes to the gesture detector, but the listener returns false, so the
        // WebView still scrolls and handles taps itself.
        webView.setOnTouchListener((v, ev) -> onWebTouch(v, ev));
        refreshButton.setOnClickListener(this::pressedRefreshWebview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new ErrorWebViewClient());

        // A recreated activity shows the page it had; a fresh start shows page 0.
        showPage(icicle == null ? 0 : icicle.getInt("currentIndex"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentIndex", currentIndex);
    }

    private boolean onWebTouch(View v, MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return false;
    }

    private class SwipeListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // Both velocities are scaled by 0.2, so a fling counts when its raw horizontal speed
            // is at least 300 and its raw vertical speed at most 2000. A leftward fling (negative
            // x) goes forward and a rightward one goes back.
            float xVelocity = velocityX * 0.4f / 2.0f;
            float yVelocity = velocityY * 0.4f / 2.0f;
            final float minVelocity = 60.0f;
            final float maxVerticalVelocity = 400.0f;
            if (Math.abs(xVelocity) >= minVelocity && Math.abs(yVelocity) <= maxVerticalVelocity) {
                if (xVelocity <= 0) {
                    pressedForward(webView);
                } else {
                    pressedBack(webView);
                }
            }
            return true;
        }
    }

    /**
     * Gives null for an index outside the page list; otherwise the page name is substituted into
     * the base URL resource.
     */
    private String welcomeUrl(int index) {
        if (index < 0 || index >= welcomePages.size()) return null;
        return String.format(getString(R.string.welcome_base_url), welcomePages.get(index));
    }

    private void showPage(int index) {
        currentIndex = index;
        backButton.setVisibility(index > 0 ? View.VISIBLE : View.INVISIBLE);
        webView.loadUrl(welcomeUrl(index));
    }

    public void pressedSkip(View v) {
        finish();
    }

    public void pressedBack(View v) {
        if (currentIndex > 0) {
            // With currentIndex above 0 the modulo never wraps: for 3 pages at index 2, (2 + 3 -
            // 1) % 3 = 1.
            showPage((currentIndex + welcomePages.size() - 1) % welcomePages.size());
        }
    }

    public void pressedForward(View v) {
        // Below the last index this steps forward by one; for example, 3 pages at index 0 gives (0
        // + 3 + 1) % 3 = 1. On the last page, forward ends the walkthrough.
        if (currentIndex < welcomePages.size() - 1) {
            showPage((currentIndex + welcomePages.size() + 1) % welcomePages.size());
        } else {
            finish();
        }
    }

    public void pressedRefreshWebview(View v) {
        if (webView != null) {
            webView.reload();
        }
    }

    private class ErrorWebViewClient extends WebViewClient {
        /**
         * Error of the current load: cleared when a page starts, set by onReceivedError, and read
         * in onPageFinished.
         */
        private Exception lastError;

        @Override
        public void onPageFinished(WebView view, String url) {
            findViewById(R.id.Back).setClickable(view.canGoBack());
            // Forward stays clickable on every page, because on the last one it finishes the
            // activity.
            findViewById(R.id.Forward).setClickable(true);
            ImageButton forwardButton = findViewById(R.id.Forward);
            // The last URL path segment is compared with the last page name. For pages a, b, c, a
            // URL ending in /c counts as last, and the button shows the done image.
            boolean isLast = url.substring(url.lastIndexOf("/") + 1).equals(welcomePages.get(welcomePages.size() - 1));
            forwardButton.setImageResource(isLast ? R.drawable.done : R.drawable.fwd);

            errorView.setVisibility(lastError != null ? View.VISIBLE : View.GONE);
            if (lastError != null) {
                errorTextView.setText(lastError.getLocalizedMessage());
            }
        }

        @Override
        public void onPageStarted(WebView view,
                                  String url, Bitmap favicon) {
            lastError = null;
            findViewById(R.id.Back).setClickable(view.canGoBack());
            findViewById(R.id.Forward).setClickable(view.canGoForward());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            boolean isConnected = Util.isNetworkAvailable(view.getContext());
            // When the device has no network, the offline message resource replaces the WebView's
            // own description.
            String error = !isConnected ? getString(R.string.alert_message_network_offline_base) : description;
            lastError = new Exception(error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            final String notificationTag = getString(R.string.notification_tag);
            // A substring match on mailto, the notification tag resource or the third literal
            // sends the URL to an outside app and keeps it out of the WebView. If no app can
            // handle it, the exception goes to setError.
            if (url.contains("mailto") || url.contains(notificationTag) || url.contains("surveymonkey")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    setError(e);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Replaced in onCreate by the list from the WELCOME_PAGES extra.
     */
    private ArrayList<String> welcomePages = new ArrayList<>();
    private int currentIndex;
    private WebView webView;
    private GestureDetector gestureDetector;
    private View errorView;
    private TextView errorTextView;
    private View backButton;
}
