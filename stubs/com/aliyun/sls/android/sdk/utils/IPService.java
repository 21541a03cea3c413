/*
 * Small replacement for the log SDK's IPService (the SDK is not served):
 * GETs an IP lookup address on its own thread and hands the reply text to a Handler.
 */
package com.aliyun.sls.android.sdk.utils;

import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class IPService {
	private static final IPService instance = new IPService();

	public static IPService getInstance() {
		return instance;
	}

	public void AsyncGetIp(final String url, final Handler handler) {
		new Thread(new Runnable() {
			public void run() {
				try (InputStream in = new URL(url).openStream()) {
					Message msg = Message.obtain();
					msg.obj = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
					handler.sendMessage(msg);
				} catch (Exception e) {
					// no reply: the caller keeps its IP
				}
			}
		}).start();
	}
}
