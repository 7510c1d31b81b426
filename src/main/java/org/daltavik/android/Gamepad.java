/*
 * Draws an on-screen gamepad in a full-screen popup over the game activity. It turns touches into
 * a button mask and four stick axes for nativeTouchPad, and sends touches that miss every control
 * to nativeGameTouch as points normalized to the game picture. begin() gives each pointer id
 * (masked to 0..63) an owner code, move() and end() update the per-pointer arrays, and touches()
 * always finishes with recompute(), which rebuilds the whole state from every held pointer. The
 * same view draws a pause menu that pauses through nativePause, keeps layouts in
 * SharedPreferences, and hosts the frame-rate counter, rumble, shake and text-dialog hooks. Static
 * start() creates the single instance in view, and the other static entry points reach it through
 * the main thread.
 */
package org.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/*
 * The touch controls drawn over the game. Their state reaches the game through
 * the native gamepad hooks; with a physical controller connected they hide.
 */
public final class Gamepad extends View {

    // Button bits sent to the game. A, B, X, Y first, so a mask bit lines up with a button.
    static final int B_A = 0, B_B = 1, B_X = 2, B_Y = 3;
    /**
     * Stick clicks and the four D-pad directions take the bits after the shoulder buttons; a
     * button's bit position is the index used both in masks and in NAMES.
     */
    static final int B_LS = 4, B_RS = 5;            // click the left and right sticks
    static final int B_L = 6, B_R = 7;
    static final int B_ZL = 8, B_ZR = 9;
    static final int B_PLUS = 10, B_MINUS = 11;
    static final int B_LEFT = 12, B_UP = 13, B_RIGHT = 14, B_DOWN = 15;
    static final int B_N = 16;

    // what a pointer controls (the low byte of owner[])
    static final int C_NONE = 0, C_STICK = 1, C_DPAD = 2, C_FACE = 3, C_BTN = 4,
            C_SWAP = 5, C_GAME = 6, C_MENU = 7, C_STICK_PENDING = 8, C_GAME_PAUSE = 9;

    // pause menu keys from a controller
    static final int MK_TOGGLE = 0;
    /**
     * In menuKeyUi, MK_UP and MK_DOWN wrap around the rows. MK_LEFT and MK_RIGHT move between
     * columns when the menu has two, and otherwise act on a row that shows a value.
     */
    static final int MK_UP = 1;
    static final int MK_DOWN = 2;
    static final int MK_LEFT = 3;
    static final int MK_RIGHT = 4;
    static final int MK_OK = 5;
    static final int MK_BACK = 6;

    // pause menu actions
    static final int M_RESUME = 0, M_LAYOUT = 1, M_FPS = 2, M_SAVE = 3, M_LEAVE = 4, M_LANGUAGE = 5,
            M_SHARE = 6, M_DRIVER = 8, M_QUALITY = 9, M_SCREEN = 10, M_PORT_SETTINGS = 11;

    /**
     * Both the hit test in btnAt and the drawing loop walk this order, so where two touch areas
     * overlap the earlier button wins.
     */
    static final int[] K_BTNS = {B_ZL, B_L, B_ZR, B_R, B_MINUS, B_PLUS, B_LS, B_RS};
    /**
     * Indexed by button bit. The four D-pad entries are null, and label() draws nothing for null,
     * so the arms carry no text.
     */
    static final String[] NAMES = {"A", "B", "X", "Y", "L3", "R3",
            "L", "R", "ZL", "ZR", "+", "\u2212", null, null, null, null};

    // stick dead zone and full deflection, as parts of the stick radius
    static final float K_DEAD = 0.10f;
    /**
     * Example with the fixed 3D stick of radius 77u: the dead zone ends at 7.7u and full
     * deflection is reached at 61.6u. recompute maps offsets between the two linearly onto
     * 0..32767.
     */
    static final float K_FULL = 0.80f;

    // the right third of the screen starts the right stick
    static final float K_RSWIPE = 10.0f / 30.0f;
    /**
     * In the shown code this fraction only places the self-check's right-stick touch; inRightArea
     * computes its own boundary.
     */
    static final float SCALE_MIN = 0.60f, SCALE_MAX = 1.40f;
    /**
     * cornerL0 and cornerR0 take only half of the cutout's side insets, so the lower control
     * groups may reach partway into a cutout margin. The top-row controls use the full insets
     * through safeL and safeR.
     */
    static final float K_CORNER_IN = 0.5f;
    /**
     * Offsets of the D-pad center from the lower-left corner in the non-mobile layouts, in layout
     * units.
     */
    static final float K_LOW_X = 231, K_LOW_Y = 64;

    /**
     * The lengths here are in layout units and are multiplied by u() where they are used.
     * K_DROP_TIP and the *_GRAB values are plain ratios.
     */
    static final float K_ARM_W = 17, K_ARM_IN = 11;
    static final float K_STICK_X = 81, K_STICK_R = 77;
    static final float K_FACE_X = 81, K_PAD_Y = 82, K_FACE_R = 27, K_FACE_GAP = 50;
    static final float K_LEFT_REACH = 293.4f, K_FACE_REACH = 164.75f, K_UP_REACH = 189.79999f;
    static final float K_DROP_REACH = 140.4f;
    static final float K_DPAD_R = 48, K_KNOB_R = 30, K_RSTICK_R = 60, K_DROP_TIP = 1.45f;
    static final float K_L_X = 44, K_L_Y = 108, K_ZL_X = 44, K_ZL_Y = 40,
            K_L_R = 24, K_ZL_R = 26;
    static final float K_CLICK_X = 102, K_CLICK_R = 17;
    /**
     * Grab factors stretch a control's touch area past its drawn size. In begin() the face group's
     * reach is faceGap + faceR × factor: at 50u + 27u × 1.15 = 81.05u in 3D, and at 50u + 27u ×
     * 1.6 = 93.2u otherwise.
     */
    static final float K_FACE_GRAB_3D = 1.15f;
    static final float K_FACE_GRAB = 1.6f, K_STICK_GRAB = 1.4f, K_DPAD_GRAB = 1.3f;

    static final float K_PILL_W = 50, K_PILL_H = 28, K_PILL_Y = 22, K_PILL_DX = 52;
    static final float K_GAP = 12, K_SWAP_R = 15;
    static final long MENU_SHOW_MS = 3000;         // the menu button stays this long after the last touch
    static final long MENU_FADE_MS = 600;          // then fades out over this
    /**
     * The menu width is capped at K_MENU_W × baseU outside the disco layout. Row height, padding
     * and header height are multiplied by menuUnit().
     */
    static final float K_MENU_W = 300, K_MENU_ROW = 46, K_MENU_PAD = 10, K_MENU_HEAD = 48;

    /**
     * Screen density, used for sizes that must not scale with the layout, such as the disco corner
     * buttons and line widths.
     */
    final float dp;
    final SharedPreferences prefs;
    /**
     * These come from GameStart once at construction and never change. mobile, tap and full
     * together name the current layout and change only in nextLayout.
     */
    final boolean disco, touchOnly, blackFlag;
    boolean mobile, tap;
    /**
     * How far a pending stick must travel before it becomes the stick; a lift within this distance
     * counts as a tap.
     */
    final float touchSlop;
    boolean full;

    /**
     * Indexed by pointer id. The low byte is a C_ code and the bits above it hold an index: the
     * button bit for C_BTN, the stick side for C_STICK, the slot for C_GAME.
     */
    final long[] owner = new long[64];
    /**
     * The face buttons under a C_FACE finger, refreshed on each move so sliding the finger changes
     * which ones are pressed.
     */
    final long[] faceOf = new long[64];
    final boolean[] down = new boolean[64];
    final float[] px = new float[64], py = new float[64];
    /**
     * The pointer id on the left (0) and right (1) stick, or -1 when free. stickX and stickY hold
     * that finger's latest position.
     */
    int[] stick = {-1, -1};
    float[] stickX = new float[2], stickY = new float[2];
    /**
     * The right stick's center, set where its touch began and dragged along by move() when the
     * finger passes the rim.
     */
    float rcx, rcy;

    /**
     * The masks from the last recompute. They find newly pressed controls for the haptic tap and
     * decide which controls draw lit. lastBtn is the mask last sent to the game.
     */
    long faceBits, dpadBits, btnBits, lastBtn;
    /**
     * menuGo is set by end() when a finger lifts over the menu button; touches() opens the menu
     * only after its recompute.
     */
    boolean swapHeld, menuHeld, menuGo;
    /**
     * game maps each of 16 touch slots to a pointer id, or -1 for a free slot. gameIds, gameXs and
     * gameYs are scratch arrays refilled on each pushGame.
     */
    final int[] game = new int[16];
    final int[] gameIds = new int[16];
    final float[] gameXs = new float[16], gameYs = new float[16];
    /**
     * The game picture's rectangle in this view's coordinates. Rebuilt by updateTouchViewport
     * before each use.
     */
    final RectF touchViewport = new RectF();
    final int[] touchOverlayLocation = new int[2], touchSurfaceLocation = new int[2];
    /**
     * pendingStick is the disco pointer that may still become the stick. gameTouches counts pushes
     * that carried at least one touch and is read by the self-checks. hapticSticks holds bit 0 for
     * the left stick and bit 1 for the right.
     */
    int pendingStick = -1, gameTouches, hapticSticks;
    boolean gamePauseHeld;
    /**
     * The buffer knob() returns; each call overwrites it, so callers read it before calling again.
     */
    final float[] stickOffset = new float[2];
    /**
     * The floating left stick's home. It is set where its touch began, on mobile and in the disco
     * layout.
     */
    float leftOriginX, leftOriginY;
    /**
     * swipeX and swipeY are the mobile right stick's swipe speed as axis values. swipeTime is the
     * event time of the last move that set them.
     */
    long swipeTime;
    int swipeX, swipeY;
    /**
     * The display cutout's safe insets, from onApplyWindowInsets.
     */
    float insT, insL, insR, insB;

    /**
     * fill and line are shared by every shape. shape() resets the fill color before each draw, so
     * no earlier color carries over.
     */
    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reused by each recompute; end() reads it to resend the last axes with the pause press.
     */
    int[] lastAx = new int[4];             // reported left (0, 1) and right (2, 3) stick axes
    /**
     * Defaults of 1, 0 and 0 mean normal size, no inset and no raise; setPadSize clamps new
     * values.
     */
    float scaleSet = 1, insetSet = 0, raiseSet = 0;

    // with a controller connected the menu button shows briefly after a touch, then fades
    long menuShownAt = -MENU_SHOW_MS - MENU_FADE_MS;
    /**
     * Redraws every 50 ms while a controller hides the pad and the button is visible or fading. It
     * stops once the alpha reaches 0. The initial menuShownAt lies far enough in the past that
     * menuAlphaAfter returns 0, so the button starts hidden.
     */
    final Runnable menuFade = new Runnable() { public void run() { invalidate();
        if (padOff && menuAlpha() > 0) postDelayed(this, 50); } };

    /**
     * fpsRun reposts itself from fpsTick every 500 ms until fpsSet removes it.
     */
    final Handler fpsH = new Handler(Looper.getMainLooper());
    final Runnable fpsRun = new Runnable() { public void run() { fpsTick(); } };
    boolean fpsOn;
    long fpsFrames, fpsAt;
    String fps;
    Paint fpsPaint;

    /**
     * menuDown is -1 when nothing is pressed. launcher is -1 until hasLauncher has looked it up,
     * then 1 or 0.
     */
    int menuDown = -1, menuSel, launcher = -1;      // menuDown: the pressed row, -2 for the menu button
    Paint menuPaint;
    BlackFlagTouch pirate;
    /**
     * Set by start(). The static entry points reach the single instance through view.
     */
    static Context ctx;
    static Gamepad view;
    static PopupWindow popup;

    /**
     * Each argument is parsed on its own; a null or unparsable string leaves the previous value.
     * Scale is clamped to 0.60–1.40, inset and raise to 0–1. For example, "2" gives a scale of
     * 1.40 and "-0.5" gives an inset of 0.
     */
    void setPadSize(String scale, String inset, String raise) {
        if (scale != null) {
            try { scaleSet = Math.max(SCALE_MIN, Math.min(SCALE_MAX, Float.parseFloat(scale))); }
            catch (NumberFormatException ignored) {}
        }
        if (inset != null) {
            try { insetSet = Math.max(0, Math.min(1, Float.parseFloat(inset))); }
            catch (NumberFormatException ignored) {}
        }
        if (raise != null) {
            try { raiseSet = Math.max(0, Math.min(1, Float.parseFloat(raise))); }
            catch (NumberFormatException ignored) {}
        }
    }

