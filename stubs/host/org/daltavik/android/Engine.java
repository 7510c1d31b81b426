package org.daltavik.android;

import android.app.Activity;
import android.os.SystemClock;
import android.system.Os;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Stand-in for the game's native engine (lib<name>.so), which this repository doesn't hold. It
 * runs no game: it logs the DM_ settings it was given, checks that DM_ROMFS
 * (fd:<fd>:<offset>:<length>) holds a RomFS image, starts the touch controls as the engine does,
 * and implements Gamepad's native methods, writing what reaches it into the app's log and on
 * standard output.
 */
@Implements(value = Gamepad.class, isInAndroidSdk = false)
public class Engine extends ShadowView {
    static final String LIBRARY = "main";
    static boolean running, paused;
    static long frames, since;
    static String pad, game;                  // the last states reported

    /** What loading lib<library>.so and its start do on a phone. */
    static void load(String library, Activity activity) {
        // Only main loads here; on a phone, any library packed in the apk would.
        if (!LIBRARY.equals(library))
            throw new UnsatisfiedLinkError("dlopen failed: library \"lib" + library + ".so\" not found");
        nativeLog("engine: settings " + new TreeMap<>(HostOs.env).entrySet().stream()
                .filter(e -> e.getKey().startsWith("DM_")).map(Object::toString).collect(Collectors.joining(" ")));
        String romfs = Os.getenv("DM_ROMFS"), problem = romfs(romfs);
        if (problem != null) { nativeLog("engine: no game: " + problem); return; }
        nativeLog("engine: the game runs from " + romfs);
        running = true;
        since = SystemClock.elapsedRealtime();
        Gamepad.start(activity);
    }

    // null when the data starts with DMROMFS1, else why not
    static String romfs(String romfs) {
        String[] part = romfs == null ? new String[0] : romfs.split(":");
        if (part.length != 4 || !part[0].equals("fd")) return "DM_ROMFS isn't fd:<fd>:<offset>:<length>: " + romfs;
        byte[] magic = new byte[8];
        try (RandomAccessFile file = new RandomAccessFile("/proc/self/fd/" + part[1], "r")) {
            long offset = Long.parseLong(part[2]), length = Long.parseLong(part[3]);
            if (length < magic.length || offset + length > file.length())
                return "fd " + part[1] + " holds " + file.length() + " bytes, not " + offset + " + " + length;
            file.seek(offset);
            file.readFully(magic);
        } catch (IOException | NumberFormatException e) { return "can't read " + romfs + ": " + e; }
        return new String(magic, StandardCharsets.US_ASCII).equals("DMROMFS1") ? null
                : "the data at " + romfs + " doesn't start with DMROMFS1";
    }

    @Implementation
    protected static void nativeLog(String msg) {
        System.out.println(msg);
        Diag.log(RuntimeEnvironment.getApplication(), msg + "\n");
    }

    @Implementation
    protected static String nativeEnv(String name) { return Os.getenv(name); }

    @Implementation
    protected static void nativeTouchPad(long buttons, int lx, int ly, int rx, int ry) {
        String now = String.format(Locale.ROOT, "engine: pad buttons 0x%x, sticks %d %d, %d %d",
                buttons, lx, ly, rx, ry);
        if (!now.equals(pad)) nativeLog(now);      // a state unchanged isn't logged again
        pad = now;
    }

    @Implementation
    protected static void nativeGameTouch(int[] ids, float[] xs, float[] ys, int n) {
        StringBuilder touches = new StringBuilder("engine: game touches:");
        for (int i = 0; i < n; i++)
            touches.append(String.format(Locale.ROOT, " %d at %.3f %.3f", ids[i], xs[i], ys[i]));
        if (n == 0) touches.append(" none");
        if (!touches.toString().equals(game)) nativeLog(touches.toString());
        game = touches.toString();
    }

    @Implementation
    protected static void nativeShake(boolean on) { nativeLog("engine: controller shake " + (on ? "on" : "off")); }

    @Implementation
    protected static void nativeTrimMemory(int level) { nativeLog("engine: trim memory, level " + level); }

    /** Pauses or resumes the game; a game that doesn't run can't pause. */
    @Implementation
    protected static boolean nativePause(boolean on) {
        if (!running) return false;
        frames = nativeFrames();
        since = SystemClock.elapsedRealtime();
        paused = on;
        nativeLog("engine: " + (on ? "paused" : "resumed"));
        return true;
    }

    /** 60 frames a second while the game runs. */
    @Implementation
    protected static long nativeFrames() {
        return frames + (running && !paused ? (SystemClock.elapsedRealtime() - since) * 60 / 1000 : 0);
    }

    @Implementation
    protected static int nativeOpMode() {
        try { return Integer.parseInt(Os.getenv("DM_OPMODE")); }
        catch (NumberFormatException e) { return 0; }
    }

    @Implementation
    protected static int nativeDefaultLayout() { return 0; }

    @Implementation
    protected static long nativeTouchViewport() { return 0; }       // no rectangle: Gamepad's 16:9

    /** A new process's engine, for a test. */
    public static void resetEngine() {
        running = paused = false;
        frames = since = 0;
        pad = game = null;
        Gamepad.view = null;
        Gamepad.ctx = null;
        Gamepad.popup = null;
        Gamepad.shake = null;
    }
}
