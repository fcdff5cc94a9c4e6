/*
 * Shows the web page named by the URL extra in a WebView with JavaScript, wide viewport and zoom
 * enabled. A non-cancelable progress dialog stays up until a page finishes loading. Without a
 * network connection it only shows a toast and never sets up the WebView. A chrome client swaps
 * the WebView for a full-screen container when the page asks for a custom view and swaps back on
 * hide, tracking the shown view in mCustomView. The system back key does nothing, so the screen
 * closes only through its own back button.
 */
package com.valvotec.main;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.valvotec.util.CommonActivity;
import com.valvotec.util.ConnectionUtil;

/**
 * Displays a web page in a WebView.
 *
 */
@SuppressLint("NewApi")
public class WebViewActivity extends CommonActivity {

    WebView webView;
    private String currentURL;
    private FrameLayout customViewContainer;
    private View mCustomView;
    private MyWebChromeClient mWebChromeClient;
    private ProgressDialog progressBar;
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Only stores the URL. onCreate replaces it whenever the launching Intent has extras, with
     * null if those lack URL.
     */
    public void init(String url) {
        this.currentURL = url;
    }

    MoreFragment.MoreListener moreListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            currentURL = b.getString("URL");
        }
        if (currentURL != null) {
            if (ConnectionUtil.isConnectedToNetwork(getApplicationContext())) {
                progressBar = new ProgressDialog(this);
                progressBar.setMessage("Loading...");
                progressBar.setIndeterminate(false);
                progressBar.setCancelable(false);
                // Shown before loading starts. Cancel is disabled and only
                // AppWebViewClients.onPageFinished dismisses it, so it stays up until a page
                // finishes.
                progressBar.show();
                webView = (WebView) findViewById(R.id.webPage);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.setWebViewClient(new AppWebViewClients(progressBar));
                mWebChromeClient = new MyWebChromeClient();
                webView.setWebChromeClient(mWebChromeClient);
                webView.loadUrl(currentURL);
            } else Toast.makeText(this, "No Internet Connection !", Toast.LENGTH_LONG).show();
        }
        findViewById(R.id.backBtn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * @return if there is a custom view currently showing
     */
    public boolean inCustomView() {
        // True from onShowCustomView until onHideCustomView clears mCustomView.
        return (mCustomView != null);
    }

    /**
     * hide the custom view
     */
    public void hideCustomView() {
        // Relies on the chrome client, which onCreate creates only when a URL was given and a
        // network was found.
        mWebChromeClient.onHideCustomView();
    }

    class MyWebChromeClient extends WebChromeClient {
        private Bitmap mDefaultVideoPoster;

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // The requested orientation is ignored, and the call is handled as the two-argument
            // form.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            // The new view is refused at once through its callback, so at most one custom view is
            // shown at a time.
            if (mCustomView != null) {
// Already one customView present
                callback.onCustomViewHidden();
                return;
            }
            mCustomView = view;
            webView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            // Kept so that onHideCustomView can tell the WebView the custom view is gone.
            customViewCallback = callback;

        }


        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            if (mCustomView == null) {// Not in full screen mode
                return;
            }
            webView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);
            // Hide the custom view.
            mCustomView.setVisibility(View.GONE);
            // Remove the custom view from its container.
            customViewContainer.removeView(mCustomView);
            // The callback runs after the view is removed. Then mCustomView is cleared, so
            // inCustomView reports false and a new custom view can be shown.
            customViewCallback.onCustomViewHidden();
            mCustomView = null;


        }
    }


    private class AppWebViewClients extends WebViewClient {
        private ProgressDialog progressBar;

        public AppWebViewClients(ProgressDialog progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link loads in this same WebView, and returning true tells WebView that the
            // host handled it.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The dialog is touched only while the activity is alive, since onPageFinished can
            // arrive after the activity is finishing or destroyed.
            if (!isDestroyed() && !isFinishing()) {
                if (progressBar.isShowing()) {
                    progressBar.dismiss();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored.
    }


}
