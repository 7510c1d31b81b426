/*
 * Starts a build that carries its own game image and shader zip. The first start extracts every
 * spv file, nested ones included, removes the zip and the image from the game folder, and hands
 * the engine an fd.
 */
package org.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.system.Os;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

/** A game whose RomFS image and spv.zip are stored in the app, its files found by walking them. */
@RunWith(Host.class)
@Host.App("bundled")
public class BundledTest extends Start {
    @Test public void firstStartUnzipsTheShadersAndStartsTheImageInTheApp() throws Exception {
        launch();
        phone.enter("tap Играть");
        File spv = new File(start.dir, "spv");
        assertEquals("shader c", GameStart.readFile(new File(spv, "deep/c.spv")));
        assertTrue(new File(spv, "a.spv").isFile() && new File(start.dir, "code/main.fixups.tsv").isFile());
        assertFalse(new File(start.dir, "spv.zip").exists() || new File(start.dir, "RomFS.img").exists());
        // DM_ROMFS splits into fd, the descriptor, the offset and the length; the offset must be
        // positive and the length 1032.
        String[] romfs = Os.getenv("DM_ROMFS").split(":");
        assertTrue(Long.parseLong(romfs[2]) > 0);
        assertEquals("1032", romfs[3]);
        assertTrue(log().contains("engine: the game runs from fd:"));
    }
}
