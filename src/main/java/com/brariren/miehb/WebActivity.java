/*
 * Builds its screen in code with no layout: a WebView made for this activity becomes the whole
 * content and loads Cfg.webUrl, with Cfg.webTitle as the title.
 */
package com.brariren.miehb;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.brariren.miehb.bean.Cfg;

//显示MainActivity选定的网页：标题Cfg.webTitle，地址Cfg.webUrl
public class WebActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both Cfg fields are read only here, so they must be set before this activity is started.
        setTitle(Cfg.webTitle);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(Cfg.webUrl);
    }
}
