/*
 * Launches a build with no game.json asset and expects the start screen's status to name the
 * missing file and the FileNotFoundException that reading it raised.
 */
package org.daltavik.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** An app built without assets/game/game.json. */
@RunWith(Host.class)
@Host.App("empty")
public class NoGameTest extends Start {
    @Test public void startScreenSaysThereIsNoGame() throws Exception {
        launch();
        assertTrue(start.status.getText().toString().startsWith(
                "This app holds no game (assets/game/game.json): java.io.FileNotFoundException"));
    }
}
