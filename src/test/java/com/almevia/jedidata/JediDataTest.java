/*
 * Checks the analytics calls end to end against a local LogServer. Because LogServer is set as the
 * JVM's HTTP proxy, each log and IP lookup is caught there and read back as host, path and decoded
 * parameters. Each test first calls init, which sends an activation log; a test consumes that log
 * before checking its own. The tests cover the IP lookup, the fields of each event at home and
 * abroad, id length limits, and the ad id fallback.
 */
package com.almevia.jedidata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import java.util.Locale;

import logservice.LogServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JediDataTest {
	/**
	 * Started once per class, since its proxy properties apply to the whole JVM.
	 */
	private static LogServer server;
	private Activity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		// Sets http.proxyHost and http.proxyPort, so this must run before any log is sent.
		server = LogServer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Resetting ip before each test lets a test detect when the lookup reply has arrived.
		JediData.ip = "0.0.0.0";
	}

	/* the next log that reaches the log service, skipping IP lookups */
	private LogServer.Request nextLog() throws Exception {
		LogServer.Request request = server.next();
		// IP lookups reach the same queue as logs, so they are skipped.
		while (request != null && LogServer.IP_LOOKUP_HOST.equals(request.host)) {
			request = server.next();
		}
		// Null after a 5 s wait with no log.
		return request;
	}

	@Test
	public void initLooksUpIpAndActivatesOnce() throws Exception {
		JediData.init(activity, "app-1", "key-1", false);
		// With false passed to init, the plan id is expected to be "1" and the channel
		// "googleplay".
		assertEquals("1", JediData.getPlanId());
		assertEquals("googleplay", JediData.getAdChannel());

		LogServer.Request activate = nextLog();
		// The home host is project.endpoint: jedidata plus log.example.
		assertEquals("jedidata.log.example", activate.host);
		assertEquals("/logstores/jedidata/track", activate.path);
		assertEquals("0.6.0", activate.params.get("APIVersion"));
		assertEquals("activate", activate.params.get("__topic__"));
		assertEquals(Locale.getDefault().getCountry(), activate.params.get("area"));
		assertEquals("app-1", activate.params.get("appId"));
		assertEquals("com.jdgames.p26.googleplay", activate.params.get("packageName"));

		// This waits at most 100 × 50 ms = 5 s. Idling the main looper lets the Handler that
		// received the lookup reply run and store the IP.
		for (int i = 0; i < 100 && JediData.getSourceIp().equals("0.0.0.0"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// LogServer answers the lookup with the caller's address, which is loopback here.
		assertEquals("127.0.0.1", JediData.getSourceIp());

		// A second init is expected not to send a second activation, so the next log must be the
		// login.
		JediData.init(activity, "app-1", "key-1", false);
		JediData.JediDataPlatformLogin("player 1");
		LogServer.Request login = nextLog();
		assertEquals("loginPlat", login.params.get("__topic__"));
		assertEquals("player 1", login.params.get("account"));
		assertEquals("127.0.0.1", login.params.get("ip"));
	}

	@Test
	public void eventsLogTheirFieldsHomeAndAbroad() throws Exception {
		JediData.init(activity, "app-1", "key-1", false);
		// Consumes the activation log sent by init.
		nextLog();
		JediData.setPushId("push-1");

		JediData.JediDataCreateRole("acc", "s1", "r1", "1");
		LogServer.Request log = nextLog();
		assertEquals("createRole", log.params.get("__topic__"));
		// The five fields are joined with "|" so that a single assertion shows every mismatch;
		// with no area argument, area is the locale country.
		assertEquals("acc|s1|r1|1|" + JediDataParams.area, log.params.get("account") + "|" + log.params.get("serverId") + "|"
				+ log.params.get("roleId") + "|" + log.params.get("level") + "|" + log.params.get("area"));
		assertEquals("push-1", log.params.get("pushId"));

		// The seventh argument, "TW", is expected to arrive as the area field.
		JediData.JediDataEnterGame("acc", "s1", "r1", "2", "3", "Hero", "TW");
		log = nextLog();
		assertEquals("enterGame|3|Hero|TW", log.params.get("__topic__") + "|" + log.params.get("vip") + "|"
				+ log.params.get("roleName") + "|" + log.params.get("area"));

		JediData.JediDataUpdateLevel("acc", "s1", "r1", "5");
		assertEquals("levelUp|5", topicAndLevel(nextLog()));

		// The JSON in the last argument is expected to be flattened into parameters, so
		// {"channel":"gp"} gives channel=gp.
		JediData.JediDataCharge("s1", "r1", "5", "o-1", "6.00", "gold pack", "60", "3", "USD", "{\"channel\":\"gp\"}");
		log = nextLog();
		assertEquals("charge|o-1|gold pack|gp", log.params.get("__topic__") + "|" + log.params.get("orderId") + "|"
				+ log.params.get("productName") + "|" + log.params.get("channel"));
		// At home a charge carries no currency field.
		assertFalse(log.params.containsKey("currency"));

		// Passing true to init switches the host to the overseas project and endpoint and adds the
		// currency field to charges.
		JediData.init(activity, "app-1", "key-1", true);
		JediData.JediDataCharge("s1", "r1", "5", "o-2", "6.00", "gold pack", "60", "3", "USD", "{}");
		log = nextLog();
		assertEquals("jedidata-hw.log-hw.example", log.host);
		assertEquals("USD", log.params.get("currency"));
		// The fifth argument overrides the area.
		JediData.JediDataUpdateLevel("acc", "s1", "r1", "6", "HK");
		log = nextLog();
		assertEquals("jedidata-hw.log-hw.example", log.host);
		assertEquals("levelUp|6", topicAndLevel(log));
		assertEquals("HK", log.params.get("area"));
	}

	private static String topicAndLevel(LogServer.Request log) {
		return log.params.get("__topic__") + "|" + log.params.get("level");
	}

	@Test
	public void badIdsThrowAndLogNothing() throws Exception {
		JediData.init(activity, "app-1", "key-1", false);
		nextLog();
		String long64 = "a".repeat(64);
		// The limits, read from the paired accepted and rejected values: the account must be
		// non-empty and at most 63 characters, the server id at most 19 and the role id at most
		// 30, and null is rejected.
		assertThrows(IllegalArgumentException.class, () -> JediData.JediDataPlatformLogin(""));
		assertThrows(IllegalArgumentException.class, () -> JediData.JediDataPlatformLogin(long64));
		assertThrows(IllegalArgumentException.class, () -> JediData.JediDataCreateRole(null, "s1", "r1", "1"));
		assertThrows(IllegalArgumentException.class, () -> JediData.JediDataCreateRole("acc", "s".repeat(20), "r1", "1"));
		assertThrows(IllegalArgumentException.class, () -> JediData.JediDataEnterGame("acc", "s1", "r".repeat(31), "1", "0", "Hero"));
		assertThrows(IllegalArgumentException.class, () -> JediData.JediDataUpdateLevel(long64, "s1", "r1", "1", "TW"));

		// Each id sits exactly at its limit, so this call must be accepted.
		JediData.JediDataCreateRole("a".repeat(63), "s".repeat(19), "r".repeat(30), "1");
		LogServer.Request log = nextLog();
		assertEquals("createRole", log.params.get("__topic__"));
		assertEquals("a".repeat(63), log.params.get("account"));
	}

	@Test
	public void setDeviceAdidKeepsTheFirstOne() {
		// The fake ANDROID_ID is the value expected to be used when an empty ad id is passed.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
		JediData.setActivity(activity);

		// An empty ad id falls back to ANDROID_ID.
		JediData.setDeviceADID("");
		assertEquals("android-1", JediDataParams.adid);
		// Once an ad id is set, a later one is ignored, in both JediDataParams.adid and
		// JediData.deviceADID.
		JediData.setDeviceADID("ad-2");
		assertEquals("android-1", JediDataParams.adid);
		assertEquals("android-1", JediData.deviceADID);
	}
}
