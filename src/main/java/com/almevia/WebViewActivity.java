/*
 * Shows a web page whose URL comes from the launching intent's "url" extra and keeps every link
 * inside the same WebView. The page can close the activity by calling onClose on the script object
 * "js". File inputs open a system chooser. The pending callback is held in one of two fields
 * depending on API level and is answered in onActivityResult.
 */
package com.almevia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jdgames.p26.googleplay.R;

public class WebViewActivity extends Activity {
	private ValueCallback<Uri> mUploadMessage = null;					//上传图片
	private ValueCallback<Uri[]> mUploadMessages = null;				//上传图片:5.0系统是这个
	/**
	 * Request code used to recognise chooser results in onActivityResult.
	 */
	private int FILECHOOSER_RESULTCODE = 12432452;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		String url = bundle.getString("url");

		setContentView(R.layout.webview_activity);
		WebView webView = findViewById(R.id.my_webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(false);
		// Exposes this activity to page scripts as "js"; only @JavascriptInterface methods, here
		// onClose, are callable.
		webView.addJavascriptInterface(this, "js");

		webView.getSettings().setDomStorageEnabled(true);
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps navigation in this view.
				view.loadUrl(url);
				return true;
			}
		});
		
		//网页选择文件上传
		webView.setWebChromeClient(new WebChromeClient() {
			//The undocumented magic method override

			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				openFileChooser(uploadMsg, "");
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				openFileChooser(uploadMsg, acceptType);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType) {
				// On the older hook, new requests are dropped while one is pending, so the first
				// callback must be answered before another picker opens.
				if (mUploadMessage != null) {
					return;
				}

				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult(Intent.createChooser(i, "File Chooser"),
						FILECHOOSER_RESULTCODE);
			}

			@Override
			//For Android 5.0+
			public boolean onShowFileChooser(WebView webView,
					ValueCallback<Uri[]> filePathCallback,
					WebChromeClient.FileChooserParams fileChooserParams) {

				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				// On 5.0 and up a new request replaces any pending callback, and any file type is
				// offered, unlike the image-only older path.
				mUploadMessages = filePathCallback;

				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				startActivityForResult(Intent.createChooser(intent,"File Chooser"), FILECHOOSER_RESULTCODE );
				return true;
			}
		});

		webView.loadUrl(url);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (requestCode==FILECHOOSER_RESULTCODE) {

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {		//Android 5.0 以下
				if (null == mUploadMessage) return;
				// A cancel or a missing intent answers null, which releases the page's file input.
				Uri result = intent == null || resultCode != RESULT_OK ? null: intent.getData();
				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;
			} else {														//Android 5.0 以上（包括5.0）
				if (null == mUploadMessages) return;
				// parseResult turns a cancelled or empty result into null. Clearing the field lets
				// the next chooser proceed.
				mUploadMessages.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
				mUploadMessages = null;
			}
		}
	}

	/**
	 * 客户关闭webview的回调方法 (js)
	 */
	@JavascriptInterface
	public void onClose() {
		finish();
	}
}
