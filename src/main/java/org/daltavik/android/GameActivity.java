/*
 * Adds Android callbacks to NativeActivity that forward to Gamepad's static hooks: memory trims,
 * shake sensing tied to resume and pause, Back for the port menu, and a picked driver file.
 */
package org.daltavik.android;

import android.app.NativeActivity;
import android.content.Intent;

/**
 * The game's activity: the native engine takes its window and input as NativeActivity hands them
 * over, runs the game and shows the touch controls through Gamepad.start.
 */
public class GameActivity extends NativeActivity {
	@Override public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		Gamepad.nativeTrimMemory(level);
	}

	/** Shaking the phone reaches the game only while its activity is in front. */
	@Override protected void onPause() {
		super.onPause();
		Gamepad.shakeOn(false);
	}

	@Override protected void onResume() {
		super.onResume();
		Gamepad.shakeOn(true);
	}

	/** Back opens or closes Disco's port menu; elsewhere it does what Back does. */
	@Override public void onBackPressed() {
		// The default Back handling runs only when openOrClosePortMenu returns false.
		if (!Gamepad.openOrClosePortMenu()) super.onBackPressed();
	}

	/** The Turnip driver picked from the pause menu or the port settings. */
	@Override protected void onActivityResult(int request, int result, Intent data) {
		// A cancelled pick, with no data or no URI, does nothing.
		if (request == GameStart.PICK_DRIVER && result == RESULT_OK && data != null
				&& data.getData() != null)
			GameStart.copyTurnipPicked(this, data.getData());
	}
}
