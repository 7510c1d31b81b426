/*
 * Walks the default build from the start screen into the game. Along the way it covers the welcome
 * dialog, picking and checking game data and a Vulkan driver, unpacking and DLC copying, and the
 * environment handed to the engine. After that come the overlay, the pause menu, rumble, shake,
 * the text box, the self-checks and the log. Most steps enter commands through phone and assert on
 * the status line, the last intent sent, preferences, environment variables or the log's text.
 */
package org.daltavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.system.Os;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The plain game's jobs, from the start screen into the game. */
@RunWith(Host.class)
public class PlainGameTest extends Start {
    @Test public void startScreenShowsTheGameWithChooseHidden() throws Exception {
        launch();
        View screen = start.getWindow().getDecorView();
        assertNotNull(Phone.find(screen, TextView.class, "Sample Quest"));
        assertNotNull(((ImageView) Phone.find(screen, ImageView.class, null)).getDrawable());
        assertEquals("Starting…", start.status.getText().toString());
        assertEquals(View.GONE, start.choose.getVisibility());
        // The first line logged under the Entry tag records the launcher's resume.
        assertTrue(ShadowLog.getLogsForTag("Entry").get(0).msg.startsWith("launcher resumed"));
    }

    @Test public void welcomeCyclesTheDriverSharesTheLogAndCancelFinishes() throws Exception {
        launch();
        // On the second tap the driver mode is turnip, which opens a document picker at once.
        phone.enter("tap Драйвер Vulkan", "tap Драйвер Vulkan");
        assertEquals("turnip", GameStart.driverMode(app));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, last().getAction());
        // After an empty pick, one more tap shows the row at its auto label.
        phone.enter("pick", "tap Драйвер Vulkan");
        assertNotNull(Phone.find(Phone.dialog().getWindow().getDecorView(), TextView.class, "Драйвер Vulkan: Авто"));
        phone.enter("tap Поделиться логом");
        assertEquals(Intent.ACTION_CHOOSER, last().getAction());
        // Back on the welcome finishes the start activity without setting welcome_done.
        phone.enter("back");
        assertTrue(start.isFinishing());
        assertFalse(start.prefs().getBoolean("welcome_done", false));
    }

    @Test public void turnipPickedAtPlayGoesOnAndAFailedCopyKeepsIt() throws Exception {
        GameStart.setDriverMode(app, "turnip");
        launch();
        // With turnip saved, Play first asks for the driver file.
        phone.enter("tap Играть");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, last().getAction());
        phone.enter("pick " + file(".so", "turnip".getBytes()));
        // The picked file's bytes are copied, and the start then goes on to ask for the game data.
        assertEquals("turnip", GameStart.readFile(GameStart.turnipFile(app)));
        assertTrue(start.status.getText().toString().startsWith("Put Sample Quest's cache"));
        // A copy from a file that does not exist puts the error in the status line and leaves the
        // earlier copy unchanged.
        GameStart.copyTurnipPicked(start, Uri.fromFile(new File("missing.so")));
        phone.settle();
        assertTrue(start.status.getText().toString().startsWith("Не удалось скопировать Turnip: "));
        assertEquals("turnip", GameStart.readFile(GameStart.turnipFile(app)));
    }

    @Test public void firstStartUnpacksAndAgainWithoutTheFixups() throws Exception {
        launch();
        phone.enter("tap Играть");
        File fixups = new File(start.dir, "code/main.fixups.tsv");
        assertTrue(fixups.isFile() && new File(start.dir, "icon.jpg").isFile());
        // The .unpacked stamp holds the package's lastUpdateTime as decimal text.
        assertEquals(String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).lastUpdateTime),
                GameStart.readFile(new File(start.dir, ".unpacked")));
        assertTrue(start.status.getText().toString().startsWith("Put Sample Quest's cache (Sample Quest.romfs, 0.0 GB)"));
        assertEquals(View.VISIBLE, start.choose.getVisibility());
        // The stamp is unchanged, yet deleting the fixups file is enough for the next start to
        // unpack again.
        fixups.delete();
        restart();
        assertTrue(fixups.isFile());
    }

    @Test public void dataIsFoundInTheAppsFolderOrRefusedWithWhy() throws Exception {
        File folder = app.getExternalFilesDir(null);
        byte[] data = Files.readAllBytes(new File(DATA).toPath());
        // other.romfs holds only the first 5000 bytes and is not taken as the game data.
        Files.write(new File(folder, "other.romfs").toPath(), Arrays.copyOf(data, 5000));
        launch();
        phone.enter("tap Играть");
        assertTrue(start.status.getText().toString().contains("Put Sample Quest's cache"));
        // A full copy named after the game in the external files folder is found on restart, which
        // then goes straight to GameActivity.
        Files.write(new File(folder, "Sample Quest.romfs").toPath(), data);
        assertEquals(GameActivity.class.getName(), restart().getComponent().getClassName());
    }

    @Test public void pickedDataIsCheckedStartsTheGameAndIsRemembered() throws Exception {
        byte[] data = Files.readAllBytes(new File(DATA).toPath());
        launch();
        // Three picks in turn: a file that is not the game data, a truncated copy, then the real
        // file.
        phone.enter("tap Играть", "tap Choose", "pick " + file(".romfs", "NOTROMFS".getBytes()));
        assertTrue(start.status.getText().toString().startsWith("That file (the file you picked) isn't Sample Quest's game data."));
        phone.enter("tap Choose", "pick " + file(".romfs", Arrays.copyOf(data, 6000)));
        assertTrue(start.status.getText().toString().contains("but Sample Quest's game data is 0.0 GB"));
        // Refused picks store no URI; only the accepted one is saved under PREF_URI, and a restart
        // then leads straight to GameActivity.
        assertNull(start.prefs().getString(GameStart.PREF_URI, null));
        phone.enter("tap Choose", "pick " + DATA);
        assertTrue(start.isFinishing());
        assertNotNull(start.prefs().getString(GameStart.PREF_URI, null));
        assertEquals(GameActivity.class.getName(), restart().getComponent().getClassName());
    }

    @Test public void dlcIsCopiedOnceWhileItsStampAndSizesMatch() throws Exception {
        play("Играть");
        File aoc = new File(start.dir, "aoc"), one = new File(aoc, "1.img"), two = new File(aoc, "2.img");
        // The DLC images land in aoc at sizes of 1000 and 1500, and .pack keeps a stamp beginning
        // with 6660:.
        assertEquals(1000, one.length());
        assertEquals(1500, two.length());
        assertTrue(GameStart.readFile(new File(aoc, ".pack")).startsWith("6660:"));
        // A same-size overwrite leaves the stamp and the sizes matching, so the restart keeps the
        // zeros in place.
        Files.write(one.toPath(), new byte[1000]);
        restart();
        assertEquals(0, Files.readAllBytes(one.toPath())[0]);
        // A changed size makes the next start copy again, and both images are restored from the
        // data.
        Files.write(two.toPath(), new byte[10]);
        restart();
        assertEquals(0x11, Files.readAllBytes(one.toPath())[0]);
        assertEquals(1500, two.length());
    }

    @Test public void brokenDlcIsReported() throws Exception {
        byte[] data = Files.readAllBytes(new File(DATA).toPath());
        // Altering one byte at offset 4096 makes the DLC check fail with its own message, and
        // Choose stays visible.
        data[4096] = 'X';
        launch();
        phone.enter("tap Играть", "tap Choose", "pick " + file(".romfs", data));
        assertEquals("The game data holds no DLC where this app expects it: pick the file that came with this app.",
                start.status.getText().toString());
        assertEquals(View.VISIBLE, start.choose.getVisibility());
    }

    @Test public void startingSetsTheEnvironmentAndFinishes() throws Exception {
        // A DM_LANG already set in the environment is kept, and this build sets no DM_BRAND.
        setenv("DM_LANG", "fr");
        play("Играть");
        // DM_ROMFS has the form fd:<fd>:<offset>:<length>; here the offset is 0 and the length
        // 4096.
        assertTrue(Os.getenv("DM_ROMFS").matches("fd:\\d+:0:4096"));
        assertEquals("system", Os.getenv("DM_VK_DRIVER"));
        assertEquals("0", Os.getenv("DM_OPMODE"));
        assertEquals("fr", Os.getenv("DM_LANG"));
        assertNull(Os.getenv("DM_BRAND"));
        assertTrue(start.isFinishing());
        assertTrue(phone.activity instanceof GameActivity);
    }

    @Test public void touchesReachTheEngineAndTheLayoutButtonCycles() throws Exception {
        setenv("DM_PAD_SCALE", "0.8");
        Gamepad pad = play("Играть");
        assertEquals(0.8f, pad.scaleSet, 0);
        touch(MotionEvent.ACTION_DOWN, pad.faceX(Gamepad.B_A), pad.faceY(Gamepad.B_A));
        assertTrue(log().contains("engine: pad buttons 0x1, sticks 0 0, 0 0"));
        touch(MotionEvent.ACTION_UP, pad.faceX(Gamepad.B_A), pad.faceY(Gamepad.B_A));
        // The screen centre holds no control, so a press there reaches the game as a touch at
        // normalized 0.500 0.500.
        touch(MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, pad.getHeight() / 2f);
        assertTrue(log().contains("engine: game touches: 0 at 0.500 0.500"));
        touch(MotionEvent.ACTION_UP, pad.getWidth() / 2f, pad.getHeight() / 2f);
        String layouts = pad.layoutName();
        for (int i = 0; i < 3; i++) {
            // Each tap on the swap button moves to the next layout, 2D, 3D, Tap and back to 2D,
            // which is stored as index 0.
            touch(MotionEvent.ACTION_DOWN, pad.swapCx(), pad.swapCy());
            touch(MotionEvent.ACTION_UP, pad.swapCx(), pad.swapCy());
            layouts += " " + pad.layoutName();
        }
        assertEquals("2D 3D Tap 2D", layouts);
        assertEquals(0, app.getSharedPreferences("daltavik", 0).getInt("DmPadLayout", -1));
    }

    @Test public void aControllerHidesTheControlsUntilItGoes() throws Exception {
        Gamepad pad = play("Играть");
        phone.enter("pad on");
        // Unlike in the blackflag build, a controller's arrival alone hides the controls.
        assertTrue(pad.padOff);
        touch(MotionEvent.ACTION_DOWN, pad.faceX(Gamepad.B_A), pad.faceY(Gamepad.B_A));
        assertTrue(log().contains("engine: game touches: 0 at"));
        assertEquals(0, pad.lastBtn);
        touch(MotionEvent.ACTION_UP, pad.faceX(Gamepad.B_A), pad.faceY(Gamepad.B_A));
        // The menu button stays fully opaque just after the touch and fades to 0 within 4000 ms of
        // idle time.
        assertEquals(1, pad.menuAlpha(), 0);
        idle(4000);
        assertEquals(0, pad.menuAlpha(), 0);
        phone.enter("pad off");
        assertFalse(pad.padOff);
    }

    @Test public void pauseMenuPausesTheEngineAndLeavesToTheHomeScreen() throws Exception {
        Gamepad pad = play("Играть");
        touch(MotionEvent.ACTION_DOWN, pad.menuCx(), pad.menuCy());
        touch(MotionEvent.ACTION_UP, pad.menuCx(), pad.menuCy());
        assertTrue(pad.menuOpen);
        assertTrue(log().endsWith("engine: paused\n"));
        String[] rows = new String[pad.menuN()];
        for (int i = 0; i < rows.length; i++) rows[i] = pad.menuLabel(i);
        assertArrayEquals(new String[]{"Resume", "Touch controls", "Frame-rate counter", "Home screen", "Share log"}, rows);
        // Up from Resume wraps to the last row, Share log, which sends a chooser. The menu stays
        // open, so a second up reaches Home screen, which sends a home intent and closes the menu.
        phone.enter("key up", "key ok");
        assertEquals(Intent.ACTION_CHOOSER, last().getAction());
        phone.enter("key up", "key ok");
        assertTrue(last().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(pad.menuOpen);
    }

    @Test public void aGameThatCantPauseLeavesToTheHomeScreen() throws Exception {
        launch();
        // A GameActivity started with no DM_ROMFS has no game, so the menu key cannot pause it and
        // leaves to the home screen instead.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertTrue(log().contains("engine: no game: DM_ROMFS isn't fd:<fd>:<offset>:<length>: null"));
        Gamepad.start(game);
        phone.enter("key menu");
        assertFalse(Gamepad.view.menuOpen);
        assertTrue(last().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test public void frameRateCounterCountsTheEnginesFrames() throws Exception {
        Gamepad pad = play("Играть");
        // Two downs from Resume reach Frame-rate counter; OK turns it on and Back closes the menu.
        phone.enter("key menu", "key down", "key down", "key ok", "key back");
        assertTrue(pad.fpsOn);
        assertEquals("60 fps", pad.fps);
    }

    @Test public void rumbleVibratesThePhone() throws Exception {
        play("Играть");
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // Half strength is expected to vibrate for 1000 ms; strength 0 cancels the vibration.
        Gamepad.rumble(0.5f);
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
        assertTrue(shadowOf(vibrator).isVibrating());
        Gamepad.rumble(0);
        assertTrue(shadowOf(vibrator).isCancelled());
    }

    @Test public void shakingThePhoneShakesTheController() throws Exception {
        play("Играть");
        phone.enter("shake");
        // The log shows shake on, then the phone's shake with its peak, then shake off, in that
        // order.
        assertTrue(log().contains("engine: controller shake on\ngamepad: phone shaken (peak 3.0 G)\nengine: controller shake off"));
    }

    @Test public void textBoxKeepsOkFromTheMinimumAndCutsAtTheMaximum() throws Exception {
        play("Играть");
        // With a minimum of 2 and a maximum of 4, one character keeps OK disabled.
        phone.enter("ask 2 4 Name", "type a");
        assertFalse(((AlertDialog) Phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        phone.enter("type abcdef", "tap OK");
        // Six typed characters come back cut to four.
        assertTrue(waitFor("gave").contains("engine: the text box gave \"abcd\""));
        // Back on a box whose minimum is 0 gives the engine null.
        phone.enter("ask 0 4 Name", "back");
        assertTrue(waitFor("gave null").contains("engine: the text box gave null"));
    }

    @Test public void selfChecksEndWithNoneFailed() throws Exception {
        setenv("DM_PAD_TEST", "1");
        setenv("DM_TEXT_TEST", "2");
        play("Играть");
        assertTrue(log().contains("gamepad check: 58 checks, 0 failed"));
        phone.enter("ask 3 10 Name");
        // With DM_TEXT_TEST=2 the box logs a check that one character leaves OK disabled at
        // minimum 3, and the text handed back ends in a surrogate pair.
        assertTrue(waitFor("engine: the text box gave").contains("text box check: minimum 3, OK with 1 character disabled\nengine: the text box gave \"Zelda\uD83D\uDE00\""));
    }

    @Test public void trimMemoryReachesTheEngine() throws Exception {
        play("Играть");
        // The engine logs level 10, which is the value of TRIM_MEMORY_RUNNING_LOW.
        phone.enter("trim " + ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(log().endsWith("engine: trim memory, level 10\n"));
    }

    @Test public void resetFromTheEngineLetsGoOfTheControls() throws Exception {
        Gamepad pad = play("Играть");
        touch(MotionEvent.ACTION_DOWN, pad.faceX(Gamepad.B_B), pad.faceY(Gamepad.B_B));
        // lastBtn is a bitmask, so B held alone reads 2.
        assertEquals(2, pad.lastBtn);
        // After reset_ and physicalInput, one short idle leaves no button held, keeps the overlay
        // shown and sends the engine an all-zero state.
        Gamepad.reset_();
        Gamepad.physicalInput();
        idle(10);
        assertEquals(0, pad.lastBtn);
        assertFalse(pad.padOff);
        assertTrue(log().endsWith("engine: pad buttons 0x0, sticks 0 0, 0 0\n"));
    }

    @Test public void theLogHoldsTheRunAndACrashAndShareSendsIt() throws Exception {
        play("Играть");
        String first = log().split("\n")[0];
        // The header line carries the package name and the version as versionName (versionCode).
        assertTrue(first, first.contains(" org.daltavik.game.sample 1.0 (1) on "));
        // An exception on a named thread reaches the chained handler, which logs the thread's name
        // and the stack trace.
        Thread crash = new Thread(() -> { throw new IllegalStateException("broken"); }, "worker");
        crash.start();
        crash.join();
        assertTrue(log().contains("[Crash] thread worker: java.lang.IllegalStateException: broken\n\tat "));
        Diag.share(phone.activity);
        phone.settle();
        // The chooser wraps the send intent, whose text equals the whole log.
        Intent send = last().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", send.getType());
        assertEquals(log(), send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(log().contains("gamepad: touch controls shown (2D)"));
    }
}
