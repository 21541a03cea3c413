/*
 * Stand-in for the log service and the IP lookup, which can't be had here: an HTTP server on
 * 127.0.0.1. start() points the JVM's http.proxyHost / http.proxyPort at it, so every http://
 * request to the code's fixed addresses (the log endpoints, api.ipify.org, the error reporter)
 * comes here and none leaves this machine. It keeps each request (host, path, query parameters)
 * for reading back, and answers the IP lookup with the caller's address as it sees it.
 */
package logservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LogServer {
	public static final String IP_LOOKUP_HOST = "api.ipify.org";

	public static class Request {
		public final String host;
		public final String path;
		public final Map<String, String> params = new HashMap<String, String>();

		Request(URI uri) {
			this.host = uri.getHost();
			this.path = uri.getPath();
			if (uri.getRawQuery() != null) {
				for (String pair : uri.getRawQuery().split("&")) {
					int eq = pair.indexOf('=');
					String key = eq < 0 ? pair : pair.substring(0, eq);
					String value = eq < 0 ? "" : pair.substring(eq + 1);
					params.put(decode(key), decode(value));
				}
			}
		}

		private static String decode(String s) {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		}
	}

	private final ServerSocket server;
	private final BlockingQueue<Request> requests = new LinkedBlockingQueue<Request>();

	private LogServer() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try (Socket socket = server.accept()) {
						handle(socket);
					} catch (Exception e) {
						// a broken request or the server stopping: go on with the next
					}
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	/* starts a server on a free port and sends this JVM's http:// requests to it */
	public static LogServer start() throws IOException {
		LogServer logServer = new LogServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(logServer.server.getLocalPort()));
		return logServer;
	}

	/* a proxied request: "GET http://host/path?query HTTP/1.1", then its headers */
	private void handle(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		URI uri = URI.create(in.readLine().split(" ")[1]);
		while (!in.readLine().isEmpty()) {
			// the headers: the absolute URI already names the host
		}
		requests.add(new Request(uri));
		String reply = IP_LOOKUP_HOST.equals(uri.getHost()) ? socket.getInetAddress().getHostAddress() : "";
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	/* the next request received, waiting up to 5 s; null when none came */
	public Request next() throws InterruptedException {
		return requests.poll(5, TimeUnit.SECONDS);
	}

	public void stop() throws IOException {
		server.close();
	}
}
