/*
 * Base class for the app's Robolectric tests. Before each test, the environment and engine state
 * are reset, because they live in static fields that would otherwise carry from one test to the
 * next. A test launches a fresh Phone, then drives it with the phone's text commands. It checks
 * the result through the app's log or the intents the phone recorded.
 */
package org.daltavik.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.os.Looper;
import android.system.Os;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The app started as the README starts it, on the phone of stubs/, and what its tests share. */
abstract class Start {
    /**
     * This is a relative path, so it resolves against the working directory, and the tests must
     * run where stubs/ lies.
     */
    static final String DATA = "stubs/sample/Sample Quest.romfs";
    final Phone phone = new Phone();
    final Context app = RuntimeEnvironment.getApplication();
    GameStart start;

    @Before public void newProcess() {
        HostOs.reset();
        Engine.resetEngine();
    }

    GameStart launch() throws Exception {
        phone.start();
        // The cast holds only if settling after launch left GameStart in front; if an intent
        // already moved the phone to GameActivity, it throws ClassCastException.
        return start = (GameStart) phone.activity;
    }

    /** From the start screen through Play and the sample's data into the game. */
    Gamepad play(String play) throws Exception {
        launch();
        // The space in the file name survives because command splits off only the first word:
        // "pick stubs/sample/Sample Quest.romfs" hands pick the whole path.
        phone.enter("tap " + play, "tap Choose", "pick " + DATA);
        return Gamepad.view;
    }

    static void setenv(String name, String value) throws Exception { Os.setenv(name, value, true); }

    String log() { return GameStart.readFile(Diag.file(app)); }

    /**
     * Throws IndexOutOfBoundsException when the app has started no intent yet.
     */
    Intent last() { return phone.started.get(phone.started.size() - 1); }

    /** The app started again from the launcher; the first intent it started. */
    static Intent restart() throws Exception {
        Phone again = new Phone();
        again.start();
        // Nothing here resets the static engine and environment state, so the second Phone starts
        // on the state the first one left.
        return again.started.isEmpty() ? null : again.started.get(0);
    }

    /** The log once a thread of the engine's has written the text. */
    String waitFor(String text) throws Exception {
        // Checks every 10 ms, at most 500 times (about five seconds), and returns the log even if
        // the text never came, so the caller must check it.
        for (int i = 0; i < 500 && !log().contains(text); i++) Thread.sleep(10);
        return log();
    }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static File file(String name, byte[] data) throws Exception {
        // The name is the temp file's suffix, so passing ".romfs" gives a file ending in .romfs;
        // the file is not deleted.
        File file = File.createTempFile("data", name);
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(data); }
        return file;
    }

    /**
     * Phone.finger dispatches to Gamepad.view, so this works only once the game has set it, e.g.
     * after play.
     */
    static void touch(int action, float x, float y) { Phone.finger(action, new String[]{"" + x, "" + y}); }
}
