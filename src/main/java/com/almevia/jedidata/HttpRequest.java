/*
 * Sends a GET for url?param on a new thread for each call and returns at once. Callers get no
 * result, and separate sends are not ordered with respect to each other.
 */
package com.almevia.jedidata;

import java.io.InputStream;
import java.net.URL;

public class HttpRequest {

	/* GET url?param，在自己的线程里发送（UI 线程不能联网），失败只打印 */
	public static void sendGet(final String url, final String param) {
		new Thread(new Runnable() {
			public void run() {
				try (InputStream in = new URL(url + "?" + param).openStream()) {
					// The body is read to its end so the request runs to completion; its content
					// is thrown away.
					in.readAllBytes();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
