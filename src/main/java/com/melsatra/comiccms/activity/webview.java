package com.melsatra.comiccms.activity;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melsatra.comiccms.R;

public class webview extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        String weburl = getIntent().getStringExtra("weburl");
        WebView webView = findViewById(R.id.webview);
        TextView webtitle = findViewById(R.id.webtitle);
        ((TextView) findViewById(R.id.website_link)).setText(weburl);
        findViewById(R.id.end).setOnClickListener(v -> finish());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                webtitle.setText(title);
            }
        });
        webView.loadUrl(weburl);
    }
}
