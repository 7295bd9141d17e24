// Stand-in for the client of the device's face-recognition service, which no registry serves: the service's
// results arrive as broadcasts on the callback's Context, delivered while enabled by the trust agent.
package com.lge.systemservice.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class LGFaceGlanceManager {
	private static final String ACTION_GRANT_TRUST = "com.lge.systemservice.service.LGFaceGlanceService.GRANT_TRUST";
	private static final String ACTION_REVOKE_TRUST = "com.lge.systemservice.service.LGFaceGlanceService.REVOKE_TRUST";

	public interface Callback {
		void onGrantTrustUpdated(String message);

		void onRevokeTrustUpdated();
	}

	private static boolean sEnabled;
	private static BroadcastReceiver sReceiver;

	public static void enableByTrustAgent(Context context) {
		sEnabled = true;
	}

	public static void disableByTrustAgent(Context context) {
		sEnabled = false;
	}

	public static void registerCallback(Context context, final Callback callback) {
		sReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				if (!sEnabled) return;
				if (ACTION_GRANT_TRUST.equals(intent.getAction())) {
					callback.onGrantTrustUpdated(intent.getStringExtra("message"));
				} else {
					callback.onRevokeTrustUpdated();
				}
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_GRANT_TRUST);
		filter.addAction(ACTION_REVOKE_TRUST);
		context.registerReceiver(sReceiver, filter, Context.RECEIVER_EXPORTED);
	}

	public static void unregisterCallback(Context context) {
		if (sReceiver != null) {
			context.unregisterReceiver(sReceiver);
			sReceiver = null;
		}
	}
}
