/*
 * Shows the support page in a WebView under a header with a back button. loadLocalHtml enables
 * JavaScript, links a progress bar to load progress, keeps link clicks inside the WebView, and
 * then loads the URL read from a string resource. The header button and the hardware Back key both
 * step back through the WebView history first and close the activity only from the first page.
 */
package com.zalsano.autolocator;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SupportActivity extends AppCompatActivity implements View.OnClickListener {
    private ProgressBar progress;
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        initData();
    }

    private void initData() {
        TextView title = (TextView) findViewById(R.id.tv_center_title);
        title.setText(getString(R.string.settings_tv_support));
        FrameLayout fl_left_btn = (FrameLayout) findViewById(R.id.fl_left_btn);
        ImageView navigate = new ImageView(this);
        navigate.setImageResource(R.mipmap.ic_prev_back);
        fl_left_btn.addView(navigate);
        fl_left_btn.setOnClickListener(this);

        progress = (ProgressBar) findViewById(R.id.shopping_progressbar);
        // Hidden until a page starts loading; onPageStarted shows it again.
        progress.setVisibility(View.GONE);
        web = (WebView) findViewById(R.id.shopping_webview);
        // web must be assigned before this call, because loadLocalHtml configures and loads it.
        loadLocalHtml(getString(R.string.support_activity_url));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fl_left_btn:
                // Leaves the screen only when there is no earlier page to return to.
                if (web.canGoBack()) web.goBack();
                else finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the activity stays open while history remains.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each call replaces both clients before loading, so the progress handling below always
     * applies to the newest load.
     */
    public void loadLocalHtml(final String url) {
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progress.setProgress(newProgress);
                // WebView reports progress from 0 to 100. With the bar's max at 100, a value of
                // 100 hides it and 40 keeps it visible.
                if (newProgress == progress.getMax())
                    progress.setVisibility(View.GONE);
                else
                    progress.setVisibility(View.VISIBLE);
            }
        });
        web.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progress.setVisibility(View.VISIBLE);
            }

            // Returning false lets the WebView load the link itself instead of handing it to
            // another app; this overload and the WebResourceRequest one cover older and newer API
            // levels.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }
        });
        web.loadUrl(url);
    }
}
