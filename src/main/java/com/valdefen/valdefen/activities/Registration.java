/*
 * Shows the registration web page in a WebView and hands the credentials entered there back to the
 * calling activity. onCreate applies the app language and loads the page with a language parameter
 * only on a fresh start. It then enables JavaScript and exposes a bridge object to the page as
 * "Android". When the page calls registrationSuccess on that bridge, the activity records an
 * analytics action, puts the user name and password into a result intent and finishes. The WebView
 * state is saved and restored when the activity is recreated.
 */
package com.valdefen.valdefen.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.analytics.AnalyticsAction;
import com.valdefen.valdefen.analytics.AnalyticsHelper;
import com.valdefen.valdefen.communication.MessageManager;
import com.valdefen.valdefen.enums.ActivityResultCode;
import com.valdefen.valdefen.enums.SupportedLanguage;
import com.valdefen.valdefen.globals.LanguageManager;
import com.valdefen.valdefen.statics.Logger;

import java.util.Locale;

public class Registration extends Activity {

    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager.activateLanguage(getResources());
        setContentView(R.layout.registration_layout);

        mWebView = findViewById(R.id.webview);
        mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        Logger.logDebug("Locale : " + Locale.getDefault().getLanguage());
        // The page loads only on a fresh start; on recreation onRestoreInstanceState restores the
        // WebView from the bundle, and loading here as well would replace the restored page.
        if (savedInstanceState == null) {

            // Only Hungarian gets lang=hu; every other language falls back to lang=en.
            if (LanguageManager.getLanguage() == SupportedLanguage.HUNGARIAN) {
                mWebView.loadUrl(MessageManager.getServerBaseUrl(this) + "/appreg/?lang=hu");
            } else {
                mWebView.loadUrl(MessageManager.getServerBaseUrl(this) + "/appreg/?lang=en");
            }
        }

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // This replaces the default user agent string entirely rather than appending to it.
        webSettings.setUserAgentString("RBikerAndroid");

        // Add the Java interface to the WebView.
        mWebView.addJavascriptInterface(new WebAppInterface(), "Android");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }

    private class WebAppInterface {

        /**
         * Close activity with results (userName, password) after the registration succeed.
         */
        @JavascriptInterface
        public void registrationSuccess(String userName, String password) {
            // JavaScript bridge calls arrive on a WebView background thread, not the main thread.
            AnalyticsHelper.sendAction(AnalyticsAction.REGISTRATION_SUCCESS);

            Intent intent = new Intent();
            intent.putExtra("username", userName);
            intent.putExtra("password", password);

            // The result code is the enum ordinal rather than RESULT_OK, so the caller must
            // compare against ActivityResultCode.SUCCESS.ordinal().
            setResult(ActivityResultCode.SUCCESS.ordinal(), intent);

            finish();
        }
    }
}
