/*
 * Sends one layout's touches and drawing to a shared Gamepad and adds a self-check. The class
 * keeps no input state of its own: touch and draw call Gamepad.touches and drawPad, and hide and
 * show pass true or false to setPadOff. check replays synthetic presses through the same touch
 * path and counts its results in the pad's checks and fails fields.
 */
package org.daltavik.android;

import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

/*
 * Black Flag's Mobile layout. While it is shown, Gamepad hands it every touch and draw, and it runs
 * Gamepad's own per-finger logic and drawing of that layout; after a controller's input it hides,
 * and touches go to the game's touch screen.
 */
final class BlackFlagTouch {
    final Gamepad pad;
    boolean editing;                    // nothing edits the overlay yet

    BlackFlagTouch(Gamepad pad) { this.pad = pad; }

    boolean touch(MotionEvent ev) { return pad.touches(ev); }

    void draw(Canvas c) { pad.drawPad(c); }

    void hide() { pad.setPadOff(true); }

    void show() { pad.setPadOff(false); }

    // lets go of the camera swipe
    void reset() {
        // Cancels any stopSwipe still queued on the view before zeroing the offsets, so it cannot
        // run after the reset.
        pad.removeCallbacks(pad.stopSwipe);
        pad.swipeX = pad.swipeY = 0;
    }

    // DM_PAD_TEST=stage1: synthetic touches through touch(), each result logged
    void check() {
        // Zeroed first so that the logged tally counts only this run's four checks.
        pad.fails = pad.checks = 0;
        show();
        float x = pad.faceX(Gamepad.B_A), y = pad.faceY(Gamepad.B_A);
        touch(MotionEvent.ACTION_DOWN, x, y);
        pad.check("stage1: A pressed", pad.lastBtn == 1L << Gamepad.B_A);
        touch(MotionEvent.ACTION_UP, x, y);
        pad.check("stage1: A released", pad.lastBtn == 0);
        hide();
        // Counter read before the hidden press: that check passes only if gameTouches went up and
        // no button bit is set.
        int games = pad.gameTouches;
        touch(MotionEvent.ACTION_DOWN, x, y);
        pad.check("stage1: hidden, a touch goes to the game", pad.gameTouches > games && pad.lastBtn == 0);
        touch(MotionEvent.ACTION_UP, x, y);
        show();
        touch(MotionEvent.ACTION_DOWN, x, y);
        pad.check("stage1: shown again, A is back", pad.lastBtn == 1L << Gamepad.B_A);
        touch(MotionEvent.ACTION_UP, x, y);
        Gamepad.nativeLog("stage1 check: " + pad.checks + " checks, " + pad.fails + " failed");
    }

    void touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) pad.downT = SystemClock.uptimeMillis();
        MotionEvent e = pad.ev(action, new int[]{0}, new float[][]{{x, y}});
        touch(e);
        e.recycle();
    }
}
