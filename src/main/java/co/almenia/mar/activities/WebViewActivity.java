/*
 * Loads one URL from the starting intent into a WebView with JavaScript and DOM storage on, and
 * shows a progress bar from each page start until that page finishes. The page history is saved in
 * onSaveInstanceState and restored on re-creation instead of reloading the start URL. A missing or
 * empty url closes the screen with a toast.
 */
package co.almenia.mar.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import co.almenia.mar.R;

/**
 * Shows a test page. Started by TestFragment, UserBatchActivity and UserBatchTestsActivity with the
 * String extras "url", "Chapter" (action bar title) and "Subject" (action bar subtitle). Links stay
 * inside this WebView; Back walks the page history before closing the screen.
 */
public class WebViewActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        String url = getIntent().getStringExtra("url");
        String chapter = getIntent().getStringExtra("Chapter");
        String subject = getIntent().getStringExtra("Subject");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (chapter != null) {
                actionBar.setTitle(chapter);
            }
            // Called even when "Subject" is missing, which clears the subtitle. A missing
            // "Chapter", by contrast, keeps the default title.
            actionBar.setSubtitle(subject);
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBarWebView);
        webView = (WebView) findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        // The test pages are interactive forms.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads each link in this same view and returns true, so the navigation is not
                // handed to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown for every page load, including redirects and history steps, and hidden
                // again in onPageFinished.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });

        if (url == null || url.isEmpty()) {
            Toast.makeText(this, "ERROR : Try Again", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // restoreState returns null when the bundle holds no usable WebView state; in that case
        // the start URL is loaded as on a first launch.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the back/forward list, so a re-created screen returns to the page the user had
        // reached rather than to the start URL.
        webView.saveState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Stops and destroys the WebView before super.onDestroy, so no load continues after
            // the screen is gone.
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }
}
