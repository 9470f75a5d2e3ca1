package com.telvedex.android.paid;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the share provider's login page. When the login flow reaches the social service's result
 * page (.../login/done?status=OK or ERROR), the status goes to ShareController and the screen
 * closes.
 */
public class ShareLoginActivity extends Activity {

	private static final String RESULT_PATH = "/login/done";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.browser_screen);

		// This URL also finds the provider, which is null unless it equals a provider's login URL
		// exactly.
		final String url = getIntent().getStringExtra("url");
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String address, android.graphics.Bitmap favicon) {
				Uri uri = Uri.parse(address);
				// Only the path suffix is matched and the query is ignored; getPath can be null.
				if (uri.getPath() != null && uri.getPath().endsWith(RESULT_PATH)) {
					// status is null when the result page carries no status parameter.
					ShareController.INSTANCE.notifyLoginDone(providerOf(url), uri.getQueryParameter("status"));
					finish();
				}
			}
		});
		webView.loadUrl(url);
	}

	/** The provider whose login URL this screen was opened with. */
	private static ShareController.Provider providerOf(String url) {
		for (ShareController.Provider provider : ShareController.Provider.values()) {
			if (url.equals(ShareController.INSTANCE.getLoginURL(provider))) {
				return provider;
			}
		}
		// No provider's login URL matched this one.
		return null;
	}
}
