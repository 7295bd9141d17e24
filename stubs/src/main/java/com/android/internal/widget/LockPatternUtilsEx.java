// Stand-in for the device maker's extension of Android's LockPatternUtils, which no registry serves:
// the one constructor the agent calls; the rest is Android's LockPatternUtils.
package com.android.internal.widget;

import android.content.Context;

public class LockPatternUtilsEx extends LockPatternUtils {
	public LockPatternUtilsEx(Context context) {
		super(context);
	}
}
