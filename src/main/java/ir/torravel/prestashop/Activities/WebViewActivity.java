/*
 * Shows either a remote page or an HTML fragment, both passed as intent extras, inside a WebView.
 * onCreate reads the extras, builds the toolbar from the title and configures the WebView. It then
 * loads the url, or wraps the html in a styled document when no url is given. The WebViewClient
 * watches for a back-to-app intent URL that closes the screen, and the back key walks the page
 * history before closing.
 */
package ir.torravel.prestashop.Activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.R;

/**
 * this activity just shows a WebView.
 * <p>
 * an Url or a HTML code can be passed through the intent.
 */
public class WebViewActivity extends BaseWebActivity {
    
    WebView webView;
    ProgressBar pageProgressBar;

    String url;
    String html;
    String title;
    
    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        // Missing extras leave these fields null; onCreate treats a null or empty url as a request
        // to render html instead.
        url = bundle.getString("url");
        html = bundle.getString("html");
        title = bundle.getString("title");
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webView = findViewById(R.id.webView);
        pageProgressBar = findViewById(R.id.webViewProgressBar);
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Nothing here shows the bar again, so it only covers loading until the first page
                // finishes.
                pageProgressBar.setVisibility(View.GONE);
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // With backToAppAction "X", the URL "intent:#Intent;action=X;...=true;end" runs
                // the after-payment step and then finishes. A matching URL with any other ending
                // only finishes.
                if (url.startsWith("intent:#Intent;action=" + G.backToAppAction)) {
                    if (url.endsWith("=true;end")) {
                        ToolsCore.afterPayment(WebViewActivity.this);
                    }
                    finish();
                    return false;
                }
                
                super.shouldOverrideUrlLoading(view, url);
                // Any URL that is not the back-to-app intent is loaded in this same WebView.
                view.loadUrl(url);
                return false;
            }
        });
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.activity_web_view);
        HomeLayoutRenderer.applyLayoutDirection(this);
        
        readIntentExtras();
        HomeLayoutRenderer.setupToolbar(this, title);
        
        setupWebView();
        
        if (ToolsCore.isNullOrEmpty(url)) {
            pageProgressBar.setVisibility(View.GONE);
            // "%%" yields a literal percent sign under String.format. The three placeholders take
            // the arguments in order: the empty extra-CSS string, "rtl" or "ltr" from the
            // localization, and the html extra.
            html = String.format("<!DOCTYPE html><html><head>" +
                            "   <style type='text/css'>" +
                            "       @font-face { font-family: MyFont; src: url('file:///android_asset/iran_sans.ttf'); }" +
                            "       body { font-family: MyFont; text-align: justify; }" +
                            "       img, video, iframe { max-width: 100%%; height: auto; }" +
                            "       button { width: 75%%; font-family: MyFont; border-radius: 5px; background-color: whitesmoke; border: 1px solid lightgray; }" +
                            "       %1s" +
                            "   </style></head><body dir='%2s'>%3s</body></html>",
                    "",
                    G.getLocalization().is_rtl == 1 ? "rtl" : "ltr",
                    html);
            
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", "");
        } else {
            webView.loadUrl(url);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here: it goes back in page history when possible,
        // otherwise it closes the activity.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
}
