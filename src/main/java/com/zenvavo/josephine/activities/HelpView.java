/*
 * Shows a help page in a WebView with back and forward history buttons, and opens mail and phone
 * links in outside apps. The page comes from a URL extra when one is present, otherwise from an
 * asset name extra that defaults to Help.html. A video flag turns off the button state updates.
 */
package com.zenvavo.josephine.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvavo.josephine.R;

public class HelpView extends BaseActivity {


    private WebView webView;
    private boolean isVideo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.helpview);
        // Display the Help text
        String arg = getIntent().getStringExtra("com.zenvavo.josephine.Arg");
        isVideo = getIntent().getBooleanExtra("IS_VIDEO", false);
        String url = getIntent().getStringExtra("URL");
        if (arg == null || arg.equals("")) {
            arg = "Help.html";
        }
        // The name extra is blanked in the held intent once read, so any later read of it here
        // gets an empty value and falls back to Help.html.
        getIntent().putExtra("com.zenvavo.josephine.Arg", "");
        if (!arg.startsWith("file://")) {
            arg = "file:///android_asset/helpfiles/" + arg;
        }
        webView = findViewById(R.id.WebView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // A URL extra takes precedence, and the computed asset path is then ignored.
        if (url == null) {
            webView.loadUrl(arg);
        } else {
            webView.loadUrl(url);
        }
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // The buttons' clickability follows the WebView history both when a load starts
                // and when it ends, unless the page is a video.
                if (!isVideo) {
                    findViewById(R.id.btn_back).setClickable(view.canGoBack());
                    findViewById(R.id.btn_forward).setClickable(view.canGoForward());
                }
            }

            @Override
            public void onPageStarted(WebView view,
                                      String url, Bitmap favicon) {
                if (!isVideo) {
                    findViewById(R.id.btn_back).setClickable(view.canGoBack());
                    findViewById(R.id.btn_forward).setClickable(view.canGoForward());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matching is by substring, so a URL with mailto: or tel: anywhere in it goes to
                // an outside app, and returning true keeps it out of the WebView. If no app can
                // handle it, the exception goes to setError.
                if (url.contains("mailto:") || url.contains("tel:")) {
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
        });
    }

    public void Done(View v) {
        finish();
    }


    public void Back(View v) {
        webView.goBack();
    }

    public void Forward(View v) {
        webView.goForward();
    }
}
