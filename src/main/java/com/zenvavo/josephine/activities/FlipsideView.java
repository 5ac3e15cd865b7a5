/*
 * Shows the bundled info page in a WebView with the app's version name filled in, and sends https
 * links to an outside browser. The page text is read from assets and its first placeholder run is
 * replaced with the version name before loading. When loading finishes, a script also writes the
 * version into the element with id version.
 */
package com.zenvavo.josephine.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvavo.josephine.BuildConfig;
import com.zenvavo.josephine.R;
import com.zenvavo.josephine.utility.Utility;

import java.io.IOException;
import java.io.InputStream;

public class FlipsideView extends BaseActivity {

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flipsideview);

        // Display the info page
        webView = findViewById(R.id.FSWebView);


        WebSettings webSettings = webView.getSettings();
        // JavaScript must stay enabled, because onPageFinished injects a script to set the version
        // element.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        try{
            InputStream inputStream = getAssets().open("calculator/info.html");
            Utility utility = new Utility();
            String htmlText = utility.readAll(inputStream);
            // replaceFirst takes a regex, but '#' has no special meaning there, so the six marks
            // match literally; only the first run is replaced.
            htmlText = htmlText.replaceFirst("######", BuildConfig.VERSION_NAME);
            // The asset's own path serves as base and history URL, so relative links in the page
            // resolve against the calculator asset folder, and the URL seen by onPageFinished
            // contains info.html.
            webView.loadDataWithBaseURL("file:///android_asset/calculator/info.html", htmlText, null, "utf-8", "file:///android_asset/calculator/info.html");
        } catch (IOException ex) {
            String errMsg = "error";
            webView.loadDataWithBaseURL("file:///android_asset/calculator/info.html", errMsg, null, "utf-8", "file:///android_asset/calculator/info.html");

        }


        webView.setWebViewClient ( new WebViewClient() {
            @SuppressLint("NewApi")
            @Override
            public void onPageFinished(WebView view, String url) {
                if (url.contains("info.html")) {
                    String javascript = "document.getElementById('version').innerHTML = '" + BuildConfig.VERSION_NAME + "'";
                    webView.evaluateJavascript(javascript, null);
                }
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only https links leave the WebView, through an ACTION_VIEW intent; returning
                // false lets every other URL load inside it.
                if (url.startsWith("https://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(intent);
                    return true;
                }
                return false;

            }
        });
    }

    public void Done(View v) {
        finish();
    }
}
