/*
 * Checks the disco build: a welcome dialog shown on every start, a port-settings dialog of
 * spinners that Save writes and Cancel discards, the DM_DE_ variables derived from saved settings,
 * and a port menu that Back opens and closes.
 */
package org.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.system.Os;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The Disco build's jobs: its welcome, its port settings and its port menu. */
@RunWith(Host.class)
@Host.App("disco")
public class DiscoTest extends Start {
    final SharedPreferences prefs = app.getSharedPreferences("game", 0);

    @Test public void welcomeShowsOnEveryStartAndExitFinishes() throws Exception {
        launch();
        View welcome = Phone.dialog().getWindow().getDecorView();
        assertNotNull(Phone.find(welcome, android.widget.TextView.class, "Android port 1.0 by sampleporter\nGame version 1.0.13"));
        phone.enter("tap Telegram channel");
        assertEquals("https://t.me/sampleporter", last().getData().toString());
        // Exit finishes the start activity, yet a new launch shows the welcome again.
        phone.enter("tap Exit");
        assertTrue(start.isFinishing());
        launch();
        assertNotNull(Phone.dialog());
    }

    /**
     * Lists each spinner of the open dialog as its selected item, with " greyed" appended when the
     * spinner is disabled.
     */
    List<String> choices() {
        List<String> found = new ArrayList<>();
        for (Spinner spinner : Phone.all(Phone.dialog().getWindow().getDecorView(), Spinner.class))
            found.add(spinner.getSelectedItem() + (spinner.isEnabled() ? "" : " greyed"));
        return found;
    }

    @Test public void portSettingsReadTheSavedValuesSaveWritesThemAndCancelNothing() throws Exception {
        prefs.edit().putString("render_quality", "1080").putString("ui_scale", "125").putString("frame_limit", "30")
                .putString("mip_filter", "1").putString("memory_profile", "saver").putString("vulkan_driver", "system")
                .putBoolean("safe_mode", true).apply();
        launch();
        phone.enter("tap Settings");
        // With safe_mode saved as true every spinner is disabled, yet each one shows its saved
        // value.
        assertEquals(List.of("1080p · Docked greyed", "125% greyed", "30 FPS greyed", "Smooth greyed",
                "Memory saver greyed", "System greyed"), choices());
        // Cancel after changes leaves the stored render quality and safe mode as they were.
        phone.enter("tap Safe mode", "select 720p · Handheld", "tap Cancel");
        assertEquals("1080", prefs.getString("render_quality", null));
        assertTrue(prefs.getBoolean("safe_mode", false));
        // Turning safe mode off enables the spinners; Save writes what the dialog shows, and
        // ui_scale, left untouched, stays 125.
        phone.enter("tap Settings", "tap Safe mode", "select 720p · Handheld", "select Auto", "tap FPS counter", "tap Save");
        assertEquals("720", prefs.getString("render_quality", null));
        assertEquals("auto", prefs.getString("frame_limit", null));
        assertFalse(prefs.getBoolean("safe_mode", true));
        assertTrue(prefs.getBoolean("show_fps", false));
        assertEquals("125", prefs.getString("ui_scale", null));
    }

    @Test public void startingSetsDiscosSettingsAndSkipsTheTurnipCheck() throws Exception {
        prefs.edit().putString("vulkan_driver", "turnip").putString("render_quality", "900").putString("ui_scale", "150")
                .putBoolean("smooth_mips", false).putBoolean("show_fps", true).apply();
        // vulkan_driver is saved as turnip, yet Play starts the game with no driver picker.
        Gamepad pad = play("Play");
        assertEquals("Disco Elysium: The Final Cut", Os.getenv("DM_BRAND"));
        assertEquals("0", Os.getenv("DM_OPMODE"));
        // 112.5 is 150 × 0.75; smooth_mips set to false maps to "0".
        assertEquals("112.5", Os.getenv("DM_DE_UI_SCALE"));
        assertEquals("0", Os.getenv("DM_DE_SMOOTH_MIPS"));
        assertEquals("0 auto auto", Os.getenv("DM_DE_SAFE_MODE") + " " + Os.getenv("DM_DE_MEMORY") + " " + Os.getenv("DM_DE_FPS"));
        assertEquals("60 fps", pad.fps);
        prefs.edit().putString("mip_filter", "7").apply();
        // A new Phone starts the app again so that the changed mip_filter is read; 7 leads to "2".
        Phone again = new Phone();
        again.start();
        again.enter("tap Play");
        assertEquals("2", Os.getenv("DM_DE_SMOOTH_MIPS"));
    }

    @Test public void backOpensAndClosesThePortMenuWhoseSettingsApplyAfterARestart() throws Exception {
        Gamepad pad = play("Play");
        // Back opens the menu, and the engine logs that it paused.
        phone.enter("back");
        assertTrue(pad.menuOpen);
        assertTrue(log().endsWith("engine: paused\n"));
        assertEquals("Resume, Port settings, Frame-rate counter, Share log, Home screen",
                pad.menuLabel(0) + ", " + pad.menuLabel(1) + ", " + pad.menuLabel(2) + ", " + pad.menuLabel(3) + ", " + pad.menuLabel(4));
        // A second Back closes the menu and does not finish the activity.
        phone.enter("back");
        assertFalse(pad.menuOpen);
        assertFalse(phone.activity.isFinishing());
        // Back, down and OK open the second row, Port settings, whose import row opens a document
        // picker.
        phone.enter("back", "key down", "key ok", "tap Import Turnip");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, last().getAction());
        phone.enter("tap Save");
        assertEquals("Applies after restarting the game", ShadowToast.getTextOfLatestToast());
    }

    /**
     * DM_PAD_TEST=1 runs eight checks in this build.
     */
    @Test public void selfCheckPasses() throws Exception {
        setenv("DM_PAD_TEST", "1");
        play("Play");
        assertTrue(log().contains("gamepad check: 8 checks, 0 failed"));
    }
}
