/*
 * These tests run the face trust agent service under Robolectric, replacing the lock_settings and
 * trust binder services with in-memory fakes. The fakes and the agent callback set up in setUp all
 * append to one shared events list, and each test compares that list with the sequence it expects.
 * Face-service results are simulated by broadcasts, and idle() drains the main looper so queued
 * work runs before anything is asserted. Most tests first call ready(), which checks the
 * registration events and then clears them.
 */
package com.lge.faceglance.trustagent;

import static android.service.trust.TrustAgentService.FLAG_GRANT_TRUST_DISMISS_KEYGUARD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.trust.ITrustListener;
import android.app.trust.ITrustManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.service.trust.ITrustAgentService;
import android.service.trust.ITrustAgentServiceCallback;

import com.android.internal.infra.AndroidFuture;
import com.android.internal.widget.ILockSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The app's jobs as the host runs them, with its lock settings and trust manager. */
@RunWith(RobolectricTestRunner.class)
public class TrustAgentTest {
	/**
	 * Lock-settings key holding the comma-separated component names of the enabled trust agents.
	 */
	private static final String AGENTS = "lockscreen.enabledtrustagents";
	/**
	 * Events expected when the agent registers: the callback's setManagingTrust(true) comes first,
	 * then the trust listener registration.
	 */
	private static final List<String> REGISTERED = List.of("managing true", "listening");
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Backing store for the fake ILockSettings; userId is ignored, so every user shares this one
	 * map.
	 */
	private final Map<String, String> lockSettings = new HashMap<>();
	private final List<String> events = new ArrayList<>();
	/**
	 * Captured by the fake registerTrustListener and still null until the agent registers, so a
	 * test that calls it must run ready() first.
	 */
	private ITrustListener trustListener;
	private ServiceController<LGTrustAgentService> controller;
	private ITrustAgentService agent;

	@Before
	public void setUp() throws Exception {
		ShadowServiceManager.addBinderService("lock_settings", ILockSettings.class, new ILockSettings.Default() {
			@Override
			public void setString(String key, String value, int userId) {
				lockSettings.put(key, value);
			}

			@Override
			public String getString(String key, String defaultValue, int userId) {
				return lockSettings.getOrDefault(key, defaultValue);
			}
		});
		ShadowServiceManager.addBinderService("trust", ITrustManager.class, new ITrustManager.Default() {
			@Override
			public void registerTrustListener(ITrustListener listener) {
				trustListener = listener;
				events.add("listening");
			}

			@Override
			public void unregisterTrustListener(ITrustListener listener) {
				// Records "?" when the listener being removed is not the registered one, so a
				// wrong unregistration fails the event assertions.
				events.add(listener == trustListener ? "not listening" : "?");
			}
		});
		// create() only runs onCreate; the binder is taken straight from onBind rather than
		// through a bound connection.
		controller = Robolectric.buildService(LGTrustAgentService.class).create();
		agent = ITrustAgentService.Stub.asInterface(controller.get().onBind(new Intent()));
		agent.setCallback(new ITrustAgentServiceCallback.Default() {
			@Override
			public void grantTrust(CharSequence message, long durationMs, int flags, AndroidFuture result) {
				// Recorded as "grant <message> <durationMs> <flags>", for example "grant Hello Ann
				// 0 0".
				events.add("grant " + message + " " + durationMs + " " + flags);
			}

			@Override
			public void revokeTrust() {
				events.add("revoke");
			}

			@Override
			public void setManagingTrust(boolean managingTrust) {
				events.add("managing " + managingTrust);
			}
		});
	}

	/**
	 * Broadcast delivery and posted tasks run on the main looper, so every step that should take
	 * effect before an assertion calls this.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The action is the face service's prefix plus the given suffix, and each broadcast carries
	 * the message extra "Hello Ann".
	 */
	private void send(String faceServiceAction) {
		app.sendBroadcast(new Intent("com.lge.systemservice.service.LGFaceGlanceService." + faceServiceAction)
				.putExtra("message", "Hello Ann"));
		idle();
	}

	/**
	 * Seeds the enabled-agents setting, sends PRE_BOOT_COMPLETED limited to this app's package,
	 * and returns the setting as it stands afterwards.
	 */
	private String upgrade(String enabledAgents) {
		lockSettings.put(AGENTS, enabledAgents);
		app.sendBroadcast(new Intent(Intent.ACTION_PRE_BOOT_COMPLETED).setPackage(app.getPackageName()));
		idle();
		return lockSettings.get(AGENTS);
	}

