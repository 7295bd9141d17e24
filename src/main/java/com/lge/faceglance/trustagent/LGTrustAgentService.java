/*
 * Connects face-glance events to the system trust state as a trust agent. Setup in
 * registTrustAgent can start from the service-ready broadcast, or from a successful unlock attempt
 * or onConfigure when running under the system uid. mInitialized makes setup run only once until
 * teardown. After setup, the face-glance callback grants or revokes trust. The trust listener
 * checks whether this component is still in the enabled trust agents list. When it is not, or the
 * service is destroyed, teardown undoes each registration step and clears mInitialized, so a later
 * trigger can register again.
 */
package com.lge.faceglance.trustagent;

import android.app.trust.TrustManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.trust.TrustAgentService;
import android.util.Log;

import com.android.internal.widget.LockPatternUtilsEx;
import com.lge.systemservice.core.LGFaceGlanceManager;

import java.util.List;

public class LGTrustAgentService extends TrustAgentService {
	private static final String TAG = "LGFaceTrustAgent";

	private TrustManager mTrustManager;

	private Handler mHandler;
	private BroadcastReceiver mReceiver;
	private IntentFilter mFilter;
	private Context mContext;
	private ContentResolver mContentResolver;
	private LockPatternUtilsEx mLockPatternUtils;
	/**
	 * True from registTrustAgent until teardown; every setup path checks it so the listener and
	 * callback are never registered twice, and teardown runs only when it is set.
	 */
	private boolean mInitialized;

	/**
	 * Holds the last enabled value seen by onTrustChanged; it is only used to skip repeated values
	 * and for the lock and unlock log lines.
	 */
	private boolean mTrustEnabled;
	private boolean mTrustAgentEnabled;
	private boolean mTrustGranted;
	private boolean mKeyguardLock;

	private LGFaceGlanceManager.Callback mFaceGlanceCallback = new LGFaceGlanceManager.Callback() {

		public void onGrantTrustUpdated(String message) {
			Log.d(TAG, "onGrantTrustUpdated (" + message + ")");

			mContentResolver = mContext.getContentResolver();
			// A setting value of 1 grants trust with flags 0, so the keyguard stays up until the
			// user swipes. Any other value, including a missing setting (default 0), adds
			// FLAG_GRANT_TRUST_DISMISS_KEYGUARD so the keyguard is dismissed.
			if(Settings.System.getInt(mContentResolver,
					"lg_face_swipe_unlock_enabled", 0) == 1) {
				Log.d(TAG, "grantTrust : swipe lock");
				// The duration argument is 0 in both branches.
				grantTrust(message, 0, 0);
			} else {
				Log.d(TAG, "grantTrust : Dismiss keyguard");
				grantTrust(message, 0, TrustAgentService.FLAG_GRANT_TRUST_DISMISS_KEYGUARD);
			}
			mTrustGranted = true;
		}

		public void onRevokeTrustUpdated() {
			Log.d(TAG, "onRevokeTrustUpdated");
			revokeTrust();
			mTrustGranted = false;
		}

	};

