package org.apkvision.disco;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for outside code that this repository doesn't hold: the library that GameStart hands
 * the resumed launcher to. It only notes the call.
 */
public final class Entry {
	private Entry() { }

	public static void onLauncherResumed(Activity activity) {
		Log.i("Entry", "launcher resumed: " + activity.getComponentName().flattenToShortString());
	}
}
