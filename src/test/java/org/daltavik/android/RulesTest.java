/*
 * Checks the rules the start flow depends on. These cover the bounds of DLC headers and records,
 * and zip extraction kept inside its folder. They also cover unknown stored settings reading as
 * defaults, and Gamepad geometry for the dpad, the stick and layout cycling on a 1560 × 720 view.
 */
package org.daltavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules that the jobs rest on. */
@RunWith(Host.class)
public class RulesTest extends Start {
    /**
     * Builds a little-endian pack: an 8-byte tag, the count and a zero int, then one 24-byte
     * record for every three values (an int, a zero int and two longs); pack(1, 7, 40, 60) is 40
     * bytes long.
     */
    static byte[] pack(int count, long... records) {
        ByteBuffer head = ByteBuffer.allocate(16 + 24 * records.length / 3).order(ByteOrder.LITTLE_ENDIAN);
        head.put("DMAOCPK1".getBytes()).putInt(count).putInt(0);
        for (int i = 0; i < records.length; i += 3)
            head.putInt((int) records[i]).putInt(0).putLong(records[i + 1]).putLong(records[i + 2]);
        return head.array();
    }

    @Test public void dlcHeaderAndRecordsAreRefusedOutsideTheirBounds() {
        assertEquals(2, GameStart.dlcCount(pack(2)));
        // Fewer than 16 bytes cannot hold the header.
        assertEquals(-1, GameStart.dlcCount(new byte[15]));
        byte[] other = pack(2);
        // Changing the tag's last byte makes the tag unrecognized.
        other[7] = '2';
        assertEquals(-1, GameStart.dlcCount(other));
        // Counts of 2001 and -1 are out of range.
        assertEquals(-1, GameStart.dlcCount(pack(2001)));
        assertEquals(-1, GameStart.dlcCount(pack(-1)));
        // With a total of 100: 40 + 60 ends exactly at 100 and passes, 40 + 61 runs past it, and
        // 39 starts inside the 40 bytes that the header and one record take.
        assertArrayEquals(new long[]{7, 40, 60}, GameStart.dlcRecords(pack(1, 7, 40, 60), 100)[0]);
        assertNull(GameStart.dlcRecords(pack(1, 7, 39, 10), 100));
        assertNull(GameStart.dlcRecords(pack(1, 7, 40, 61), 100));
        // Ids of 0 and 2001 are refused.
        assertNull(GameStart.dlcRecords(pack(1, 0, 40, 10), 100));
        assertNull(GameStart.dlcRecords(pack(1, 2001, 40, 10), 100));
        // A count of 2 with only one record present is refused.
        assertNull(GameStart.dlcRecords(pack(2, 1, 64, 1), 100));
    }

    @Test public void unzipRefusesAFileOutsideItsFolder() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("ok.spv"));
            // The second entry climbs into the sibling folder ABC2, whose name begins with the
            // target's name ABC; extraction must throw before writing it, while the first entry
            // stays written.
            out.putNextEntry(new ZipEntry("../ABC2/evil.spv"));
        }
        File dir = Files.createTempDirectory("games").resolve("ABC").toFile();
        IOException refused = assertThrows(IOException.class, () -> GameStart.unzip(
                new ByteArrayInputStream(zip.toByteArray()), dir, new byte[64], null));
        assertEquals("a file outside the folder: ../ABC2/evil.spv", refused.getMessage());
        assertTrue(new File(dir, "ok.spv").isFile());
        assertTrue(!new File(dir.getParentFile(), "ABC2/evil.spv").exists());
    }

    @Test public void storedValuesThatAreUnknownReadAsTheDefaults() {
        SharedPreferences.Editor game = app.getSharedPreferences("game", 0).edit();
        game.putString("vulkan_driver", "vulkan").putString("render_quality", "900").putString("ui_scale", "150")
                .putString("black_flag_text_language", "xx").commit();
        // Unknown values read as defaults: driver vulkan reads as auto and text language xx as en,
        // while the known quality 900 stays.
        assertEquals("auto", GameStart.driverMode(app));
        assertEquals("900", GameStart.renderQuality(app));
        assertEquals(1, GameStart.uiScaleChoice(app));
        assertEquals("en", GameStart.blackFlagTextLanguage(app));
        game.putString("render_quality", "4k").commit();
        // An unknown quality, 4k, falls back to 720.
        assertEquals("720", GameStart.renderQuality(app));
    }

    Gamepad pad() {
        Gamepad pad = new Gamepad(Robolectric.buildActivity(Activity.class).setup().get());
        pad.layout(0, 0, 1560, 720);
        return pad;
    }

    @Test public void dpadTakesDiagonalsFromTheOverlapAndNothingAtItsCenter() {
        Gamepad pad = pad();
        // With r at 0.7 of the dpad radius, a 45° press sets both neighbouring directions; a press
        // only 0.3 r to the side keeps up alone, and the centre gives nothing.
        float x = pad.dpadCx(), y = pad.dpadCy(), r = pad.dpadR() * 0.7f;
        assertEquals(0, pad.dpadAt(x, y));
        assertEquals(1L << Gamepad.B_UP | 1L << Gamepad.B_RIGHT, pad.dpadAt(x + r, y - r));
        assertEquals(1L << Gamepad.B_DOWN | 1L << Gamepad.B_LEFT, pad.dpadAt(x - r, y + r));
        assertEquals(1L << Gamepad.B_UP, pad.dpadAt(x + r * 0.3f, y - r));
    }

    int stickAt(Gamepad pad, float part) {
        pad.stick[0] = 0;
        // Places stick 0's touch part × stickR to the right of its home point, then returns the
        // first axis that recompute derives.
        pad.stickX[0] = pad.homeX() + part * pad.stickR(0);
        pad.stickY[0] = pad.homeY();
        pad.recompute();
        return pad.lastAx[0];
    }

    @Test public void stickHasADeadZoneAndFullDeflectionAtEightTenths() {
        Gamepad pad = pad();
        assertEquals(0, stickAt(pad, 0.1f));
        // 0.45 lies halfway between 0.1, inside the dead zone, and 0.8, full deflection, so the
        // expected value is about half of 32767; past 0.8 the value clamps, and a move to the left
        // gives the negative.
        assertEquals(16384, stickAt(pad, 0.45f), 1);
        assertEquals(32767, stickAt(pad, 0.8f));
        assertEquals(32767, stickAt(pad, 1.5f));
        assertEquals(-32767, stickAt(pad, -1f));
    }

    @Test public void layoutsOutsideOpModeZeroLeaveOutTap() throws Exception {
        setenv("DM_OPMODE", "1");
        // Stored index 2, which is Tap in the default cycle, reads as 2D when DM_OPMODE is 1, and
        // the cycle skips Tap.
        app.getSharedPreferences("daltavik", 0).edit().putInt("DmPadLayout", 2).commit();
        Gamepad pad = pad();
        String layouts = pad.layoutName();
        for (int i = 0; i < 2; i++) {
            pad.nextLayout();
            layouts += " " + pad.layoutName();
        }
        assertEquals("2D 3D 2D", layouts);
    }
}
