/*
 * Checks the in-app web page screen. One test covers page loading, the web settings, in-view link
 * following and closing from page script. The other runs the page's file chooser to a picked
 * result and to a cancel; because Robolectric provides no WebView provider, that test installs a
 * proxy provider first and clears it at the end.
 */
package com.almevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebView;

import com.jdgames.p26.googleplay.R;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	private WebViewActivity open(String url) {
		// The page address travels in the "url" extra; setup() runs the lifecycle, so the page is
		// already loading when this returns.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url);
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	@Test
	public void pageLoadsFollowsLinksAndClosesFromPage() {
		WebViewActivity activity = open("http://game.example/notice");
		WebView webView = activity.findViewById(R.id.my_webview);
		ShadowWebView shadowWebView = shadowOf(webView);
		assertEquals("http://game.example/notice", shadowWebView.getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getDomStorageEnabled());
		assertFalse(webView.getSettings().supportZoom());

		// Returning true means the activity handled the link itself, here by loading it in the
		// same view.
		assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "http://game.example/next"));
		assertEquals("http://game.example/next", shadowWebView.getLastLoadedUrl());

		((WebViewActivity) shadowWebView.getJavascriptInterface("js")).onClose();
		// The object registered under the name "js" is the activity itself, so calling onClose
		// from the page finishes it.
		assertTrue(activity.isFinishing());
	}

	/* Robolectric has no WebView provider: a stand-in whose statics parse a chooser's result as a device's WebView does */
	private static void installWebViewProvider() {
		// Every Statics method lands here, and args are read as (resultCode, data): one Uri when
		// the result is OK with data, otherwise null.
		InvocationHandler parse = (proxy, method, args) -> {
			Intent data = (Intent) args[1];
			boolean picked = (Integer) args[0] == Activity.RESULT_OK && data != null && data.getData() != null;
			return picked ? new Uri[] { data.getData() } : null;
		};
		// The same class loader as WebViewFactory is used so the proxy implements the framework's
		// own interface.
		Object statics = Proxy.newProxyInstance(WebViewFactory.class.getClassLoader(), new Class<?>[] { WebViewFactoryProvider.Statics.class }, parse);
		// Any call on the provider, including the request for its statics, returns the statics
		// proxy.
		Object provider = Proxy.newProxyInstance(WebViewFactory.class.getClassLoader(), new Class<?>[] { WebViewFactoryProvider.class },
				(proxy, method, args) -> statics);
		// WebViewFactory returns this cached instance without loading a real provider.
		ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
	}

	@Test
	public void fileChooserGivesPickedFileOrNull() {
		installWebViewProvider();
		WebViewActivity activity = open("http://game.example/upload");
		WebView webView = activity.findViewById(R.id.my_webview);
		ShadowActivity shadowActivity = shadowOf(activity);
		final List<Uri[]> received = new ArrayList<Uri[]>();
		ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
			public void onReceiveValue(Uri[] value) {
				received.add(value);
			}
		};

		// true tells the WebView that the activity now owns the callback and will answer it.
		assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));
		ShadowActivity.IntentForResult chooser = shadowActivity.getNextStartedActivityForResult();
		// The result has to come back with this request code for the activity to route it to the
		// callback.
		assertEquals(12432452, chooser.requestCode);
		// The chooser wraps a GET_CONTENT pick intent in EXTRA_INTENT.
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/1");
		// receiveResult delivers to onActivityResult, which is expected to pass a one-element
		// array to the callback.
		shadowActivity.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertArrayEquals(new Uri[] { picked }, received.get(0));

		shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
		chooser = shadowActivity.getNextStartedActivityForResult();
		// A cancel with no data is expected to reach the callback as null, which is recorded at
		// index 1 because each chooser answers once.
		shadowActivity.receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertNull(received.get(1));
		// Clears the cached provider so later tests in the same JVM do not receive the proxy.
		ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
	}
}
