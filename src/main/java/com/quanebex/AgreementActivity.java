/*
 * Shows the terms of service, held as HTML in the agree_content string resource, in a WebView. A
 * progress bar stays up until the page finishes, and tapping the back icon closes the screen.
 */
package com.quanebex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * 用户协议：WebView显示字符串agree_content中的服务条款，返回图标关闭界面
 */
public class AgreementActivity extends Activity implements View.OnClickListener {
	private ImageView back_iv;
	private ProgressBar progressBar;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agreement);
		back_iv = (ImageView) findViewById(R.id.agreement_back_iv);
		back_iv.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.agreement_bar_id);
		webView = (WebView) findViewById(R.id.agreement_webview);
		// The progress bar stays visible until the WebView reports that the page has finished.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}
		});
		// With a null base URL the HTML comes from the string resource itself, so relative links
		// have no site to resolve against.
		webView.loadDataWithBaseURL(null, getString(R.string.agree_content), "text/html", "utf-8", null);
	}

	@Override
	public void onClick(View v) {
		if (v == back_iv) {
			finish();
		}
	}
}
