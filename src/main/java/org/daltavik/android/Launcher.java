package org.daltavik.android;

import android.app.Activity;

/**
 * The screen of an app that holds several games, which Gamepad leaves to when the manifest
 * declares it. This app's manifest leaves it out: it holds one game, and its pause menu leaves to
 * the home screen.
 */
public class Launcher extends Activity {
}
