/*
 * Builds one analytics log and sends it as a GET query string. The caller's parameters are merged
 * with the shared identity from JediDataParams and the source IP from JediData. Each key and value
 * is URL-encoded, and the result goes to HttpRequest.sendGet, which returns before the request
 * completes.
 */
package com.almevia.jedidata;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class JediDataPost {
	// 日志服务地址（国内 / 海外）：上线前改为自己的 endpoint、project 与 logstore
	public static String endpoint = "log.example";
	public static String project = "jedidata";
	public static String endpoint_hw = "log-hw.example";
	public static String project_hw = "jedidata-hw";
	public static String logstore = "jedidata";

	public static void postLogWithTopic(String topic, HashMap<String, String> params) {
		// The caller's map is copied, so it is never changed; any caller key named like one of the
		// six fields below is overwritten.
		HashMap<String, String> log = new HashMap<String, String>(params);
		log.put("appId", JediDataParams.appId);
		log.put("packageName", JediDataParams.packageName);
		log.put("deviceId", JediDataParams.deviceId);
		log.put("adid", JediDataParams.adid);
		log.put("pushId", JediDataParams.pushId);
		log.put("ip", JediData.getSourceIp());

		// APIVersion and __topic__ always come first; the other pairs follow in HashMap order,
		// which is unspecified. For example, topic "activate" gives
		// "APIVersion=0.6.0&__topic__=activate&appId=...".
		StringBuilder param = new StringBuilder("APIVersion=0.6.0&__topic__=" + encode(topic));
		for (Map.Entry<String, String> entry : log.entrySet()) {
			param.append("&").append(encode(entry.getKey())).append("=").append(encode(entry.getValue()));
		}
		// The host is project.endpoint, taken from JediDataParams, not from the fields above; with
		// project "jedidata" and endpoint "log.example" the request goes to
		// jedidata.log.example/logstores/jedidata/track.
		String url = "http://" + JediDataParams.project + "." + JediDataParams.endpoint + "/logstores/" + logstore + "/track";
		HttpRequest.sendGet(url, param.toString());
	}

	private static String encode(String value) {
		try {
			// Null becomes an empty value. A space becomes "+", so "player 1" is sent as
			// "player+1". Every Java platform must support UTF-8, so the catch below is not
			// reached in practice.
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Returns the full printed stack trace, including the cause chain, as a single string.
	 */
	public static String getStackMsg(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