	private void ready() {
		send("SERVICE_READY");
		assertEquals(REGISTERED, events);
		events.clear();
	}

	@Test
	public void upgradeReplacesOldEnrollmentAgentOnly() {
		// The old enrollment entry is removed and the new agent appended after the remaining
		// entries; a list without the old entry comes back unchanged.
		assertEquals("com.other/.Agent,com.lge.faceglance.trustagent/.LGTrustAgentService",
				upgrade("com.lge.faceglance.enrollment/.LGTrustAgentService,com.other/.Agent"));
		assertEquals("com.other/.Agent", upgrade("com.other/.Agent"));
	}

	@Test
	public void serviceReadyRegistersAgent() {
		// A grant before SERVICE_READY must record nothing, because ready() asserts exactly
		// REGISTERED; a second SERVICE_READY must not register again.
		send("GRANT_TRUST");
		ready();
		send("SERVICE_READY");
		assertEquals(List.of(), events);
	}

	@Test
	public void recognisedFaceGrantsTrust() {
		ready();
		send("GRANT_TRUST");
		// Enabling swipe unlock changes the second grant's flags from
		// FLAG_GRANT_TRUST_DISMISS_KEYGUARD to 0; the duration is 0 both times.
		Settings.System.putInt(app.getContentResolver(), "lg_face_swipe_unlock_enabled", 1);
		send("GRANT_TRUST");
		assertEquals(List.of("grant Hello Ann 0 " + FLAG_GRANT_TRUST_DISMISS_KEYGUARD, "grant Hello Ann 0 0"), events);
	}

	@Test
	public void faceServiceRevokesTrust() {
		ready();
		send("REVOKE_TRUST");
		assertEquals(List.of("revoke"), events);
	}

	@Test
	public void trustStateReachesLockLog() throws Exception {
		ready();
		// The trust state delivered to the captured listener must be the state the agent logs when
		// the device later locks.
		trustListener.onTrustChanged(true, false, 0, 0, new ArrayList<>());
		idle();
		agent.onDeviceLocked();
		idle();
		assertTrue(ShadowLog.getLogsForTag("LGFaceTrustAgent").stream()
				.anyMatch(log -> log.msg.equals("Device is LOCKED (trustEnabled=true)")));
	}

	/**
	 * After teardown a grant must produce no event, leaving only the teardown events in the list.
	 */
	private void assertTornDown() {
		send("GRANT_TRUST");
		assertEquals(List.of("managing false", "not listening"), events);
	}

	@Test
	public void disablingAgentTearsDownForUserZeroOnly() throws Exception {
		ready();
		// No teardown while the agent is still listed, or when the change is for user 10; teardown
		// happens only for user 0 once the agent is removed.
		lockSettings.put(AGENTS, "com.other/.Agent,com.lge.faceglance.trustagent/.LGTrustAgentService");
		trustListener.onTrustManagedChanged(false, 0);
		idle();
		lockSettings.put(AGENTS, "com.other/.Agent");
		trustListener.onTrustManagedChanged(false, 10);
		idle();
		assertEquals(List.of(), events);
		trustListener.onTrustManagedChanged(false, 0);
		idle();
		assertTornDown();
	}

	@Test
	public void destroyTearsDown() {
		ready();
		// After destroy, SERVICE_READY must not register the agent again.
		controller.destroy();
		send("SERVICE_READY");
		assertTornDown();
	}

	@Test
	public void systemUidRegistersOnSuccessfulUnlock() throws Exception {
		// The default test uid is not the system uid, so this successful attempt is ignored; a
		// failed attempt as uid 1000 (the system uid) is ignored too.
		agent.onUnlockAttempt(true);
		idle();
		ShadowProcess.setUid(1000);
		agent.onUnlockAttempt(false);
		idle();
		assertEquals(List.of(), events);
		agent.onUnlockAttempt(true);
		idle();
		assertEquals(REGISTERED, events);
	}

	@Test
	public void systemUidRegistersOnConfigure() throws Exception {
		// Configuration registers the agent only when the process runs as the system uid.
		agent.onConfigure(List.of(), null);
		idle();
		assertEquals(List.of(), events);
		ShadowProcess.setUid(1000);
		agent.onConfigure(List.of(), null);
		idle();
		assertEquals(REGISTERED, events);
	}
}