    // the layout unit: scales with the screen height, capped at 1.3 dp
    float baseU() {
        // Example: a height of 1080 px at density 2.75 is about 392.7 dp, so 392.7 / 430 ≈ 0.913
        // and the unit is about 2.51 px. The 1.3 cap applies from 559 dp of height upward.
        float heightDp = getHeight() / dp;
        return dp * Math.min(heightDp / 430, 1.3f);
    }

    // above 1, the set size is capped so the controls still fit the screen
    float padScale() {
        // Scales at or below 1 are used as set. Above 1, fit is the largest scale at which the
        // layout's extent of 342.19998 by 470.15 units fits between safeT and cornerB0 and between
        // the corners. The result stays between 1 and the set value, so a fit of 1.2 against a set
        // 1.4 gives 1.2. Before layout the view has no height, u0 is 0, and the scale is 1.
        if (scaleSet <= 1) return scaleSet;
        float u0 = baseU();
        if (u0 <= 0) return 1;
        float fit = Math.min((cornerB0() - safeT()) / (342.19998f * u0),
                (cornerR0() - cornerL0()) / (u0 * 470.15f));
        return Math.max(1, Math.min(scaleSet, fit));
    }

    /**
     * The unit every control position and size is multiplied by.
     */
    float u() { return baseU() * padScale(); }

    // how far the controls move in from the sides, and up from the bottom
    float insetPx() {
        // The slack is the width left beside the layout's 470.15 units. An inset of 1 moves each
        // side in by half of it. Example: 2400 px between the corners at u = 2.5 leaves 1224.6 px,
        // so an inset of 0.5 moves each side in about 306 px.
        if (insetSet <= 0) return 0;
        float slack = (cornerR0() - cornerL0()) - u() * 470.15f;
        return slack > 0 ? insetSet * slack / 2 : 0;
    }

    float raisePx() {
        // Uses the vertical slack left below the layout's 342.19998 units. The whole of it is
        // available, since the raise moves only the bottom edge up.
        if (raiseSet <= 0) return 0;
        float slack = (cornerB0() - safeT()) - u() * 342.19998f;
        return slack > 0 ? raiseSet * slack : 0;
    }

    /**
     * The safe edges use the full cutout insets and place the top-row controls. The corner edges
     * use half the side insets and then apply inset and raise, and they place the lower groups.
     */
    float safeL() { return insL; }
    float safeR() { return getWidth() - insR; }
    float safeT() { return insT; }
    float cornerL0() { return insL * K_CORNER_IN; }
    float cornerR0() { return getWidth() - insR * K_CORNER_IN; }
    float cornerB0() { return getHeight() - insB; }
    float cornerB() { return cornerB0() - raisePx(); }
    float cornerL() { return cornerL0() + insetPx(); }
    float cornerR() { return cornerR0() - insetPx(); }

    /**
     * The face buttons form a diamond around this center: A to the right, Y to the left, B below
     * and X above, each faceGap away.
     */
    float faceCx() { return cornerR() - u() * K_FACE_X; }
    float faceCy() { return cornerB() - u() * K_PAD_Y; }
    float faceGap() { return u() * K_FACE_GAP; }
    float faceR() { return u() * K_FACE_R; }
    float faceX(int f) { return f == B_A ? faceCx() + faceGap() : f == B_Y ? faceCx() - faceGap() : faceCx(); }
    float faceY(int f) { return f == B_B ? faceCy() + faceGap() : f == B_X ? faceCy() - faceGap() : faceCy(); }

    // the left stick floats to where the touch began on mobile and Disco Elysium layouts
    float homeX() { return (mobile || disco) && stick[0] >= 0 ? leftOriginX : cornerL() + u() * K_STICK_X; }
    float homeY() { return (mobile || disco) && stick[0] >= 0 ? leftOriginY : cornerB() - u() * K_PAD_Y; }
    /**
     * The right stick has no fixed home; its center is wherever its touch began.
     */
    float stickCx(int s) { return s == 1 ? rcx : homeX(); }
    float stickCy(int s) { return s == 1 ? rcy : homeY(); }
    /**
     * Radius 60u for the right stick, 55u for the floating left stick, 77u for the fixed one.
     */
    float stickR(int s) { return (s == 1 ? K_RSTICK_R : (mobile || disco) ? 55 : K_STICK_R) * u(); }
    /**
     * The right area starts at 48 % of the width on mobile and at two thirds otherwise.
     */
    boolean inRightArea(float x) {
        return x >= getWidth() * (mobile ? 0.48f : 1 - 1 / 3f);
    }

    /**
     * On mobile the D-pad sits 133u from the left corner, 39 % of the way from the safe top to the
     * bottom. The other layouts place it K_LOW_X and K_LOW_Y from the lower-left corner.
     */
    float dpadCx() { return cornerL() + u() * (mobile ? 133 : K_LOW_X); }
    float dpadCy() { return mobile ? safeT() + (cornerB0() - safeT()) * 0.39f : cornerB() - u() * K_LOW_Y; }
    float dpadR() { return u() * (mobile ? 38 : K_DPAD_R); }

    /**
     * Drop-shaped shoulder buttons, and the stick clicks drawn as small circles; every other
     * button in K_BTNS is a pill.
     */
    static boolean isDrop(int b) { return b == B_ZL || b == B_L || b == B_ZR || b == B_R; }
    static boolean isClick(int b) { return b == B_LS || b == B_RS; }
    // stick clicks and the D-pad only show in the 3D layout
    static boolean fullOnly(int b) { return b == B_LS || b == B_RS || b >= B_LEFT; }

    /**
     * On mobile, R and ZR sit above the face group, relative to the right corner. Otherwise the
     * shoulder buttons are pinned 44u in from the safe side edges.
     */
    float dropCx(int b) {
        if (mobile && (b == B_R || b == B_ZR)) return cornerR() - u() * (b == B_ZR ? 43 : 113);
        boolean r = b == B_ZR || b == B_R;
        return r ? safeR() - u() * 44 : safeL() + u() * 44;
    }
    float dropCy(int b) {
        if (mobile && (b == B_R || b == B_ZR)) return faceCy() - u() * 121;
        boolean zl = b == B_ZL || b == B_ZR;
        return safeT() + u() * (zl ? K_ZL_Y : K_L_Y);
    }
    /**
     * ZL and ZR are drawn slightly larger (26u) than L and R (24u).
     */
    float dropR(int b) { return u() * (b == B_ZL || b == B_ZR ? K_ZL_R : K_L_R); }
    float clickCx(int b) { return b == B_RS ? safeR() - u() * K_CLICK_X : safeL() + u() * K_CLICK_X; }
    float clickCy() { return safeT() + u() * 40; }
    /**
     * The + and − pills sit 52u either side of the safe middle in the top row.
     */
    RectF pill(int b) {
        float w = u() * K_PILL_W, h = u() * K_PILL_H;
        float cx = (safeL() + safeR()) / 2 + u() * (b == B_PLUS ? K_PILL_DX : -K_PILL_DX), cy = safeT() + u() * K_PILL_Y;
        return new RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
    }
    float swapCx() { return (safeL() + safeR()) / 2; }
    float swapCy() { return safeT() + u() * K_PILL_Y; }
    // the menu button sits left of the layout button in the header
    float menuCx() { return swapCx() - u() * 106; }
    float menuCy() { return swapCy(); }

    /**
     * The Euclidean distance between two points.
     */
    static float dist(float ax, float ay, float bx, float by) { return (float) Math.hypot(ax - bx, ay - by); }

    /**
     * Returns the first button in K_BTNS order whose area holds the point, or -1. Drops and stick
     * clicks hit within 1.35 × their radius, pills within 8u outside their rectangle. Stick clicks
     * and D-pad buttons are skipped outside the 3D layout.
     */
    int btnAt(float x, float y) {
        for (int b : K_BTNS) {
            if (fullOnly(b) && !full) continue;
            boolean hit = isDrop(b) ? dist(x, y, dropCx(b), dropCy(b)) <= dropR(b) * 1.35f
                    : isClick(b) ? dist(x, y, clickCx(b), clickCy()) <= u() * K_CLICK_R * 1.35f
                    : grow(pill(b), 8 * u()).contains(x, y);
            if (hit) return b;
        }
        return -1;
    }

    static RectF grow(RectF r, float d) { return new RectF(r.left - d, r.top - d, r.right + d, r.bottom + d); }
    /**
     * The layout button answers within 1.6 × its drawn radius.
     */
    boolean inSwap(float x, float y) { return dist(x, y, swapCx(), swapCy()) <= u() * K_SWAP_R * 1.6f; }

    /**
     * Example: 3300 ms after the last touch the alpha is 1 − 300 / 600 = 0.5. From 3600 ms on it
     * is 0.
     */
    float menuAlphaAfter(long past) {
        if (past >= MENU_SHOW_MS + MENU_FADE_MS) return 0;
        if (past <= MENU_SHOW_MS) return 1;
        return 1 - (float) (past - MENU_SHOW_MS) / MENU_FADE_MS;
    }

    /**
     * With the touch controls shown, or while the button is held, the button is fully opaque and
     * never fades.
     */
    float menuAlpha() {
        if (!padOff || menuHeld) return 1;
        return menuAlphaAfter(SystemClock.uptimeMillis() - menuShownAt);
    }

    /**
     * Does nothing while the pad is shown. Removing any queued menuFade before posting keeps a
     * single redraw loop running.
     */
    void menuReveal() {
        if (!padOff) return;
        menuShownAt = SystemClock.uptimeMillis();
        removeCallbacks(menuFade);
        post(menuFade);
    }

    // a touch between two face buttons presses both
    long faceAt(float x, float y) {
        // Returns a mask with a bit for each face button whose center lies within 1.25 × faceR of
        // the point, and 0 when none does.
        float hit = faceR() * 1.25f; long m = 0;
        for (int f = B_A; f <= B_Y; f++) if (dist(x, y, faceX(f), faceY(f)) <= hit) m |= 1L << f;
        return m;
    }

    // 45-degree overlaps between the directions give the diagonals
    long dpadAt(float x, float y) {
        // Touches within a quarter of the radius from the center press nothing. Each direction
        // covers 135°, so the 45° bands where two cover each other set two bits. A touch at 45°
        // up-right gives RIGHT|UP; one at exactly 22.5° gives only RIGHT, since the limits are
        // strict.
        float dx = x - dpadCx(), dy = y - dpadCy();
        if (Math.hypot(dx, dy) < dpadR() * 0.25) return 0;
        double deg = Math.toDegrees(Math.atan2(-dy, dx));                       // 0°=right, 90°=up
        long m = 0;
        if (deg > -67.5 && deg < 67.5) m |= 1L << B_RIGHT;
        if (deg > 22.5 && deg < 157.5) m |= 1L << B_UP;
        if (deg > 112.5 || deg < -112.5) m |= 1L << B_LEFT;
        if (deg < -22.5 && deg > -157.5) m |= 1L << B_DOWN;
        return m;
    }

    /**
     * Returns the finger's offset from the stick center, clamped to the stick radius. A finger two
     * radii to the right gives (radius, 0). A free stick gives (0, 0).
     */
    float[] knob(int s) {
        if (stick[s] < 0) { stickOffset[0] = stickOffset[1] = 0; return stickOffset; }
        float dx = stickX[s] - stickCx(s), dy = stickY[s] - stickCy(s);
        float d = (float) Math.hypot(dx, dy), max = stickR(s);
        if (d > max) { dx *= max / d; dy *= max / d; }
        stickOffset[0] = dx; stickOffset[1] = dy; return stickOffset;
    }

