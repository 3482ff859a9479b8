/*
 * Shows, full-screen, the web page whose URL arrives in the launching intent and keeps the WebView
 * from following any link. The item passed in the same intent gives the title. That item is also
 * returned with RESULT_OK, set during creation, so the caller gets it back without any further
 * step. Everything here runs after JamActivity's creation step.
 */
package com.ixlalor.jam.mobile.android.tablet.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;

import java.io.Serializable;

/**
 * Helper activity to modify Item in a web UI (Zoho).
 */
public class ModifyItemActivity extends JamActivity {

    public final static String EXTRA_ZOHO_URL = "zoho_url";
    public final static String EXTRA_ITEM = "item";

    public final static String CHROME_USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.1 (KHTML, like Gecko) Chrome/22.0.1207.1 Safari/537.1";

    private WebView zohoWebView;

    private Item item;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must run first: the parent checks the configuration and reattaches passcode dialog
        // listeners before this content is built.
        super.onCreate(savedInstanceState);

        // The WebView is built on the application context, not on the activity.
        zohoWebView = new WebView(getApplicationContext());
        zohoWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // block navigation to other pages
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Load errors are only logged; the WebView keeps whatever it shows.
                Log.i("ZOHO", "Error " + errorCode + " : " + description);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // getPrimaryError gives the most severe SSL problem of the certificate.
                Log.i("ZOHO", "SSL Error " + error.getPrimaryError());
                handler.cancel(); // Reject invalid SSL certificates
            }
        });

        zohoWebView.getSettings().setJavaScriptEnabled(true);
        zohoWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        zohoWebView.getSettings().setLoadWithOverviewMode(true);
        // The server sees this desktop browser string instead of the WebView default.
        zohoWebView.getSettings().setUserAgentString(CHROME_USER_AGENT);

        setContentView(zohoWebView);

        final String zohoUrl = getIntent().getStringExtra(EXTRA_ZOHO_URL);
        zohoWebView.loadUrl(zohoUrl);

        // EXTRA_ITEM is required: if it is missing, item is null and setTitle below throws
        // NullPointerException.
        item = (Item) getIntent().getSerializableExtra(EXTRA_ITEM);

        // set up action bar
        setTitle(item.getName());
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // set result
        final Intent result = new Intent();
        // The cast picks the Serializable overload of putExtra; the value came from
        // getSerializableExtra.
        result.putExtra(EXTRA_ITEM, (Serializable) item);
        setResult(RESULT_OK, result);
    };

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // The up arrow just finishes, so the caller receives the result already set.
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

}
