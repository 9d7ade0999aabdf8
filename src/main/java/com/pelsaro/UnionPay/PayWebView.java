/*
 * Shows the pay address in a WebView under the title bar shared with the other pages: the left
 * button pops this page through UnionPayHelper, and each finished page load hides the flow's
 * loading dialog.
 */
package com.pelsaro.UnionPay;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.selnevex.macau.sea.R;

/**
 * Last page of the pay flow: shows the pay address under the same title bar as the other pages.
 */
public class PayWebView extends RelativeLayout {
	private WebView webView;

	public PayWebView(Context context) {
		super(context);
		inflate(context, R.layout.unionpay_pay_web, this);
		// INVISIBLE, not GONE, so the right title text keeps its space in the layout.
		findViewById(R.id.tv_right_activity_msg).setVisibility(View.INVISIBLE);

		findViewById(R.id.rl_left_activity).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UnionPayHelper.popView();
			}
		});

		webView = (WebView)findViewById(R.id.wv_pay);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				UnionPayHelper.hideLoading();
			}
		});
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}
}
