/*
 * Opens the page named by the "url" intent extra in a WebView. It hides the progress bar once
 * loading ends and finishes when the back view is tapped.
 */
package com.quanebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * 广告网页：WebView加载extra "url"的网页，页面加载完成后隐藏进度条，返回关闭界面
 */
public class BannerWebActivity extends Activity implements View.OnClickListener {
	private View back;
	private ProgressBar progressBar;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.banner_web);
		// url stays null when the activity has no intent or no "url" extra.
		String url = null;
		Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("url");
		}
		back = findViewById(R.id.banner_web_back);
		back.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.banner_web_bar_id);
		webView = (WebView) findViewById(R.id.banner_web);
		// Setting a WebViewClient keeps followed links inside this WebView. onPageFinished only
		// hides the bar, so calling it again is harmless.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}
		});
		webView.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		if (v == back) {
			finish();
		}
	}
}