    // gathers the buttons and sticks from every finger and sends them to the game
    void recompute() {
        // Everything is rebuilt from the held pointers on each call, so a lifted finger's controls
        // drop out without being tracked.
        long f = 0, d = 0, bu = 0;
        boolean sw = false, mn = false, pause = false;
        for (int i = 0; i < 64; i++) {
            if (!down[i]) continue;
            switch ((int) (owner[i] & 0xFF)) {
                case C_FACE: f |= faceOf[i]; break;
                case C_DPAD: d |= dpadAt(px[i], py[i]); break;
                // The button's bit number sits above the owner's low byte.
                case C_BTN: bu |= 1L << (int) (owner[i] >> 8); break;
                case C_SWAP: sw = true; break;
                case C_MENU: mn = true; break;
                case C_GAME_PAUSE: pause = true; break;
            }
        }
        // stick offsets to signed 16-bit axes, past the dead zone
        int[] ax = lastAx;
        // Example with the fixed left stick (radius 77u): a 40u horizontal offset gives (40 − 7.7)
        // / (61.6 − 7.7) ≈ 0.599, so the axis is about 19636. Offsets past 61.6u clamp to 32767.
        for (int s = 0; s < 2; s++) {
            ax[2 * s] = ax[2 * s + 1] = 0;
            if (stick[s] < 0) continue;
            float[] kb = knob(s);
            float max = stickR(s), dd = (float) Math.hypot(kb[0], kb[1]), dead = K_DEAD * max;
            if (dd <= dead) continue;
            // Dividing by dd makes kb × m the unit direction times the normalized magnitude. dd is
            // above the dead zone here, so the division never sees 0.
            float m = Math.min((dd - dead) / (K_FULL * max - dead), 1f) / dd;
            ax[2 * s] = Math.round(kb[0] * m * 32767);
            ax[2 * s + 1] = Math.round(-kb[1] * m * 32767);                       // screen-y is down; pad-y is up
        }
        if (mobile) { ax[2] = swipeX; ax[3] = swipeY; }       // on mobile the right stick follows the swipe speed
        long all = f | d | bu;
        // The bits pressed now that were not pressed at the last call; only these, plus newly held
        // sticks and special buttons, trigger the tap.
        long fresh = all & ~(faceBits | dpadBits | btnBits);
        int ns = (stick[0] >= 0 ? 1 : 0) | (stick[1] >= 0 ? 2 : 0);
        // a buzz for each newly pressed control
        if (fresh != 0 || (sw && !swapHeld) || (mn && !menuHeld) || (pause && !gamePauseHeld) || (ns & ~hapticSticks) != 0)
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        // The held state is stored before sending, so the next call compares against what was just
        // reported.
        gamePauseHeld = pause;
        hapticSticks = ns;
        faceBits = f; dpadBits = d; btnBits = bu;
        swapHeld = sw; menuHeld = mn;
        nativeTouchPad(all, ax[0], ax[1], ax[2], ax[3]);
        lastBtn = all;
        invalidate();
    }

