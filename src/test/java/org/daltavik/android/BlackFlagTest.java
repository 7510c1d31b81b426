/*
 * Runs the blackflag build through its start flow and its Mobile touch layout. It checks the
 * engine environment, the launch-parameter file and the log, and how the pad's state reacts to
 * touches and to controller input.
 */
package org.daltavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.system.Os;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The Black Flag build's jobs: its text language and its Mobile overlay. */
@RunWith(Host.class)
@Host.App("blackflag")
public class BlackFlagTest extends Start {
    @Test public void welcomeSavesTheTextLanguageThatTheGameStartsWith() throws Exception {
        // Saved before launch: the expected DM_RENDER_SCALE of 0.8333333 equals 900/1080, and the
        // log reports quality=900p.
        app.getSharedPreferences("game", 0).edit().putString("render_quality", "900").apply();
        launch();
        phone.enter("select Deutsch");
        phone.enter("tap Играть");
        assertEquals("de", GameStart.blackFlagTextLanguage(app));
        // The DM_ variables are checked only after the data file is picked, because that is when
        // the game starts; menu text follows the chosen language while sound stays en.
        phone.enter("tap Choose", "pick " + DATA);
        assertEquals("de", Os.getenv("DM_LANG"));
        assertEquals("1", Os.getenv("DM_OPMODE"));
        assertEquals("0.8333333", Os.getenv("DM_RENDER_SCALE"));
        assertEquals("AC4 by sampleporter", Os.getenv("DM_BRAND"));
        // The launch-parameter file ends with a NUL character.
        assertEquals("/launcher:off /gamesoundlanguage:en /gamemenulanguage:de /gamerewardsPurchased:0\0",
                new String(Files.readAllBytes(new File(Os.getenv("DM_LAUNCH_PARAM")).toPath())));
        assertTrue(log().contains("[Display] quality=900p aspect=16:9\n[Language] text=de voice=en LanguageCode=de\n"));
    }

    @Test public void mobileOverlayTakesTheButtonsTheStickAndTheSwipe() throws Exception {
        Gamepad pad = play("Играть");
        assertEquals("Mobile", pad.layoutName());
        touch(MotionEvent.ACTION_DOWN, pad.faceX(Gamepad.B_A), pad.faceY(Gamepad.B_A));
        assertTrue(log().endsWith("engine: pad buttons 0x1, sticks 0 0, 0 0\n"));
        touch(MotionEvent.ACTION_UP, pad.faceX(Gamepad.B_A), pad.faceY(Gamepad.B_A));
        // A press at 20% of the width and 80% of the height grabs the left stick; moving a full
        // stickR to the right reads as full deflection, 32767 on the first axis.
        float x = pad.getWidth() * 0.2f, y = pad.getHeight() * 0.8f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + pad.stickR(0), y);
        assertTrue(log().endsWith("engine: pad buttons 0x0, sticks 32767 0, 0 0\n"));
        touch(MotionEvent.ACTION_UP, x + pad.stickR(0), y);
        // At 60% of the width the touch is a camera swipe: lastAx[2] turns positive on the move
        // and returns to 0 on release.
        x = pad.getWidth() * 0.6f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 10 * pad.u(), y);
        assertTrue(pad.lastAx[2] > 0);
        touch(MotionEvent.ACTION_UP, x + 10 * pad.u(), y);
        assertEquals(0, pad.lastAx[2]);
    }

    @Test public void controllerInputHidesTheOverlayUntilTheLastControllerGoes() throws Exception {
        Gamepad pad = play("Играть");
        // In this layout a controller's arrival alone leaves the overlay up; the first key from
        // the controller hides it.
        phone.enter("pad on");
        assertFalse(pad.padOff);
        phone.enter("key left");
        assertTrue(pad.padOff);
        touch(MotionEvent.ACTION_DOWN, pad.faceX(Gamepad.B_A), pad.faceY(Gamepad.B_A));
        // While the overlay is hidden, the A button's spot reaches the game as a touch at
        // normalized 0.999 0.809 and sets no button.
        assertTrue(log().endsWith("engine: game touches: 0 at 0.999 0.809\n"));
        assertEquals(0, pad.lastBtn);
        touch(MotionEvent.ACTION_UP, pad.faceX(Gamepad.B_A), pad.faceY(Gamepad.B_A));
        phone.enter("pad off");
        assertFalse(pad.padOff);
    }

    @Test public void pauseMenuRowsAndTheVulkanDriverRowImportsTurnip() throws Exception {
        Gamepad pad = play("Играть");
        phone.enter("key menu");
        String[] rows = new String[pad.menuN()];
        for (int i = 0; i < rows.length; i++) rows[i] = pad.menuLabel(i);
        assertArrayEquals(new String[]{"Resume", "Touch controls", "Frame-rate counter", "Text language",
                "Vulkan driver", "Render quality", "Screen format", "Share log"}, rows);
        // Four ups from Resume wrap through the eight rows to Vulkan driver: 0, 7, 6, 5, 4.
        phone.enter("key up", "key up", "key up", "key up", "key ok", "tap Turnip");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, last().getAction());
        File driver = file(".so", "turnip".getBytes());
        phone.enter("pick " + driver);
        assertEquals("turnip", GameStart.readFile(GameStart.turnipFile(app)));
        assertEquals("Turnip выбран. Изменение применится после полного перезапуска игры.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void layoutButtonCyclesThroughMobileAndTheSelfChecksPass() throws Exception {
        setenv("DM_PAD_TEST", "stage1");
        Gamepad pad = play("Играть");
        // DM_PAD_TEST=stage1 runs BlackFlagTouch.check at start, and all four of its checks pass.
        assertTrue(log().contains("stage1 check: 4 checks, 0 failed"));
        pad.mobileCheck();
        idle(100);
        assertTrue(log().contains("mobile check: 4 checks, 0 failed"));
        String layouts = pad.layoutName();
        for (int i = 0; i < 4; i++) {
            pad.nextLayout();
            layouts += " " + pad.layoutName();
        }
        // Four nextLayout calls come back round to Mobile, whose stored index is 3.
        assertEquals("Mobile 3D Tap 2D Mobile", layouts);
        assertEquals(3, app.getSharedPreferences("daltavik", 0).getInt("BlackFlagTouchLayout", -1));
    }
}