	private final TrustManager.TrustListener mTrustListener = new TrustManager.TrustListener() {
		public void onTrustChanged(boolean enabled, boolean newlyUnlocked, int userId, int flags,
				List<String> trustGrantedMessages) {
			// Logs and stores only real changes; a repeated enabled value is ignored.
			if(mTrustEnabled != enabled) {
				Log.d(TAG, "onTrustChanged (enabled=" + enabled + ", userId=" + userId + ", flags=" + flags + ")");
				mTrustEnabled = enabled;
			}
		}

		@Override
		public void onTrustManagedChanged(boolean managed, int userId) {
			// Reacts only to changes for the system user.
			if(userId != UserHandle.USER_SYSTEM) return;

			mLockPatternUtils = new LockPatternUtilsEx(mContext);

			// The name of this service's own component, used to look it up in the enabled agents
			// list.
			ComponentName cn = new ComponentName("com.lge.faceglance.trustagent",
					"com.lge.faceglance.trustagent.LGTrustAgentService");

			List<ComponentName> trustAgentList = mLockPatternUtils.getEnabledTrustAgents(UserHandle.myUserId());
			// If the list is null, mTrustAgentEnabled keeps its previous value, which starts as
			// false.
			if (trustAgentList != null) {
				if (trustAgentList.contains(cn)) mTrustAgentEnabled = true;
				else mTrustAgentEnabled = false;
			}

			// Teardown runs only when the agent was set up and has since been removed from the
			// enabled list. It undoes the steps of registTrustAgent.
			if(!mTrustAgentEnabled && mInitialized) {
				setManagingTrust(false);
				LGFaceGlanceManager.unregisterCallback(mContext);
				LGFaceGlanceManager.disableByTrustAgent(mContext);
				mTrustManager.unregisterTrustListener(mTrustListener);
				mInitialized = false;
				Log.d(TAG, "LGFaceTrustAgent disabled");
			}
		}

		@Override
		public void onTrustError(CharSequence message) {
			// do nothing
		}

		@Override
		public void onEnabledTrustAgentsChanged(int userId) {
			// do nothing
		}

		@Override
		public void onIsActiveUnlockRunningChanged(boolean isRunning, int userId) {
			// do nothing
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");

		mContext = getApplicationContext();
		mHandler = new Handler();
		mTrustManager = (TrustManager) mContext.getSystemService(Context.TRUST_SERVICE);

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Registers on the first ready broadcast only; broadcasts received after setup are
				// ignored.
				if(action != null && action.equals("com.lge.systemservice.service.LGFaceGlanceService.SERVICE_READY") && !mInitialized) {
					registTrustAgent();
				}
			}
		};
		mFilter = new IntentFilter("com.lge.systemservice.service.LGFaceGlanceService.SERVICE_READY");
		// Registered on the application context; onDestroy unregisters it.
		mContext.registerReceiver(mReceiver, mFilter);
		mInitialized = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		mContext.unregisterReceiver(mReceiver);
		if(mInitialized) {
			setManagingTrust(false);
			LGFaceGlanceManager.unregisterCallback(mContext);
			LGFaceGlanceManager.disableByTrustAgent(mContext);
			mTrustManager.unregisterTrustListener(mTrustListener);
			mInitialized = false;
			Log.d(TAG, "LGFaceTrustAgent disabled (onDestroy)");
		}
	}

	@Override
	public void onDeviceLocked() {
		Log.d(TAG, "Device is LOCKED (trustEnabled=" + mTrustEnabled + ")");
		mKeyguardLock = true;
		super.onDeviceLocked();
	}

	@Override
	public void onDeviceUnlocked() {
		Log.d(TAG, "Device is UNLOCKED (trustEnabled=" + mTrustEnabled + ")");
		mKeyguardLock = false;
		super.onDeviceUnlocked();
	}

	@Override
	public void onUnlockAttempt(boolean successful) {
		Log.d(TAG, "onUnlockAttempt: " + successful);
		super.onUnlockAttempt(successful);
		// Only the system-uid process registers from an unlock attempt, and only after a
		// successful one.
		if(Process.myUid() == Process.SYSTEM_UID) {
			if(successful && !mInitialized) {
				registTrustAgent();
			}
		}
	}

	@Override
	public boolean onConfigure(List<PersistableBundle> options) {
		// Outside the system uid, configuration is passed to the superclass without setup.
		if(Process.myUid() != Process.SYSTEM_UID) {
			return super.onConfigure(options);
		}
		if(!mInitialized) {
			registTrustAgent();
		}
		return super.onConfigure(options);
	}

	private void registTrustAgent() {
		// Trust is marked as managed before the listener and the face-glance callback start, so a
		// grant from the callback comes after managing has been switched on.
		setManagingTrust(true);
		mTrustManager.registerTrustListener(mTrustListener);
		LGFaceGlanceManager.enableByTrustAgent(mContext);
		LGFaceGlanceManager.registerCallback(mContext, mFaceGlanceCallback);
		mInitialized = true;
		Log.d(TAG, "LGFaceTrustAgent enabled");
	}

}
