/*
 * Shows the user agreement or the privacy policy in a WebView under a title bar whose back button
 * closes the activity. onCreate reads the privacy_value extra, where 0 means the agreement and any
 * other value the policy, before initViews sets the title and configures the WebView. onResume
 * then loads the page for that type in Chinese or English by device locale, so the page reloads
 * each time the activity returns to the foreground. After each page finishes loading, a script
 * starts its video elements.
 */
package com.zalletia.belnenex;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appotronics.appofly.R;
import com.zalletia.utils.DeviceUtil;

public class PrivacyPolicyActivity extends AppCompatActivity {

    private ImageButton backButton;
    private TextView titleView;
    private WebView webView;
    private int privacyType=0;

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.ivLeft);
        titleView = (TextView) findViewById(R.id.tvTitle);
        // Type 0 takes the user agreement title, and any other value takes the privacy title.
        titleView.setText(privacyType==0?R.string.privacy_user:R.string.privacy_title);
        backButton.setOnClickListener(v->{
            finish();
        });

        webView = (WebView) findViewById(R.id.tv_service_agreement_content);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//支持js
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 支持缩放
        webSettings.setSupportZoom(true);
        // 设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.setBuiltInZoomControls(false);
        // 让网页自适应屏幕宽度
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);//适应屏幕
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);//提高渲染的优先级
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // One private directory serves as both the database path and the app cache path.
        String dbPath = getDir("webviewcachedir", MODE_PRIVATE).getAbsolutePath();
        webSettings.setDatabasePath(dbPath);
        webSettings.setAppCachePath(dbPath);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        // This later call wins, so the wide viewport stays off.
        webSettings.setUseWideViewPort(false);
        // Below KitKat, images are held back until onPageFinished turns automatic loading on, so
        // the text appears first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLoadsImagesAutomatically(true);
        } else {
            webSettings.setLoadsImagesAutomatically(false);
        }
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setHorizontalScrollbarOverlay(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.requestFocus();//请求焦点的布局层次
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link navigating inside this WebView.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Never load a page whose certificate is invalid
                sslErrorHandler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                try {
                    // Turns image loading on only for pages loaded with images held back.
                    if (!webView.getSettings().getLoadsImagesAutomatically()) {
                        webView.getSettings().setLoadsImagesAutomatically(true);
                    }
                    // The injected script calls play on each video element. Any Throwable from
                    // these calls is swallowed, so the page stays shown.
                    webView.loadUrl("javascript:(function() { var videos = document.getElementsByTagName('video'); for(var i=0;i<videos.length;i++){videos[i].play();}})()");

                } catch (Throwable ignored) {
                }
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        // A missing extra defaults to 0, the user agreement.
        privacyType = getIntent().getIntExtra("privacy_value",0);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading here rather than in onCreate reloads the page on every resume.
        if(privacyType==0) {
            if (DeviceUtil.isChineseLocale(this))
                webView.loadUrl("https://www.company.example/viewer/useragreement.html");
            else
                webView.loadUrl("https://www.company.example/viewer/useragreement_en.html");
        }
        else {
            if (DeviceUtil.isChineseLocale(this))
                webView.loadUrl("https://www.company.example/viewer/privacy.html");
            else
                webView.loadUrl("https://www.company.example/viewer/privacy_en.html");
        }
    }
}
