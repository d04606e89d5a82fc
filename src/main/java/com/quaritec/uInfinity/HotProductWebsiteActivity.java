/*
 * Loads a shop web page in a WebView, picked by the integer extra: PRODUCT_INDEX_GENERAL gives the
 * general page, INDEX_LIST_UGALAXY the UGalaxy page, and anything else, or no extra, the UPhoria
 * page. The view gets zoom, wide-viewport and JavaScript settings and a custom client that loads
 * each followed link inside the same view and cancels loads that hit an SSL error.
 */
package com.quaritec.uInfinity;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hot product screen
 */
public class HotProductWebsiteActivity extends CommonActivity implements OnClickListener {
    
    //const
    public static final String EXTRA_PRODUCT_INDEX = "EXTRA_PRODUCT_INDEX";
    private static final String UPHORIA_URL = "http://www.shop.example/SG/product/uphoria.aspx";
    private static final String UGALAXY_URL = "http://www.shop.example/SG/home.aspx";
    private static final String GENERAL_URL = "http://www.shop.example";
    /**
     * 999 is neither 0 nor 1, so it cannot clash with the list indexes in the branch below.
     */
    public static final int PRODUCT_INDEX_GENERAL = 999;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_product_website);
        initView();
    }
    
    private void initView() {
        setTopPanelBackBtnVisible(true);
        setTopPanelHomeBtnVisible(true);
        
        // format url
        String url = "";

        // Example: extra 999 gives GENERAL_URL, extra 1 gives UGALAXY_URL, and extra 0 or no extra
        // (default 0) gives UPHORIA_URL.
        if (getIntent().getIntExtra(EXTRA_PRODUCT_INDEX, HotProductActivity.INDEX_LIST_UPHORIA) == PRODUCT_INDEX_GENERAL) {
            url = GENERAL_URL;
        } else {
            boolean isUGalaxy = getIntent().getIntExtra(EXTRA_PRODUCT_INDEX, HotProductActivity.INDEX_LIST_UPHORIA) == HotProductActivity.INDEX_LIST_UGALAXY;
            url = isUGalaxy ? UGALAXY_URL : UPHORIA_URL;
        }
        // init web
        WebView webview = (WebView) findViewById(R.id.hot_product_website_webview);
        // The client must be set before loadUrl so that it handles navigation for the first page
        // too.
        webview.setWebViewClient(new MyWebViewClient());
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setSupportZoom(true);
        // Overview mode together with the wide viewport below zooms pages out to fit the screen
        // width.
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setJavaScriptEnabled(true);

        webview.loadUrl(url);
    }

    /**
     * Only the top-panel back and home buttons are handled; other views do nothing here.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.top_panel_back_btn)
        {
            finish();
        } else if (v.getId() == R.id.top_panel_home_btn) // goto home
        {
            backToHomeScreen();
        }

    }

    private class MyWebViewClient extends WebViewClient {
        /**
         * Only calls super.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return false;
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling stops the load for every SSL error, so a page with a certificate problem
            // is not shown.
            handler.cancel(); // Android default behaviour
        }
    }
}