    // the game's 16:9 picture on this view, or the rectangle the native side reports
    void updateTouchViewport() {
        // In the disco layout the coordinates are shifted by the content view's offset from this
        // popup and sized to that view. A nonzero native rectangle is used as given. Otherwise the
        // largest centered 16:9 rectangle is used; an unsized view gives an empty rectangle.
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) { touchViewport.setEmpty(); return; }
        float ox = 0, oy = 0;
        if (disco) {
            View content = getContext() instanceof Activity ? ((Activity) getContext())
                    .findViewById(android.R.id.content) : null;
            if (content != null && content.getWidth() > 0 && content.getHeight() > 0) {
                getLocationOnScreen(touchOverlayLocation);
                content.getLocationOnScreen(touchSurfaceLocation);
                ox = touchSurfaceLocation[0] - touchOverlayLocation[0];
                oy = touchSurfaceLocation[1] - touchOverlayLocation[1];
                w = content.getWidth();
                h = content.getHeight();
            }
            // Left sits in bits 0–14, top in 15–29, right in 30–44 and bottom in 45–59. Each is
            // divided by 32767, so 32767 stands for the full width or height. A value of 0 falls
            // through to the 16:9 fit.
            long t = nativeTouchViewport();
            if (t != 0) {            // four 15-bit fractions: left, top, right, bottom
                touchViewport.set(ox + ((t & 0x7FFF) / 32767f) * w,
                        oy + (((t >>> 15) & 0x7FFF) / 32767f) * h,
                        ox + (((t >>> 30) & 0x7FFF) / 32767f) * w,
                        oy + (((t >>> 45) & 0x7FFF) / 32767f) * h);
                return;
            }
        }
        float vw, vh;
        // Example: 2400 × 1080 is wider than 16:9, so the picture is 1920 × 1080 starting 240 px
        // from the left.
        if (w / h > 16f / 9) { vh = h; vw = h * 16f / 9; } else { vw = w; vh = w * 9f / 16; }
        float l = ox + (w - vw) / 2f, t0 = oy + (h - vh) / 2f;
        touchViewport.set(l, t0, l + vw, t0 + vh);
    }

    /**
     * Each push sends every occupied slot in slot order, not just the touch that changed, with
     * points clamped to the picture. An empty viewport sends a count of 0, which lifts every game
     * touch.
     */
    void pushGame() {
        updateTouchViewport();
        if (touchViewport.isEmpty()) { nativeGameTouch(gameIds, gameXs, gameYs, 0); return; }
        int n = 0;
        for (int s = 0; s < 16; s++) if (game[s] >= 0) {
            gameIds[n] = s;                   // the slot is the touch's id on the native side
            float nx = Math.min(Math.max((px[game[s]] - touchViewport.left) / touchViewport.width(), 0f), 1f);
            float ny = Math.min(Math.max((py[game[s]] - touchViewport.top) / touchViewport.height(), 0f), 1f);
            // The cap keeps a coordinate below 1, even for a touch on or past the right or bottom
            // edge.
            gameXs[n] = Math.min(nx, 0.999f);
            gameYs[n] = Math.min(ny, 0.999f);
            n++;
        }
        nativeGameTouch(gameIds, gameXs, gameYs, n);
        // Only pushes carrying a touch are counted, so a push that lifts the last touch leaves the
        // count alone.
        if (n > 0) gameTouches++;
    }

    // a touch for the game's touch screen: takes the first free slot, or none if all are taken
    boolean gameBegin(int p) {
        // The slot number goes into the owner's upper bits so end() can free it. With all 16 slots
        // taken the touch keeps no owner and does nothing.
        for (int s = 0; s < 16; s++) if (game[s] < 0) {
            game[s] = p;
            owner[p] = (long) s << 8 | C_GAME;
            return true;
        }
        return false;
    }

    /**
     * In the disco layout this is the gear's corner square. Otherwise the ≡ button answers only
     * while it is at least partly visible, within 1.4 × its radius.
     */
    boolean inMenu(float x, float y) {
        return disco ? inCornerButton(x, y, gearX())
                : menuAlpha() > 0 && dist(x, y, menuCx(), menuCy()) <= u() * K_SWAP_R * 1.4f;
    }

    /**
     * The corner buttons are sized in dp rather than layout units: the pause button sits 36 dp in
     * from the safe top-right corner, the gear 64 dp to its left. Each answers within a 56 dp
     * square.
     */
    float pauseX() { return safeR() - dp * 36; }
    float pauseY() { return safeT() + dp * 36; }
    float gearX() { return pauseX() - dp * 64; }
    boolean inCornerButton(float x, float y, float cx) {
        return Math.abs(x - cx) <= dp * 28 && Math.abs(y - pauseY()) <= dp * 28;
    }

    void begin(int p, float x, float y, long eventTimeMs) {
        // The pointer's earlier state is cleared first. Each branch then sets an owner and
        // returns, so the order of the tests decides which control wins.
        down[p] = true; px[p] = x; py[p] = y; owner[p] = 0; faceOf[p] = 0;
        if (disco) {
            // The gear and pause buttons come before the movement zone, so they win wherever they
            // overlap it.
            if (inMenu(x, y)) { owner[p] = C_MENU; return; }
            if (inCornerButton(x, y, pauseX())) { owner[p] = C_GAME_PAUSE; return; }
            updateTouchViewport();
            float vl = Math.max(safeL(), touchViewport.left),
                    vr = Math.min(safeR(), touchViewport.right);
            float vt = Math.max(safeT(), touchViewport.top),
                    vb = Math.min(cornerB0(), touchViewport.bottom);
            // The movement zone is the left 36 % and lower 45 % of the part of the game picture
            // that lies inside the safe edges.
            boolean moveZone = x >= vl && x < vl + (vr - vl) * 0.36f
                    && y >= vt + (vb - vt) * 0.55f && y < vb;
            // Only one pending or active left stick at a time, and never in touch-only mode or
            // with a controller connected. Other touches inside the picture go to the game.
            if (!touchOnly && !padOff && pendingStick < 0 && stick[0] < 0 && moveZone) {
                // becomes the stick once the finger moves, a game tap if it lifts in place
                owner[p] = C_STICK_PENDING;
                pendingStick = p; leftOriginX = x; leftOriginY = y;
            } else if (touchViewport.contains(x, y) && gameBegin(p))
                pushGame();
            return;
        }
        // Tested before menuReveal: a hidden button has alpha 0 and does not count, so the first
        // touch on a faded-out button only brings it back.
        boolean onMenu = inMenu(x, y);
        menuReveal();
        if (onMenu) { owner[p] = C_MENU; return; }
        // With a controller connected, every touch other than the menu button goes to the game.
        if (padOff) { if (gameBegin(p)) pushGame(); return; }              // a controller is connected; controls hidden
        // The Tap layout skips the buttons, so only the layout and menu buttons take touches and
        // everything else goes to the game.
        int hit = tap ? -1 : btnAt(x, y);
        if (hit >= 0) { owner[p] = (long) hit << 8 | C_BTN; return; }
        if (inSwap(x, y)) { owner[p] = C_SWAP; return; }
        if (tap) { if (gameBegin(p)) pushGame(); return; }

        // the nearest control whose grab area holds the touch
        float best = 1f; int kind = C_NONE;
        // Distances are divided by each control's grab reach, so 1 is the edge of its area. best
        // starts at 1, so only touches inside an area count, and the smallest ratio wins. On
        // mobile the face group also needs a face button actually under the finger.
        float faceD = dist(x, y, faceCx(), faceCy()) / (faceGap() + faceR() * (full ? K_FACE_GRAB_3D : K_FACE_GRAB));
        if (faceD <= 1 && (!mobile || faceAt(x, y) != 0)) { best = faceD; kind = C_FACE; }
        if (full) {
            float dd = dist(x, y, dpadCx(), dpadCy()) / (dpadR() * K_DPAD_GRAB);
            if (dd < best) { best = dd; kind = C_DPAD; }
        }
        // The stick is tested last. It replaces the face group or D-pad when its own ratio is
        // smaller, and only while the left stick is free.
        if (stick[0] < 0 && dist(x, y, homeX(), homeY()) / (stickR(0) * K_STICK_GRAB) < best) kind = C_STICK;
        // On mobile, an otherwise empty touch in the lower-left region (left 34 %, lower 45 %)
        // also starts the floating stick.
        if (mobile && kind == C_NONE && stick[0] < 0 && x < getWidth() * 0.34f && y > getHeight() * 0.55f) kind = C_STICK;
        if (kind == C_STICK && mobile) { leftOriginX = x; leftOriginY = y; }
        // an empty touch on the right starts the right stick where it lands
        int side = 0;
        // Only the full layouts (3D and mobile) start a right stick, and only while it is free, on
        // a touch that found no other control.
        if (kind == C_NONE && full && stick[1] < 0 && inRightArea(x)) {
            rcx = x; rcy = y; swipeTime = eventTimeMs; side = 1; kind = C_STICK;
        }
        if (kind == C_FACE) { owner[p] = C_FACE; faceOf[p] = faceAt(x, y); }
        else if (kind == C_DPAD) owner[p] = C_DPAD;
        else if (kind == C_STICK) {
            // The stick side is kept above the owner's low byte for move().
            owner[p] = ((long) side << 8) | C_STICK;
            stick[side] = p; stickX[side] = x; stickY[side] = y;
        } else if (gameBegin(p)) pushGame();
    }

    /**
     * Pointers that are not down are ignored, for example those already ended by a cancel or
     * reset.
     */
    void move(int p, float x, float y, long eventTimeMs) {
        if (!down[p]) return;
        px[p] = x; py[p] = y;
        int o = (int) (owner[p] & 0xFF);
        // A pending stick becomes the left stick once the finger has moved touchSlop from where it
        // began; the stick's home stays at that origin.
        if (o == C_STICK_PENDING && dist(x, y, leftOriginX, leftOriginY) >= touchSlop) {
            pendingStick = -1;
            owner[p] = C_STICK;
            stick[0] = p;
            o = C_STICK;
        }
        if (o == C_FACE) faceOf[p] = faceAt(x, y);
        else if (o == C_STICK) {
            // The side was stored above the owner's low byte in begin().
            int s = (int) (owner[p] >> 8);
            // on mobile the right stick reports the swipe speed, for a short burst after each move
            if (mobile && s == 1 && (stickX[s] != x || stickY[s] != y)) {
                // m turns pixels per millisecond into axis units, with the elapsed time clamped to
                // 8–40 ms. Example: u = 2.5, 10 ms and 20 px to the right give m ≈ 1747.6 and rx ≈
                // 34951. over ≈ 1.067 then scales both axes, keeping the direction and capping the
                // length at 32767.
                float m = 32767f / (Math.max(8L, Math.min(40L, eventTimeMs - swipeTime)) * u() * 0.75f);
                float rx = (x - stickX[s]) * m, ry = (stickY[s] - y) * m;
                float over = Math.max(1f, (float) Math.hypot(rx, ry) / 32767f);
                swipeX = Math.round(rx / over); swipeY = Math.round(ry / over); swipeTime = eventTimeMs;
                removeCallbacks(stopSwipe);
                // If no further move arrives within 45 ms, stopSwipe zeroes the speed.
                postDelayed(stopSwipe, 45);
            }
            stickX[s] = x; stickY[s] = y;
            if (s == 1) {                           // the right stick's center follows a finger past its edge
                float dc = dist(x, y, rcx, rcy), max = stickR(1);
                // The center is pulled along the line to the finger so the finger sits exactly on
                // the rim. Example: center at 0, radius 150, finger at 200: the new center is 200
                // − 200 × 150 / 200 = 50.
                if (dc > max) { rcx = x - (x - rcx) * max / dc; rcy = y - (y - rcy) * max / dc; }
            }
        }
    }

    /**
     * Posted by move() and removed on each new swipe or on lift.
     */
    final Runnable stopSwipe = new Runnable() { public void run() { stopCamera(); } };

    /**
     * Only recomputes on mobile while the right stick is held. In any other case the zeroed speed
     * is picked up by the next recompute.
     */
    void stopCamera() {
        swipeX = swipeY = 0;
        if (mobile && stick[1] >= 0) recompute();
    }

    // returns true if the finger lifted on the layout button
    boolean end(int p, boolean lifted) {
        // lifted is false for cancels and resets, which skip the tab, menu and pause actions and
        // only clear state. Returns true only for a lift that is still on the layout button.
        if (!down[p]) return false;
        if (pendingStick == p) pendingStick = -1;
        boolean tab = lifted && (owner[p] & 0xFF) == C_SWAP && inSwap(px[p], py[p]);
        if (lifted && (owner[p] & 0xFF) == C_MENU && inMenu(px[p], py[p])) menuGo = true;
        // A lift still on the pause button sends one report with B_PLUS added to
        // the held buttons and the last axes. The recompute that follows in onTouchEvent sends the
        // state again without it, so the game sees a single press.
        if (lifted && (owner[p] & 0xFF) == C_GAME_PAUSE && inCornerButton(px[p], py[p], pauseX()))
            nativeTouchPad(lastBtn | 1L << B_PLUS, lastAx[0], lastAx[1], lastAx[2], lastAx[3]);
        // Frees the game slot; the caller must pushGame afterwards so the native side drops the
        // touch.
        if ((owner[p] & 0xFF) == C_GAME) game[(int) (owner[p] >> 8) & 0xF] = -1;
        if (stick[1] == p && mobile) { removeCallbacks(stopSwipe); swipeX = swipeY = 0; }
        // A stick is freed only by its own pointer.
        for (int s = 0; s < 2; s++) if (stick[s] == p) stick[s] = -1;
        down[p] = false; owner[p] = 0; faceOf[p] = 0;
        return tab;
    }

    /**
     * On mobile with the pirate overlay, that overlay takes every touch unless the menu is open
     * and the overlay is not editing.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (mobile && pirate != null && (pirate.editing || !menuOpen))
            return pirate.touch(ev);
        if (menuOpen) return menuTouch(ev);
        return touches(ev);
    }

    // each finger's part of the controls, shared by the layouts and Black Flag's overlay
    boolean touches(MotionEvent ev) {
        // Handles one event, then always runs recompute. The layout switch and the menu opening
        // follow only after that.
        boolean swap = false, gameMoved = false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Pointer ids are masked to 0..63 so they can index the per-pointer arrays.
                int i = ev.getActionIndex(); begin(ev.getPointerId(i) & 63, ev.getX(i), ev.getY(i), ev.getEventTime()); break;
            }
            case MotionEvent.ACTION_MOVE: {
                for (int i = 0; i < ev.getPointerCount(); i++) {
                    int p = ev.getPointerId(i) & 63;
                    move(p, ev.getX(i), ev.getY(i), ev.getEventTime());
                    // Moves of game touches are gathered and sent in one push after the loop.
                    if ((owner[p] & 0xFF) == C_GAME) gameMoved = true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int i = ev.getActionIndex(); int p = ev.getPointerId(i) & 63;
                // The lift position matters below: the pointer's last move may differ from where
                // it lifts.
                float x = ev.getX(i), y = ev.getY(i);
                // a pending stick that never moved is a tap for the game, at where it began
                if (pendingStick == p && dist(x, y, leftOriginX, leftOriginY) < touchSlop
                        && gameBegin(p)) { px[p] = leftOriginX; py[p] = leftOriginY; pushGame(); }
                else if (disco && ((owner[p] & 0xFF) == C_MENU || (owner[p] & 0xFF) == C_GAME_PAUSE)) {
                    // Menu and pause lifts record their final position so end() checks whether the
                    // finger is still on the button.
                    px[p] = x; py[p] = y;
                } else if (disco && (owner[p] & 0xFF) == C_GAME && (px[p] != x || py[p] != y)) {
                    // A game touch that lifts somewhere new first reports that position.
                    px[p] = x; py[p] = y; pushGame();
                }
                // Read before end() clears the owner. The push afterwards sends the remaining
                // touches without this one.
                boolean wasGame = (owner[p] & 0xFF) == C_GAME;
                swap = end(p, true);
                if (wasGame) pushGame();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends every pointer without triggering any button's action.
                for (int i = 0; i < 64; i++) end(i, false);
                pushGame();
                break;
        }
        if (gameMoved) pushGame();
        recompute();
        // The layout switches after recompute has sent the state of the lift.
        if (swap) nextLayout();
        if (menuGo) { menuGo = false; menuSet(true); }       // after recompute, so the buttons let go first
        return true;
    }

    // layouts: 0 = 2D, 1 = 3D, 2 = Tap, 3 = Mobile
    void nextLayout() {
        // Without blackFlag the cycle runs 2D → 3D → Tap → 2D, skipping Tap unless the op mode is
        // 0. With blackFlag it runs 2D → Mobile → 3D → Tap or 2D.
        int i;
        if (mobile) i = 1;
        else if (tap) i = 0;
        else if (!full) i = blackFlag ? 3 : 1;
        else i = nativeOpMode() == 0 ? 2 : 0;
        // Reset runs before the flags change, so held controls are released under the old layout.
        reset();
        mobile = blackFlag && i == 3;
        full = i == 1 || mobile;
        tap = i == 2;
        // blackFlag keeps its layout under its own key, which the constructor reads with a default
        // of 3 (mobile).
        prefs.edit().putInt(blackFlag ? "BlackFlagTouchLayout" : "DmPadLayout", i).apply();
        invalidate();
    }

    // lifts every finger, clears the game's touches and the buttons
    void reset() {
        // Pointers are ended without triggering actions, and every game slot is cleared, including
        // any slot not tied to a down pointer. The push and recompute then send an empty touch
        // list and a zero pad state.
        if (pirate != null) pirate.reset();
        for (int i = 0; i < 64; i++) end(i, false);
        Arrays.fill(game, -1);
        pushGame();
        recompute();
    }

    // --- drawing ---

    static final int IDLE = Color.argb(0x24, 0xff, 0xff, 0xff);
    /**
     * White at different alphas for idle, lit, outline, stick ring and label. Labels on a lit
     * button turn dark so they stay readable against the brighter fill.
     */
    static final int ON = Color.argb(0x73, 0xff, 0xff, 0xff);
    static final int LINE = Color.argb(0x61, 0xff, 0xff, 0xff);
    static final int RING = Color.argb(0x0f, 0xff, 0xff, 0xff);
    static final int TEXT = Color.argb(0x99, 0xff, 0xff, 0xff);
    static final int TEXT_ON = Color.argb(0xb3, 0x00, 0x00, 0x00);

    /**
     * Fill first, then the outline on top.
     */
    void shape(Canvas c, Path p, boolean on) {
        fill.setColor(on ? ON : IDLE);
        c.drawPath(p, fill);
        c.drawPath(p, line);
    }

    /**
     * ascent is negative, so subtracting half of ascent + descent puts the middle of the glyphs on
     * y.
     */
    void label(Canvas c, String s, float x, float y, float sp, boolean on) {
        if (s == null) return;
        text.setTextSize(sp);
        text.setColor(on ? TEXT_ON : TEXT);
        Paint.FontMetrics fm = text.getFontMetrics();
        c.drawText(s, x, y - (fm.ascent + fm.descent) / 2, text);
    }

    static Path circle(float cx, float cy, float r) {
        Path p = new Path();
        p.addCircle(cx, cy, r, Path.Direction.CW);
        return p;
    }

    // a circle with one sharp tip, angle in radians
    static Path drop(float cx, float cy, float r, double deg) {
        // The tip lies K_DROP_TIP × r from the center along deg. a = acos(r / tip) is where the
        // tangent lines from the tip touch the circle. With 1.45, a ≈ 46.4°, so the arc sweeps
        // about 360 − 92.8 = 267.2°. arcTo takes degrees, hence the conversions.
        double tip = K_DROP_TIP * r, a = Math.acos(r / tip);
        Path p = new Path();
        p.moveTo((float) (cx + r * Math.cos(deg - a)), (float) (cy + r * Math.sin(deg - a)));
        p.lineTo((float) (cx + tip * Math.cos(deg)), (float) (cy + tip * Math.sin(deg)));
        p.lineTo((float) (cx + r * Math.cos(deg + a)), (float) (cy + r * Math.sin(deg + a)));
        p.arcTo(new RectF(cx - r, cy - r, cx + r, cy + r), (float) Math.toDegrees(deg + a),
                (float) (360 - Math.toDegrees(a * 2)));
        p.close();
        return p;
    }

    // a D-pad arm: a pentagon from the rim pointing in to the center, rotated by an angle in radians
    static Path arm(float cx, float cy, float len, float hw, float tip, double deg) {
        // The vertices are given pointing up (−y) before rotation: the rim edge at −len, narrowing
        // to a point tip away from the center. Since screen y points down, a rotation of π/2 turns
        // the up arm to the right, which is the UP, RIGHT, DOWN, LEFT order used by drawPad.
        float[][] v = {{-hw, -len}, {hw, -len}, {hw, -(tip + hw)}, {0, -tip}, {-hw, -(tip + hw)}};
        double c = Math.cos(deg), s = Math.sin(deg);
        Path p = new Path();
        for (int i = 0; i < v.length; i++) {
            float x = (float) (cx + v[i][0] * c - v[i][1] * s);
            float y = (float) (cy + v[i][0] * s + v[i][1] * c);
            if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
        }
        p.close();
        return p;
    }

    // the frame-rate counter, from the native frame count every half second
    void fpsTick() {
        // The rate is the frame difference × 1000 / elapsed ms; 30 frames over 500 ms shows 60
        // fps. The first tick after fpsSet only records a baseline, since fpsAt is 0.
        long n = nativeFrames();
        long t = SystemClock.elapsedRealtime();
        if (fpsAt != 0 && t > fpsAt) {
            fps = String.format(Locale.ROOT, "%.0f fps", (n - fpsFrames) * 1000.0 / (t - fpsAt));
            invalidate();
        }
        fpsFrames = n;
        fpsAt = t;
        fpsH.postDelayed(fpsRun, 500);
    }

    void fpsSet(boolean on) {
        // The old text is cleared so a stale rate never shows after switching on. Removing fpsRun
        // first keeps a single tick loop running.
        fpsH.removeCallbacks(fpsRun);
        fpsOn = on;
        fps = null;
        fpsAt = 0;
        if (on) fpsTick(); else invalidate();
    }

    void fpsDraw(Canvas c) {
        if (fps == null) return;
        // The paint is created on first use.
        if (fpsPaint == null) {
            fpsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fpsPaint.setTypeface(Typeface.DEFAULT_BOLD);
            fpsPaint.setShadowLayer(3, 1, 1, 0xff000000);
        }
        float u = u();
        fpsPaint.setTextSize(16 * u);
        fpsPaint.setColor(Color.argb(0xe6, 0xff, 0xff, 0xff));
        c.drawText(fps, 12 * u, 26 * u, fpsPaint);
    }

    protected void onDraw(Canvas c) {
        // The counter is drawn first, so whichever layer follows paints over it.
        fpsDraw(c);
        if (mobile && pirate != null && (pirate.editing || !menuOpen)) { pirate.draw(c); return; }
        if (menuOpen) { menuDraw(c); return; }
        drawPad(c);
    }

    // the layout's controls, shared with Black Flag's overlay
    void drawPad(Canvas c) {
        // hot combines the three masks so a single bit test lights any control.
        float u = u();
        long hot = faceBits | dpadBits | btnBits;
        if (disco) {
            // The disco layout shows only the floating stick while it is active, plus the pause
            // and gear corner buttons.
            if (!padOff && stick[0] >= 0) drawLeftStick(c, u);
            drawPauseButton(c);
            drawGearButton(c);
            return;
        }
        // With a controller connected, only the menu button is drawn, faded by menuAlpha.
        if (!padOff) {
            if (!tap) {
                for (int f = B_A; f <= B_Y; f++) {
                    Path ring = circle(faceX(f), faceY(f), faceR());
                    // The face buttons' bits are their indexes, so each shift picks its own bit.
                    long bit = (hot >> f) & 1;
                    shape(c, ring, bit != 0);
                    label(c, NAMES[f], faceX(f), faceY(f), 20 * u, bit != 0);
                }
                for (int b : K_BTNS) {
                    if (fullOnly(b) && !full) continue;
                    boolean on = (hot >> b & 1) != 0;
                    if (isDrop(b)) {
                        // the tips point in from the top corners
                        boolean right = b == B_ZR || b == B_R;
                        // Screen y points down, so −π/4 is up-right and −3π/4 is up-left.
                        shape(c, drop(dropCx(b), dropCy(b), dropR(b), right ? -Math.PI / 4 : -3 * Math.PI / 4), on);
                        label(c, NAMES[b], dropCx(b), dropCy(b), 16 * u, on);
                    } else if (isClick(b)) {
                        shape(c, circle(clickCx(b), clickCy(), K_CLICK_R * u), on);
                        label(c, NAMES[b], clickCx(b), clickCy(), 13 * u, on);
                    } else {
                        RectF r = pill(b);
                        Path p = new Path();
                        p.addRoundRect(r, r.height() / 2, r.height() / 2, Path.Direction.CW);
                        shape(c, p, on);
                        label(c, NAMES[b], r.centerX(), r.centerY(), 18 * u, on);
                    }
                }
                if (full) {
                    int[] bit = {B_UP, B_RIGHT, B_DOWN, B_LEFT};
                    for (int k = 0; k < 4; k++)
                        shape(c, arm(dpadCx(), dpadCy(), dpadR(), K_ARM_W * u, K_ARM_IN * u, k * Math.PI / 2), ((hot >> bit[k]) & 1) != 0);
                }
                drawLeftStick(c, u);
            }
            shape(c, circle(swapCx(), swapCy(), K_SWAP_R * u), swapHeld);
            label(c, layoutName(), swapCx(), swapCy(), 12 * u, swapHeld);
        }
        // The layer fades the button's fill, outline and label together; restoreToCount composites
        // it at that alpha.
        float pa = menuAlpha();
        if (pa > 0) {
            float r = K_SWAP_R * u, out = 1.3f * r;
            int n = c.saveLayerAlpha(menuCx() - out, menuCy() - out,
                    menuCx() + out, menuCy() + out, (int) (pa * 255));
            shape(c, circle(menuCx(), menuCy(), r), menuHeld);
            label(c, "\u2261", menuCx(), menuCy(), 18 * u, menuHeld);
            c.restoreToCount(n);
        }
    }

    /**
     * Draws the ring at home, then the knob moved by the clamped knob offset, with an inner ring
     * at 0.62 of the knob radius.
     */
    private void drawLeftStick(Canvas c, float u) {
        float hx = homeX(), hy = homeY();
        fill.setColor(RING);
        c.drawCircle(hx, hy, stickR(0), fill);
        c.drawCircle(hx, hy, stickR(0), line);
        float[] kb = knob(0);
        float kr = K_KNOB_R * u;
        fill.setColor(stick[0] >= 0 ? ON : IDLE);
        c.drawCircle(hx + kb[0], hy + kb[1], kr, fill);
        c.drawCircle(hx + kb[0], hy + kb[1], kr, line);
        c.drawCircle(hx + kb[0], hy + kb[1], kr * 0.62f, line);
    }

    /**
     * The pause icon is two white bars on the corner square, drawn darker-lit while held.
     */
    private void drawPauseButton(Canvas c) {
        float x = pauseX(), y = pauseY();
        drawCornerButton(c, x, y, gamePauseHeld ? 0xff3a3a42 : 0xd9222228);
        fill.setColor(0xffffffff);
        c.drawRoundRect(x - dp * 7, y - dp * 8, x - dp * 2, y + dp * 8, dp, dp, fill);
        c.drawRoundRect(x + dp * 2, y - dp * 8, x + dp * 7, y + dp * 8, dp, dp, fill);
    }

    /**
     * Each of four 20 dp bars is drawn and the canvas is turned 45°, giving eight spokes.
     * Restoring undoes the rotation before the body and the dark hole are drawn.
     */
    private void drawGearButton(Canvas c) {
        float x = gearX(), y = pauseY();
        drawCornerButton(c, x, y, menuHeld || menuDown == -2 ? 0xff3a3a42 : 0xd9222228);
        fill.setColor(0xffffffff);
        int n = c.save();
        for (int i = 0; i < 4; i++) {
            c.drawRoundRect(x - dp * 2, y - dp * 10, x + dp * 2, y + dp * 10, dp, dp, fill);
            c.rotate(45, x, y);
        }
        c.restoreToCount(n);
        c.drawCircle(x, y, dp * 7.5f, fill);
        fill.setColor(0xff2a2a30);
        c.drawCircle(x, y, dp * 3.5f, fill);
    }

    /**
     * A 42 dp rounded square; the touch area from inCornerButton is a larger 56 dp.
     */
    private void drawCornerButton(Canvas c, float x, float y, int color) {
        float size = dp * 42;
        fill.setColor(color);
        c.drawRoundRect(x - size / 2, y - size / 2, x + size / 2, y + size / 2, dp * 12, dp * 12, fill);
    }

    // --- the pause menu ---

    boolean menuOpen;
    /**
     * Six rows with a launcher, eight for blackFlag, five otherwise; the launcher test comes
     * first.
     */
    int menuN() { return hasLauncher() ? 6 : GameStart.isBlackFlag(getContext()) ? 8 : 5; }

    // a row's action: the rows differ between the launcher, Disco Elysium, Black Flag and other games
    int menuId(int row) {
        // Example of the mappings: with a launcher, rows 0–4 map straight to Resume, Layout, FPS,
        // Save and Leave, and row 5 to Share. In the disco layout, row 1 is Port settings and row
        // 3 Share. Plain games get Resume, Layout, FPS, Leave and Share.
        if (hasLauncher()) return row == 5 ? M_SHARE : row;
        if (disco) {
            if (row == 1) return M_PORT_SETTINGS;
            return row == 3 ? M_SHARE : row;
        }
        if (GameStart.isBlackFlag(getContext())) {
            if (row == 3) return M_LANGUAGE;
            if (row == 4) return M_DRIVER;
            if (row == 5) return M_QUALITY;
            if (row == 6) return M_SCREEN;
            if (row == 7) return M_SHARE;
            return row;
        }
        return row == 4 ? M_SHARE : row == 3 ? M_LEAVE : row;
    }

    void menuSet(boolean on) {
        // Opening first resets the touches, so no held control stays pressed in the game. If the
        // game refuses to pause, the menu stays closed and, outside the disco layout, the player
        // goes to the launcher.
        if (on == menuOpen) return;
        if (on) {
            reset();
            if (!hold(true)) {                       // the game can't pause: leave it instead
                if (!disco) toLauncher();
                return;
            }
            menuSel = 0;
            menuDown = -1;
        } else hold(false);
        menuOpen = on;
        invalidate();
    }

    // pauses or resumes the game; older hosts have no pause
    boolean hold(boolean on) {
        // A host without the native pause method throws UnsatisfiedLinkError, which counts as
        // unable to pause.
        try { return nativePause(on); }
        catch (UnsatisfiedLinkError e) { nativeLog("gamepad: menu: this game's host is older than the pause menu"); return false; }
    }

    boolean hasLauncher() {
        // The package lookup runs once; afterwards the cached answer is used.
        if (launcher < 0) {
            Context cx = getContext();
            try { cx.getPackageManager().getActivityInfo(new ComponentName(cx, Launcher.class), 0);
                launcher = 1; } catch (PackageManager.NameNotFoundException e) { launcher = 0; }
        }
        return launcher == 1;
    }

    String layoutName() {
        // Only the Mobile name is translated.
        return mobile ? tr("Mobile", "Моб.") : tap ? "Tap" : full ? "3D" : "2D";
    }

    String tr(String en, String ru) {
        // The disco layout follows the system language; other games follow blackFlag's
        // text-language setting. Any other case gets English.
        if (disco) return "ru".equals(Locale.getDefault().getLanguage()) ? ru : en;
        return GameStart.isBlackFlag(getContext())
                && "ru".equals(GameStart.blackFlagTextLanguage(getContext())) ? ru : en;
    }

    // two columns on a short, wide screen
    int menuColumns() { return disco && cornerB0() - safeT() < dp * 280 && safeR() - safeL() >= dp * 540 ? 2 : 1; }
    /**
     * A ceiling division: five rows in two columns need three rows per column.
     */
    int menuRows() { return (menuN() + menuColumns() - 1) / menuColumns(); }
    float menuUnit() {
        // The unit shrinks so the header, rows and padding fit the safe height less 20 dp.
        // Otherwise it is 1.18 dp in the disco layout and baseU elsewhere.
        float base = disco ? dp * 1.18f : baseU();
        float avail = Math.max(1, cornerB0() - safeT() - dp * 20);
        return Math.min(base, avail / (menuRows() * K_MENU_ROW + K_MENU_HEAD + K_MENU_PAD));
    }

    RectF menuBox() {
        // Centered between the safe edges, at most 94 % of the safe width, with a height that
        // holds every row.
        float u = menuUnit(), cap = disco ? dp * 420 * menuColumns() : K_MENU_W * baseU();
        float w = Math.min(cap, (safeR() - safeL()) * 0.94f);
        float h = (menuRows() * K_MENU_ROW + K_MENU_HEAD + K_MENU_PAD) * u;
        float cx = (safeL() + safeR()) / 2, cy = (safeT() + cornerB0()) / 2;
        return new RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
    }

    RectF menuRow(int i) {
        RectF box = menuBox();
        // Rows fill columns top to bottom. Example with five rows in two columns: menuRows is 3,
        // so row 3 starts the second column at its top position.
        float u = menuUnit(), gap = K_MENU_PAD * u;
        float columnWidth = (box.width() - gap) / menuColumns();
        float left = box.left + (i / menuRows()) * columnWidth + gap;
        float top = box.top + ((i % menuRows()) * K_MENU_ROW + K_MENU_HEAD) * u;
        return new RectF(left, top, left + columnWidth - gap, top + K_MENU_ROW * u);
    }

    int menuRowAt(float x, float y) {
        // Returns the first row containing the point, or -1.
        for (int i = 0, n = menuN(); i < n; i++)
            if (menuRow(i).contains(x, y)) return i;
        return -1;
    }

    String menuLabel(int row) {
        // An id with no label of its own falls through to the leaving row, whose text depends on
        // whether a launcher exists.
        int id = menuId(row);
        if (id == M_LANGUAGE) return tr("Text language", "Язык текста");
        if (id == M_DRIVER) return tr("Vulkan driver", "Драйвер Vulkan");
        if (id == M_QUALITY) return renderQualityTitle();
        if (id == M_SCREEN) return tr("Screen format", "Формат экрана");
        if (id == M_PORT_SETTINGS) return tr("Port settings", "Настройки порта");
        if (id == M_SHARE) return tr("Share log", "Поделиться логом");
        if (id == M_RESUME) return tr("Resume", "Продолжить");
        if (id == M_LAYOUT) return tr("Touch controls", "Сенсорное управление");
        if (id == M_FPS) return tr("Frame-rate counter", "Счётчик кадров");
        if (id == M_SAVE) return "Export or import the save…";
        return hasLauncher() ? "Back to the launcher" : tr("Home screen", "На главный экран");
    }

    String menuValue(int row) {
        // null means the row shows no value. In that case a controller's left or right does
        // nothing on it.
        int id = menuId(row);
        if (id == M_LANGUAGE) return GameStart.TEXT_LANGUAGES[GameStart.blackFlagLanguageIndex(getContext())].label;
        // Safe mode shows the system driver and the 720 quality, whatever is stored.
        boolean safe = GameStart.isDiscoElysium(getContext()) && GameStart.safeMode(getContext());
        if (id == M_PORT_SETTINGS) return safe ? tr("Safe mode", "Безопасный режим") : null;
        if (id == M_DRIVER) return GameStart.driverLabel(safe ? "system" : GameStart.driverMode(getContext()));
        if (id == M_QUALITY) return renderQualityLabel(safe ? "720" : GameStart.renderQuality(getContext()));
        if (id == M_SCREEN) return tr("16:9 (Original)", "16:9 (Оригинал)");
        if (id == M_LAYOUT) return layoutName();
        if (id == M_FPS) return tr(fpsOn ? "On" : "Off", fpsOn ? "Вкл." : "Выкл.");
        return null;
    }

    void chooseBlackFlagLanguage() {
        // Picking the current language only closes the dialog. Any other pick is stored and takes
        // effect after a restart.
        final Context cx = getContext();
        final int selected = GameStart.blackFlagLanguageIndex(cx);
        new AlertDialog.Builder(cx)
                .setTitle(tr("Text language", "Язык текста"))
                .setSingleChoiceItems(GameStart.blackFlagLanguageNames(), selected,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int i) {
                                d.dismiss();
                                if (i == selected) return;
                                GameStart.setBlackFlagTextLanguage(cx, GameStart.TEXT_LANGUAGES[i].code);
                                Toast.makeText(cx, tr("Restart the game to apply the language.", "Перезапусти игру, чтобы применить язык."), Toast.LENGTH_LONG).show();
                                invalidate();
                            }
                        })
                .setNegativeButton(tr("Cancel", "Отмена"), null).show();
    }

    void chooseDriver() {
        // An unrecognized stored mode checks the third entry. Picking the third mode with no
        // driver file present opens a document picker; its result goes to the activity under
        // PICK_DRIVER.
        final Context c = getContext();
        final String[] modes = {"auto", "system", "turnip"};
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) names[i] = GameStart.driverLabel(modes[i]);
        new AlertDialog.Builder(c).setTitle(tr("Vulkan driver", "Драйвер Vulkan"))
                .setSingleChoiceItems(names, "auto".equals(GameStart.driverMode(c)) ? 0
                        : "system".equals(GameStart.driverMode(c)) ? 1 : 2,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int i) {
                                d.dismiss();
                                GameStart.setDriverMode(c, modes[i]);
                                Toast.makeText(c, tr("Restart the game to apply the driver.", "Драйвер сменится после полного перезапуска игры."),
                                        Toast.LENGTH_LONG).show();
                                // no Turnip driver yet: let the player pick its file
                                if ("turnip".equals(modes[i]) && !GameStart.turnipFile(c).isFile()
                                        && c instanceof Activity) ((Activity) c).startActivityForResult(
                                        new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), GameStart.PICK_DRIVER);
                                invalidate();
                            }
                        })
                .setNegativeButton(tr("Cancel", "Отмена"), null).show();
    }

    private String renderQualityTitle() {
        return GameStart.isDiscoElysium(getContext()) ? tr("Resolution mode", "Режим разрешения")
                : tr("Render quality", "Качество рендера");
    }

    private String renderQualityLabel(String mode) {
        if (GameStart.isDiscoElysium(getContext()))
            return "1080".equals(mode) ? "1080p (Docked)" : tr("720p (Handheld, recommended)", "720p (Handheld, рекомендуется)");
        return "900".equals(mode) ? "900p" : "1080".equals(mode) ? tr("1080p (Sharpness)", "1080p (Чёткость)")
                : tr("720p (Performance)", "720p (Производительность)");
    }

    void chooseRenderQuality() {
        // The disco layout offers two modes, others three. A stored mode not in the list checks
        // the first entry.
        final Context context = getContext();
        final String[] modes = GameStart.isDiscoElysium(context) ? new String[]{"720", "1080"} : new String[]{"720", "900", "1080"};
        String[] labels = new String[modes.length];
        String current = GameStart.renderQuality(context); int checked = 0;
        for (int i = 0; i < modes.length; i++) {
            labels[i] = renderQualityLabel(modes[i]);
            if (modes[i].equals(current)) checked = i;
        }
        new AlertDialog.Builder(context).setTitle(renderQualityTitle())
            .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (modes[which].equals(GameStart.renderQuality(context))) return;
                    GameStart.setRenderQuality(context, modes[which]);
                    Toast.makeText(context, tr("Restart the game to apply render quality.", "Перезапусти игру, чтобы применить качество графики."),
                        Toast.LENGTH_LONG).show();
                    invalidate();
                }
            })
            .setNegativeButton(tr("Cancel", "Отмена"), null).show();
    }

    void chooseScreenFormat() {
        // Informational only; nothing is changed.
        new AlertDialog.Builder(getContext()).setTitle(tr("Screen format", "Формат экрана"))
                .setMessage(tr("16:9 is active. Widescreen is temporarily unavailable due to stretching and texture defects.", "Активен 16:9. Широкий режим временно отключён из-за растяжения и дефектов текстур."))
                .setPositiveButton(android.R.string.ok, null).show();
    }

    void menuAct(int row) {
        // The haptic tap comes first, so every row gives feedback. The save and leave rows close
        // the menu, which resumes the game, before switching to the launcher.
        int id = menuId(row);
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        if (id == M_RESUME) menuSet(false);
        else if (id == M_LAYOUT) nextLayout();
        else if (id == M_FPS) { fpsSet(!fpsOn); if (disco) GameStart.setShowFps(getContext(), fpsOn); }
        else if (id == M_LANGUAGE) chooseBlackFlagLanguage();
        else if (id == M_DRIVER) chooseDriver();
        else if (id == M_QUALITY) chooseRenderQuality();
        else if (id == M_SCREEN) chooseScreenFormat();
        else if (id == M_PORT_SETTINGS) GameStart.discoSettings(getContext());
        else if (id == M_SHARE) Diag.share(getContext());
        else if (id == M_SAVE) { menuSet(false); toLauncher(true); }
        else if (id == M_LEAVE) { menuSet(false); toLauncher(); }
        invalidate();
    }

    boolean menuTouch(MotionEvent ev) {
        // Only the event's action pointer is read. A row acts only if the finger lifts on the same
        // row it pressed. -2 marks the menu button, whose lift closes the menu.
        int a = ev.getActionMasked();
        float x = ev.getX(ev.getActionIndex()), y = ev.getY(ev.getActionIndex());
        if (a == MotionEvent.ACTION_DOWN) {
            menuDown = inMenu(x, y) ? -2 : menuRowAt(x, y);
            if (menuDown >= 0) menuSel = menuDown;
            invalidate();
        } else if (a == MotionEvent.ACTION_UP) {
            int down = menuDown;
            menuDown = -1;
            if (down == -2 && inMenu(x, y)) {
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                menuSet(false);
            } else if (down >= 0 && menuRowAt(x, y) == down) menuAct(down);
            invalidate();
        } else if (a == MotionEvent.ACTION_CANCEL) {
            menuDown = -1;
            invalidate();
        }
        return true;
    }

    // the pause menu from a controller's keys
    void menuKeyUi(int k) {
        // The toggle works whether or not the menu is open; every other key needs it open.
        if (k == MK_TOGGLE) {
            menuSet(!menuOpen);
            return;
        }
        if (!menuOpen) return;
        // Wraps around: from row 0 with five rows, up goes to row 4.
        if (k == MK_UP) menuSel = (menuSel + menuN() - 1) % menuN();
        else if (k == MK_DOWN) menuSel = (menuSel + 1) % menuN();
        else if (k == MK_OK) menuAct(menuSel);
        else if (k == MK_BACK) menuSet(false);
        else if (menuColumns() == 2 && (k == MK_LEFT || k == MK_RIGHT)) {
            // Jumps a whole column. Example: with three rows per column, row 1 goes to row 4 on
            // right. A jump past either end is ignored.
            int next = menuSel + (k == MK_LEFT ? -menuRows() : menuRows());
            if (next >= 0 && next < menuN()) menuSel = next;
        } else if ((k == MK_LEFT || k == MK_RIGHT) && menuValue(menuSel) != null) menuAct(menuSel);
        invalidate();
    }

    public static void menuKey(final int k) {
        // Posted to the main thread. A key arriving before start() has created the view is
        // dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { if (view != null) view.menuKeyUi(k); }
        });
    }

    static boolean openOrClosePortMenu() {
        // Only the disco layout takes this. It toggles directly on the calling thread instead of
        // posting.
        if (view == null || !view.disco) return false;
        view.menuKeyUi(MK_TOGGLE);
        return true;
    }

    void menuDraw(Canvas c) {
        float u = menuUnit();
        RectF box = menuBox();
        if (menuPaint == null) {
            menuPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            menuPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }
        Paint p = menuPaint;
        // Dims the whole screen behind the box.
        c.drawColor(Color.argb(0x8c, 0x00, 0x00, 0x00));
        p.setColor(Color.argb(0xee, 0x1c, 0x1c, 0x20));
        c.drawRoundRect(box, 16 * u, 16 * u, p);
        p.setTextSize(15 * u);
        Paint.FontMetrics fm = p.getFontMetrics();
        p.setColor(Color.argb(0x96, 0xff, 0xff, 0xff));
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText(tr("Paused", "Пауза"), box.centerX(),
                box.top + K_MENU_HEAD * u / 2 - (fm.ascent + fm.descent) / 2, p);
        for (int i = 0, n = menuN(); i < n; i++) {
            p.setTextSize(17 * u);
            fm = p.getFontMetrics();
            RectF r = menuRow(i);
            float y = r.centerY() - (fm.ascent + fm.descent) / 2;
            String value = menuValue(i), label = menuLabel(i);
            if (i == menuSel) {
                p.setColor(0x38ffffff);
                c.drawRoundRect(r, 10 * u, 10 * u, p);
            }
            // a value too long for the row goes below its label
            boolean stack = disco && value != null && p.measureText(label) + p.measureText(value) > r.width() - 38 * u;
            p.setColor(0xebffffff);
            p.setTextAlign(Paint.Align.LEFT);
            c.drawText(label, r.left + 14 * u, stack ? y - 8 * u : y, p);
            if (value == null) continue;
            p.setColor(0x96ffffff);
            if (stack) {
                p.setTextSize(12 * u);
                c.drawText(value, r.left + 14 * u, y + 10 * u, p);
            } else {
                p.setTextAlign(Paint.Align.RIGHT);
                c.drawText(value, r.right - 14 * u, y, p);
            }
        }
        // Draws the button that closes the menu: the gear in the disco layout, the lit ≡ button
        // elsewhere.
        if (disco) drawGearButton(c);
        else {
            shape(c, circle(menuCx(), menuCy(), u() * K_SWAP_R), true);
            label(c, "\u2261", menuCx(), menuCy(), u() * 18, true);
        }
    }

    void toLauncher() { toLauncher(false); }

    void toLauncher(boolean save) {
        // Without a launcher activity this goes to the home screen. With one, REORDER_TO_FRONT
        // brings an existing launcher forward. A save request passes the running game's name from
        // the "app" preferences, if one is stored.
        Context cx = getContext();
        Intent launcher = new Intent(cx, Launcher.class);
        if (!hasLauncher()) {
            cx.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            nativeLog("gamepad: menu: a game app has no launcher; to the home screen");
            return;
        }
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // to the save screen of the running game
        String game = save ? cx.getSharedPreferences("app", Context.MODE_PRIVATE).getString("running", null) : null;
        if (game != null) launcher.putExtra("game", game);
        cx.startActivity(launcher);
        nativeLog("gamepad: menu: " + (game != null ? "to the launcher's screen of " + game : "back to the launcher"));
    }

    /*
     * On-device checks, run by DM_PAD_TEST: synthetic touches go through onTouchEvent
     * and each result is logged.
     */
    int checks, fails;

    MotionEvent ev(int action, int[] ids, float[][] pts) {
        // Builds a finger event holding every listed pointer, using the press time downT as its
        // down time.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids[i];
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pts[i][0]; coords[i].y = pts[i][1];
            coords[i].pressure = 1; coords[i].size = 1;
        }
        return MotionEvent.obtain(downT, SystemClock.uptimeMillis(), action, ids.length, props,
                coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * Goes through the same routing as real touches; the event is recycled afterwards.
     */
    void send(MotionEvent e) { onTouchEvent(e); e.recycle(); }
    long downT;

    void press(float x, float y) {
        // A new press starts a new gesture, so the down time is renewed.
        downT = SystemClock.uptimeMillis();
        send(ev(MotionEvent.ACTION_DOWN, new int[]{0}, new float[][]{{x, y}}));
    }

    void release(float x, float y) {
        send(ev(MotionEvent.ACTION_UP, new int[]{0}, new float[][]{{x, y}}));
    }

    void check(String name, boolean ok) {
        checks++;
        if (!ok) fails++;
        nativeLog("gamepad check: " + name + " " + (ok ? "ok" : "FAILED"));
    }

    void tapCheck(String name, float x, float y, long bit) {
        // Passes only if the sent mask holds exactly that bit while pressed and nothing after the
        // lift.
        press(x, y);
        check(name + " pressed", lastBtn == bit);
        release(x, y);
        check(name + " released", lastBtn == 0);
    }

    void mobileCheck() {
        // Three fingers: the floating stick pulled a full radius right, a swipe on the right, and
        // A. The checks cover the full left axis, a positive right axis, and the A bit alone.
        if (!mobile || padOff) { nativeLog("mobile check: profile inactive"); return; }
        fails = checks = 0;
        reset();
        float sx = getWidth() * 0.27f, sy = getHeight() * 0.78f;
        float ax = getWidth() * 0.58f, ay = getHeight() * 0.51f;
        press(sx, sy);
        check("floating stick begins neutral", stick[0] == 0 && lastAx[0] == 0 && lastAx[1] == 0);
        final float[][] pts = {{sx + stickR(0), sy}, {ax, ay}, {faceX(B_A), faceY(B_A)}};
        final int[] ids = {0, 1, 2};
        // Action index 1 in the shifted bits marks the second pointer as the one going down.
        send(ev(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                new int[] {0, 1}, new float[][] {pts[0], pts[1]}));
        send(ev(MotionEvent.ACTION_POINTER_DOWN | 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, ids, pts));
        // A 24u move on the swipe finger gives it a speed for the right stick.
        pts[1][0] += u() * 24;
        send(ev(MotionEvent.ACTION_MOVE, ids, pts));
        check("move, swipe and A together", lastAx[0] == 32767 && lastAx[2] > 0 && lastBtn == 1);
        // After 90 ms the 45 ms stopSwipe has run, so the right axis is 0 while the stick and A
        // stay held.
        postDelayed(new Runnable() { public void run() {
            check("stationary swipe stops while movement and A stay held", lastAx[2] == 0 && lastAx[0] == 32767 && lastBtn == 1);
            send(ev(MotionEvent.ACTION_CANCEL, ids, pts));
            check("cancel releases all controls", lastBtn == 0 && lastAx[0] == 0 && lastAx[2] == 0
                    && stick[1] < 0 && stick[0] < 0);
            nativeLog("mobile check: " + checks + " checks, " + fails + " failed");
            } }, 90);
    }

    void selfCheck() {
        // Starts from a reset state. Each check is logged, and a summary of counts is logged at
        // the end.
        fails = checks = 0;
        reset();
        if (padOff) { nativeLog("gamepad check: a controller is connected, the touch controls are hidden: not checked"); return; }
        if (disco) {
            updateTouchViewport();
            if (!menuOpen && nativeFrames() > 0) {
                int games = gameTouches;
                // The lift 40 dp left falls outside the gear's 28 dp half-size, so no menu opens;
                // 25 dp to the right is still inside.
                float x = gearX(), y = pauseY();
                press(x, y);
                release(x - dp * 40, y);
                check("leaving the pause hit area cancels the press", !menuOpen && gameTouches == games);
                press(x + dp * 25, y);
                release(x + dp * 25, y);
                check("gear opens the port menu from the extended hit area", menuOpen && gameTouches == games);
                if (menuOpen) { press(x, y); release(x, y); }
                check("gear closes the port menu", !menuOpen);
            }
            float x = touchViewport.left + touchViewport.width() * 0.25f,
                    y = touchViewport.top + touchViewport.height() * 0.72f;
            float[][] pts = {{x + stickR(0), y}, {touchViewport.centerX(), touchViewport.centerY()}};
            int[] ids = {0, 1};
            if (touchOnly) {
                int games = gameTouches;
                press(x, y);
                release(x, y);
                check("touch-only mode routes the movement zone to the game",
                        gameTouches == games + 1 && pendingStick < 0 && stick[0] < 0);
                nativeLog("gamepad check: " + checks + " checks, " + fails + " failed");
                return;
            }
            check("floating stick idle", stick[0] < 0);
            press(x, y);
            check("stationary touch keeps the stick hidden", pendingStick == 0 && stick[0] < 0 && lastAx[0] == 0);
            send(ev(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, ids, pts));
            send(ev(MotionEvent.ACTION_MOVE, ids, pts));
            check("stick starts at the touch origin and moves alongside a second game touch",
                    stick[0] == 0 && homeX() == x && homeY() == y && lastAx[0] == 32767 && game[0] == 1);
            send(ev(MotionEvent.ACTION_CANCEL, ids, pts));
            check("cancel hides the stick and clears axes and touch",
                    stick[0] < 0 && lastAx[0] == 0 && game[0] < 0);
            int games = gameTouches;
            press(x, y);
            release(x, y);
            check("a tap in the movement zone reaches the game",
                    gameTouches == games + 1 && pendingStick < 0 && stick[0] < 0 && lastAx[0] == 0);
            nativeLog("gamepad check: " + checks + " checks, " + fails + " failed");
            return;
        }
        // the layout button until the 3D layout
        while (!full || tap || mobile) {
            // Each pass taps the layout button once, advancing the cycle until 3D is reached.
            press(swapCx(), swapCy());
            release(swapCx(), swapCy());
        }
        check("the layout button gives 3D", full && !tap);
        String[] face = {"A", "B", "X", "Y"};
        for (int f = B_A; f <= B_Y; f++) tapCheck(face[f], faceX(f), faceY(f), 1L << f);
        for (int b : K_BTNS) {
            float cx = isDrop(b) ? dropCx(b) : isClick(b) ? clickCx(b) : pill(b).centerX();
            float cy = isDrop(b) ? dropCy(b) : isClick(b) ? clickCy() : pill(b).centerY();
            tapCheck(NAMES[b], cx, cy, 1L << b);
        }
        float r = dpadR() * 0.7f;
        tapCheck("D-pad up", dpadCx(), dpadCy() - r, 1L << B_UP);
        tapCheck("D-pad right", dpadCx() + r, dpadCy(), 1L << B_RIGHT);
        tapCheck("D-pad down", dpadCx(), dpadCy() + r, 1L << B_DOWN);
        tapCheck("D-pad left", dpadCx() - r, dpadCy(), 1L << B_LEFT);
        tapCheck("D-pad up-right", dpadCx() + r * 0.7f, dpadCy() - r * 0.7f, 1L << B_UP | 1L << B_RIGHT);
        // A finger moved a full radius from home gives ±32767 on one axis and 0 on the other.
        press(homeX(), homeY());
        send(ev(MotionEvent.ACTION_MOVE, new int[]{0}, new float[][]{{homeX() + stickR(0), homeY()}}));
        check("left stick right = +32767", lastAx[0] == 32767 && lastAx[1] == 0);
        send(ev(MotionEvent.ACTION_MOVE, new int[]{0}, new float[][]{{homeX(), homeY() - stickR(0)}}));
        check("left stick up = +32767 (up is positive)", lastAx[0] == 0 && lastAx[1] == 32767);
        release(homeX(), homeY() - stickR(0));
        check("left stick released = 0", lastAx[0] == 0 && lastAx[1] == 0);
        // the right stick starts wherever an empty touch lands on the right
        float cxW = getWidth() - getWidth() * K_RSWIPE / 2, cyW = getHeight() * 0.45f;
        press(cxW, cyW);
        send(ev(MotionEvent.ACTION_MOVE, new int[]{0}, new float[][]{{cxW - stickR(1), cyW}}));
        check("right stick left = -32767", lastAx[2] == -32767 && lastAx[3] == 0);
        release(cxW - stickR(1), cyW);
        check("right stick released = 0", lastAx[2] == 0 && lastAx[3] == 0);
        // This point is faceGap + 1.4 × faceR = 87.8u above the face center, beyond the 3D grab of
        // 81.05u, so it starts the right stick.
        float fx = faceX(B_X), fy = faceY(B_X) - faceR() * 1.4f;
        press(fx, fy);
        send(ev(MotionEvent.ACTION_MOVE, new int[]{0}, new float[][]{{fx + stickR(1), fy}}));
        check("beside the face buttons: right stick right = +32767", lastBtn == 0 && lastAx[2] == 32767 && lastAx[3] == 0);
        release(fx + stickR(1), fy);
        check("and released = 0", lastAx[2] == 0 && lastAx[3] == 0);
        // two fingers: A held with one, the left stick moved with the other
        downT = SystemClock.uptimeMillis();
        // Two fingers: A on one, the left stick on the other, checking that they combine and
        // release independently.
        send(ev(MotionEvent.ACTION_DOWN, new int[]{0}, new float[][]{{faceX(B_A), faceY(B_A)}}));
        send(ev(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                new int[]{0, 1}, new float[][]{{faceX(B_A), faceY(B_A)}, {homeX(), homeY()}}));
        send(ev(MotionEvent.ACTION_MOVE, new int[]{0, 1}, new float[][]{{faceX(B_A), faceY(B_A)}, {homeX() + stickR(0), homeY()}}));
        check("two fingers: A held and the left stick right", lastBtn == 1L << B_A && lastAx[0] == 32767);
        send(ev(MotionEvent.ACTION_POINTER_UP, new int[]{0, 1}, new float[][]{{faceX(B_A), faceY(B_A)}, {homeX() + stickR(0), homeY()}}));
        check("first finger up: the stick stays, A released", lastBtn == 0 && lastAx[0] == 32767);
        send(ev(MotionEvent.ACTION_UP, new int[]{1}, new float[][]{{homeX() + stickR(0), homeY()}}));
        // Checks that the stick, the face buttons and the shoulder drops all lie within the view
        // at the current size, inset and raise.
        check(String.format(Locale.ROOT,
                "size %.2f (set %.2f), inset %.0f px (set %.2f), raise %.0f px (set %.2f): every control inside the screen",
                padScale(), scaleSet, insetPx(), insetSet, raisePx(), raiseSet),
                homeX() - stickR(0) >= 0 && faceX(B_A) + faceR() <= getWidth()
                && homeY() + stickR(0) <= getHeight() && faceY(B_B) + faceR() <= getHeight()
                && dropCy(B_ZL) - dropR(B_ZL) >= 0 && dropCx(B_ZL) - dropR(B_ZL) >= 0
                && dropCx(B_ZR) + dropR(B_ZR) <= getWidth());
        check("the left stick's touch area below the shoulder buttons'",
                homeY() - stickR(0) * K_STICK_GRAB > dropCy(B_L) + dropR(B_L) * 1.35f);
        check("the left group's touch area clear of the face buttons'",
                cornerL() + u() * K_LEFT_REACH < faceX(B_Y) - faceR() * 1.25f);
        int games = gameTouches;
        press(getWidth() / 2f, getHeight() / 2f);
        check("a touch in the middle goes to the game's touch screen", gameTouches > games && game[0] >= 0);
        release(getWidth() / 2f, getHeight() / 2f);
        check("and is lifted", game[0] < 0);
        // the pause menu, if the game can pause
        if (hold(true)) {
            // Pausing and resuming at once only tests whether the game can pause.
            hold(false);
            press(menuCx(), menuCy());
            release(menuCx(), menuCy());
            check("≡ opens the pause menu", menuOpen);
            press(faceX(B_A), faceY(B_A));
            check("no control under the menu reaches the game", lastBtn == 0);
            release(faceX(B_A), faceY(B_A));
            boolean was = fpsOn;
            RectF r2 = menuRow(2);
            press(r2.centerX(), r2.centerY());
            release(r2.centerX(), r2.centerY());
            check("its frame-rate counter row turns the counter " + (was ? "off" : "on"), fpsOn != was && menuOpen);
            press(r2.centerX(), r2.centerY());
            release(r2.centerX(), r2.centerY());
            check("and back", fpsOn == was);
            menuSel = 0;
            menuKeyUi(MK_UP);
            check("a controller's up goes round to the last row", menuId(menuSel) == M_SHARE);
            check("the save row is there with a launcher only",
                    (menuN() == 6) == hasLauncher() && (menuId(3) == M_SAVE) == hasLauncher());
            menuKeyUi(MK_DOWN);
            menuKeyUi(MK_OK);
            check("down and A on Resume close it", !menuOpen);
            menuKeyUi(MK_TOGGLE);
            check("a controller's Mode key opens it", menuOpen);
            menuKeyUi(MK_BACK);
            check("and B closes it", !menuOpen);
        } else nativeLog("gamepad check: no game is running, or its host is older than the pause menu: not checked");
        nativeLog("gamepad check: " + checks + " checks, " + fails + " failed");
        // back to the 2D layout
        while (full || tap) { press(swapCx(), swapCy()); release(swapCx(), swapCy()); }
    }

    // is a physical gamepad or joystick connected?
    static boolean anyPad() {
        // Virtual devices and those without a controller number are skipped. A device counts if
        // its sources include all the gamepad bits or all the joystick bits.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null || d.isVirtual() || d.getControllerNumber() <= 0) continue;
            if ((d.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (d.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) return true;
        }
        return false;
    }

    /**
     * True while a physical controller is connected; it hides the touch controls.
     */
    boolean padOff;

    /**
     * The saved layout defaults to the native default. blackFlag reads its own key, with a default
     * of 3 (mobile). Tap needs op mode 0, and otherwise falls back to 2D.
     */
    Gamepad(Context cx) {
        super(cx);
        dp = cx.getResources().getDisplayMetrics().density;
        prefs = cx.getSharedPreferences("daltavik", Context.MODE_PRIVATE);
        Arrays.fill(game, -1);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(1.5f * dp);
        line.setColor(LINE);
        fill.setStyle(Paint.Style.FILL);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        int saved = prefs.getInt("DmPadLayout", nativeDefaultLayout());
        blackFlag = GameStart.isBlackFlag(cx);
        disco = GameStart.isDiscoElysium(cx);
        touchOnly = disco && GameStart.touchOnly(cx);
        touchSlop = ViewConfiguration.get(cx).getScaledTouchSlop();
        if (blackFlag) saved = prefs.getInt("BlackFlagTouchLayout", 3);
        mobile = blackFlag && saved == 3;
        if (saved == 2 && nativeOpMode() != 0) saved = 0;  // Tap only in op mode 0
        full = saved == 1 || mobile;
        tap = saved == 2;
        if (blackFlag) pirate = new BlackFlagTouch(this);
        setHapticFeedbackEnabled(true);
    }

    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Only the display cutout's insets are used; with no cutout all four are 0.
        DisplayCutout c = insets.getDisplayCutout();
        // fall back to the activity's root insets when these have no cutout
        if (c == null && disco && getContext() instanceof Activity) {
            WindowInsets latest = ((Activity) getContext()).getWindow().getDecorView().getRootWindowInsets();
            if (latest != null) c = latest.getDisplayCutout();
        }
        insL = c == null ? 0 : c.getSafeInsetLeft();
        insR = c == null ? 0 : c.getSafeInsetRight();
        insT = c == null ? 0 : c.getSafeInsetTop();
        insB = c == null ? 0 : c.getSafeInsetBottom();
        invalidate();
        return insets;
    }

    /**
     * The game touches are parallel arrays of slot ids and 0..1 points, n long. nativeTouchPad
     * takes a mask of B_ bits and four axes in ±32767, with y up. nativeTouchViewport packs the
     * picture rectangle as described in updateTouchViewport.
     */
    static native void nativeGameTouch(int[] ids, float[] xs, float[] ys, int n);

    static native void nativeTouchPad(long buttons, int lx, int ly, int rx, int ry);

    static native long nativeTouchViewport();

    static native boolean nativePause(boolean on);

    static native long nativeFrames();

    static native int nativeOpMode();

    static native int nativeDefaultLayout();

    static native String nativeEnv(String name);

    static native void nativeTrimMemory(int level);

    static native void nativeLog(String msg);

    static native void nativeShake(boolean on);

    // a controller connected or disconnected: the touch controls hide or come back
    void padsChanged() {
        // With the mobile pirate overlay active, a disconnect shows it again; connecting leaves it
        // alone here, since physicalInput hides it. Other layouts go through setPadOff.
        boolean now = anyPad();
        if (mobile && pirate != null) {
            if (!now) pirate.show();
            return;
        }
        setPadOff(now);
    }

    void setPadOff(boolean now) {
        // Acts only on a change: it releases everything and shows the menu button briefly.
        if (now != padOff) {
            padOff = now;
            reset();
            menuReveal();
            invalidate();
            nativeLog("gamepad: " + (now ? "a controller is connected: the touch controls hide" : "no controller: touch controls"));
        }
    }

    public static void physicalInput() {
        // Posted to the main thread; only the mobile overlay reacts.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (view != null && view.mobile && view.pirate != null) view.pirate.hide();
            }
        });
    }

    public static void start(final Activity a) {
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            public void run() {
                View decor = a.getWindow().getDecorView();
                // Reposts itself every 100 ms until the window has a token, since the popup needs
                // an attached window to show.
                if (decor.getWindowToken() == null) { h.postDelayed(this, 100); return; }   // until the window is attached
                ctx = a.getApplicationContext();
                view = new Gamepad(a);
                view.setPadSize(nativeEnv("DM_PAD_SCALE"), nativeEnv("DM_PAD_INSET"), nativeEnv("DM_PAD_RAISE"));
                // The popup covers the whole window without taking focus, so key events stay with
                // the activity. Clipping is off so it can draw into cutout margins.
                popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
                popup.setTouchable(true);
                popup.setFocusable(false);
                popup.setClippingEnabled(false);
                popup.setAttachedInDecor(false);
                popup.showAtLocation(decor, Gravity.NO_GRAVITY, 0, 0);
                ((InputManager) a.getSystemService(Context.INPUT_SERVICE))
                        .registerInputDeviceListener(new InputManager.InputDeviceListener() {
                            // Callbacks arrive on the main-thread handler h; any device change
                            // rechecks for controllers.
                            public void onInputDeviceAdded(int id) { view.padsChanged(); }
                            public void onInputDeviceRemoved(int id) { view.padsChanged(); }
                            public void onInputDeviceChanged(int id) { view.padsChanged(); }
                        }, h);
                view.padsChanged();
                shakeStart(ctx);
                nativeLog("gamepad: touch controls shown (" + view.layoutName()
                        + (view.scaleSet == 1 && view.insetSet == 0 && view.raiseSet == 0 ? ""
                        : String.format(Locale.ROOT, ", size %.0f%%, inset %.0f%%, height %.0f%%",
                        view.scaleSet * 100, view.insetSet * 100, view.raiseSet * 100)) + ")");
                if ("1".equals(nativeEnv("DM_SHOW_FPS"))) view.fpsSet(true);
                String test = nativeEnv("DM_PAD_TEST");
                // Tests start 1.5 s after the controls appear. "stage1" runs the pirate overlay
                // check on mobile, "mobile" runs mobileCheck, and any other value except "0" runs
                // selfCheck.
                if ("stage1".equals(test) && view.mobile)
                    h.postDelayed(new Runnable() { public void run() { view.pirate.check(); } }, 1500);
                else if ("mobile".equals(test))
                    h.postDelayed(new Runnable() { public void run() { view.mobileCheck(); } }, 1500);
                else if (test != null && !test.equals("0"))
                    h.postDelayed(new Runnable() { public void run() { view.selfCheck(); } }, 1500);
            }
        });
    }

    public static void reset_() {
        // Posted to the main thread; ignored before start() has run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { if (view != null) view.reset(); }
        });
    }

    // rumble on a controller that can, else on the phone; strength 0 stops it
    public static void rumble(float s) {
        // Uses the first controller that has a vibrator, else the phone's. Each call starts a
        // one-second buzz. With amplitude control, s = 0.5 gives round(127.5) = 128, and any
        // positive s gives at least 1.
        Vibrator v = null;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d != null && d.getControllerNumber() > 0 && d.getVibrator() != null
                    && d.getVibrator().hasVibrator()) {
                v = d.getVibrator();
                break;
            }
        }
        if (v == null && ctx != null) v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) return;
        if (s <= 0) {
            v.cancel();
            return;
        }
        v.vibrate(VibrationEffect.createOneShot(1000, v.hasAmplitudeControl()
                ? Math.max(1, Math.min(255, Math.round(s * 255))) : VibrationEffect.DEFAULT_AMPLITUDE),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME).build());
    }

    static SensorEventListener shake;   // shakeStart's listener, off while the game's activity is paused

    // GameActivity's pause and resume stop and restart the shake listener
    static void shakeOn(boolean on) {
        // Does nothing until shakeStart has created the listener; it relies on ctx, which start()
        // sets.
        if (shake == null) return;
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        if (on) sm.registerListener(shake, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 16667,
                new Handler(Looper.getMainLooper()));
        else sm.unregisterListener(shake);
    }

    // shaking the phone shakes the game's controller
    static void shakeStart(Context cx) {
        // The threshold comes from DM_SHAKE_G when that is a positive number, else 1.5 G.
        SensorManager sm = (SensorManager) cx.getSystemService(Context.SENSOR_SERVICE);
        Sensor s = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (s == null) { nativeLog("gamepad: no accelerometer, shaking the phone does nothing"); return; }
        double thr = 1.5;                                      // G away from the resting gravity
        String g = System.getenv("DM_SHAKE_G");
        if (g != null) try { if (Double.parseDouble(g) > 0) thr = Double.parseDouble(g); } catch (NumberFormatException ignored) {}
        final double thr2 = thr;
        // A new start replaces the last one's listener. The sampling period is given in
        // microseconds: 16667 µs is about 60 Hz.
        if (shake != null) sm.unregisterListener(shake);
        sm.registerListener(shake = new SensorEventListener() {
            double gx, gy, gz; boolean init, on; double peak; long last = -1;
            public void onSensorChanged(SensorEvent e) {
                // Converts m/s² to G.
                double x = e.values[0] / 9.81, y = e.values[1] / 9.81, z = e.values[2] / 9.81;
                if (!init) { gx = x; gy = y; gz = z; init = true; }
                // m is how far the reading is from the tracked gravity. The tracker then moves 2 %
                // of the way toward each reading, so steady tilts are absorbed but sharp jolts
                // stand out.
                double m = Math.sqrt((x - gx) * (x - gx) + (y - gy) * (y - gy) + (z - gz) * (z - gz));
                gx += (x - gx) * 0.02; gy += (y - gy) * 0.02; gz += (z - gz) * 0.02;   // slowly follows gravity
                // The first jolt of a new burst resets the peak.
                if (m > thr2) { if (last < 0) peak = 0; last = e.timestamp; peak = Math.max(peak, m); }
                // Timestamps are in nanoseconds, so the burst lasts until 120 ms pass without a
                // jolt; its peak is logged when it ends.
                boolean shaking = last >= 0 && e.timestamp - last < 120_000_000L;       // 120 ms after the last jolt
                if (!shaking && last >= 0) {
                    nativeLog(String.format("gamepad: phone shaken (peak %.1f G)", peak));
                    last = -1;
                }
                // The native side is told only on a change between shaking and still.
                if (shaking != on) { on = shaking; nativeShake(shaking); }
            }
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        }, s, 16667, new Handler(Looper.getMainLooper()));
        nativeLog(String.format("gamepad: shaking the phone shakes the controller (threshold %.2f G)", thr2));
    }

    /*
     * The game's text box: a dialog on the main thread while the calling thread waits.
     * Returns the text, or null when cancelled.
     */
    public static String ask(Activity a, String title, String subtitle, String hint, String initial,
                             int maxChars) {
        // A cancelled dialog gives null. The minimum length is 0 here, so OK starts enabled.
        byte[] t = ask(a, bytes(title), bytes(subtitle), bytes(hint), bytes(initial), maxChars, 0);
        return t == null ? null : text(t);
    }

    static byte[] bytes(String s) {
        // null maps to null here, but text() maps null back to an empty string, so a null argument
        // reaches the dialog as "".
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    static String text(byte[] bs) {
        return bs == null ? "" : new String(bs, StandardCharsets.UTF_8);
    }

    public static byte[] ask(final Activity a, byte[] titleBytes, byte[] subtitleBytes,
                             byte[] hintBytes, byte[] initialBytes,
                             final int maxChars, int minChars) {
        final String title = text(titleBytes);
        final String subtitle = text(subtitleBytes);
        final String hint = text(hintBytes);
        final String initial = text(initialBytes);
        // With a maximum set, the minimum never exceeds it, so OK can always become enabled.
        final int min = maxChars > 0 ? Math.min(minChars, maxChars) : minChars;
        final String[] out = { null };
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                LinearLayout layout = new LinearLayout(a);
                layout.setOrientation(LinearLayout.VERTICAL);
                int pad = (int) (a.getResources().getDisplayMetrics().density * 20);
                layout.setPadding(pad, pad / 2, pad, 0);
                if (subtitle != null && !subtitle.isEmpty()) {
                    TextView subtitleView = new TextView(a);
                    subtitleView.setText(subtitle);
                    layout.addView(subtitleView);
                }
                final EditText in = new EditText(a);
                in.setSingleLine(true);
                in.setText(initial);
                // The cursor starts at the end of the initial text.
                in.setSelection(in.getText().length());
                if (!hint.isEmpty()) in.setHint(hint);
                if (maxChars > 0) {
                    in.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxChars) });
                }
                layout.addView(in);
                AlertDialog dialog = new AlertDialog.Builder(a,
                        android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle(title != null && !title.isEmpty() ? title : null)
                        .setView(layout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                out[0] = in.getText().toString();
                                done.countDown();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d, int which) { done.countDown(); } })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface d) { done.countDown(); } })
                        .create();
                // Keeps the soft keyboard open with the dialog.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dialog.show();
                in.requestFocus();
                // The positive button exists only after show(). It stays disabled while the text
                // is shorter than the minimum.
                final Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                ok.setEnabled(in.length() >= min);
                in.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int n, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int n) {}
                    public void afterTextChanged(Editable s) { ok.setEnabled(s.length() >= min); }
                });
                // a self-check of the minimum length and of non-BMP text
                if ("2".equals(nativeEnv("DM_TEXT_TEST"))) new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        in.setText("Z");
                        nativeLog("text box check: minimum " + min + ", OK with 1 character " + (ok.isEnabled() ? "enabled" : "disabled"));
                        in.setText("Zelda\uD83D\uDE00");
                        ok.performClick();
                    }
                }, 1000);
            }
        });
        try {
            // An interrupt returns null, as a cancel does.
            done.await();
        } catch (InterruptedException e) {
            return null;
        }
        // The native side gets UTF-8 bytes; characters outside the BMP become four-byte sequences.
        return out[0] == null ? null : out[0].getBytes(StandardCharsets.UTF_8);
    }
}
