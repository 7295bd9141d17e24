/*
 * On ACTION_PRE_BOOT_COMPLETED, moves the current user's enabled trust agent entry from a
 * component in another package to this package's LGTrustAgentService. Any other action is only
 * logged.
 */
package com.lge.faceglance.trustagent;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.util.Log;

import com.android.internal.widget.LockPatternUtils;

import java.util.List;

public class UpgradeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctxt, Intent intent) {
        final String action = intent.getAction();
        Log.d("UpgradeReceiver", "UpgradeReceiver, " + action);
        if(Intent.ACTION_PRE_BOOT_COMPLETED.equals(action)) {
            final LockPatternUtils lockPatternUtils =
                    new LockPatternUtils(ctxt);
            // The list for the current user is changed in place and then written back.
            List<ComponentName> trustAgentList = lockPatternUtils.getEnabledTrustAgents(UserHandle.myUserId());
            ComponentName old_cn = new ComponentName("com.lge.faceglance.enrollment", "com.lge.faceglance.enrollment.LGTrustAgentService");
            ComponentName new_cn = new ComponentName(ctxt, "com.lge.faceglance.trustagent.LGTrustAgentService");
            // Migration needs the old component to be enabled. If the new one is already there
            // too, nothing is written and the old entry stays.
            if (trustAgentList != null && trustAgentList.contains(old_cn)) {
                if (!trustAgentList.contains(new_cn)) {
                    // The new entry is added before the old one is removed, then the whole list is
                    // saved.
                    trustAgentList.add(new_cn);
                    trustAgentList.remove(old_cn);
                    lockPatternUtils.setEnabledTrustAgents(trustAgentList, UserHandle.myUserId());
                }
            } else {
                Log.e("UpgradeReceiver", "trustAgentList is NULL");
                }
            }
        }
}
