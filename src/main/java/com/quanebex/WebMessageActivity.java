/*
 * Loads one system message page, system_msg_info.php with the "message_id" extra as id, in a
 * WebView. The progress bar hides when loading ends, and back finishes the screen.
 */
package com.quanebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.quanebex.utils.XUtilsTools;

/**
 * 系统消息详情：WebView加载一条消息的网页，页面加载完成后隐藏进度条，返回关闭界面
 */
public class WebMessageActivity extends Activity implements View.OnClickListener {
	private View back;
	private ProgressBar progressBar;
	private WebView webView;
	private int message_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_message);
		Intent intent = getIntent();
		if (intent != null) {
			// Without the extra, message_id stays 0 and the page is requested with id=0.
			message_id = intent.getIntExtra("message_id", 0);
		}
		back = findViewById(R.id.web_message_back);
		back.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.web_message_bar);
		webView = (WebView) findViewById(R.id.web_message_web);
		// The WebViewClient keeps followed links inside this WebView.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}
		});
		// Message 42 gives XUtilsTools.BASE_URL + "system_msg_info.php?id=42".
		webView.loadUrl(XUtilsTools.BASE_URL + "system_msg_info.php?id=" + message_id);
	}

	@Override
	public void onClick(View v) {
		if (v == back) {
			finish();
		}
	}
}
