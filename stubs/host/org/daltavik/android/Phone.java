package org.daltavik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The phone of the start (stubs/phone): Robolectric as a landscape phone whose launcher starts
 * GameStart, with an accelerometer. It reads commands on standard input and, after each, prints
 * what the screen shows and each intent that the app started, following GameStart into
 * GameActivity. "help" lists the commands.
 */
@RunWith(Host.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    static final String HELP = "tap TEXT | select VALUE | type TEXT | pick [FILE] | back | touch X Y | move X Y | lift X Y"
            + " | key menu|up|down|left|right|ok|back | pad on|off | rumble STRENGTH | ask MIN MAX TITLE"
            + " | reset | shake | trim LEVEL | wait MS | shot FILE.png | quit";
    static final int PAD = 77;                       // the controller's device id
    Activity activity;
    Intent picker;                                   // the open file picker
    Activity pickerFrom;
    String toast;
    final List<Intent> started = new ArrayList<>();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        System.out.println("commands: " + HELP);
        start();
        screen();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            try { enter(line.trim()); }
            catch (Exception e) { System.out.println("! " + e); }
            screen();
        }
    }

    /** What the phone's launcher does. */
    void start() throws InterruptedException {
        accelerometer();
        // A launcher's intent also carries FLAG_ACTIVITY_NEW_TASK and brings an existing task
        // forward; here a new GameStart is always built, with no flags.
        activity = Robolectric.buildActivity(GameStart.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        settle();
    }

    void enter(String... lines) throws Exception {
        for (String line : lines) { command(line); settle(); }
    }

    void command(String line) throws Exception {
        String[] word = line.split(" ", 2);
        String rest = word.length > 1 ? word[1] : "";
        String[] n = rest.split(" ");
        switch (word[0]) {
            case "": case "help": System.out.println("commands: " + HELP); break;
            case "tap": tap(rest); break;
            case "select": select(rest); break;
            case "type": ((EditText) find(EditText.class, null)).setText(rest); break;
            case "pick": pick(rest.isEmpty() ? null : new File(rest)); break;
            case "back":
                Dialog dialog = dialog();
                // The system sends back as a key event; this calls onBackPressed directly, so an
                // activity's onKeyDown or onKeyUp never sees it.
                if (dialog != null) dialog.onBackPressed(); else activity.onBackPressed();
                break;
            case "touch": finger(MotionEvent.ACTION_DOWN, n); break;
            case "move": finger(MotionEvent.ACTION_MOVE, n); break;
            case "lift": finger(MotionEvent.ACTION_UP, n); break;
            case "key":
                // A real controller's keys reach the app as KeyEvents through the activity; here
                // Gamepad's methods are called directly, bypassing that dispatch.
                Gamepad.physicalInput();
                Gamepad.menuKey(List.of("menu", "up", "down", "left", "right", "ok", "back").indexOf(rest));
                break;
            case "pad": pad(rest.equals("on")); break;
            case "rumble":
                Gamepad.rumble(Float.parseFloat(rest));
                Vibrator vibrator = activity.getSystemService(Vibrator.class);
                System.out.println("  the phone vibrates " + (shadowOf(vibrator).isVibrating()
                        ? shadowOf(vibrator).getMilliseconds() + " ms" : "not"));
                break;
            case "ask": ask(Integer.parseInt(n[0]), Integer.parseInt(n[1]), rest.split(" ", 3)[2]); break;
            case "reset": Gamepad.reset_(); break;
            case "shake": shake(); break;
            // The system calls onTrimMemory on every registered ComponentCallbacks2, the
            // application included; here only the front activity gets it.
            case "trim": activity.onTrimMemory(Integer.parseInt(rest)); break;
            case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest))); break;
            case "shot": shot(new File(rest)); break;
            default: System.out.println("? " + HELP);
        }
    }

    /** Lets the next three seconds run, and the app's threads end. */
    void settle() throws InterruptedException {
        for (int seconds = 0; seconds <= 2; seconds++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            for (int i = 0; i < 3000 && busy(); i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
            intents();
        }
    }

    static boolean busy() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (List.of("unpack", "dlc", "turnip-copy").contains(thread.getName())) return true;
        return false;
    }

    void intents() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(intent);
            String action = String.valueOf(intent.getAction());
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(GameActivity.class.getName())) {
                System.out.println("-> GameActivity");
                activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
            } else if (action.equals(Intent.ACTION_CHOOSER)) {
                Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                System.out.println("-> share " + send.getType() + ":\n" + send.getStringExtra(Intent.EXTRA_TEXT));
            } else if (action.equals(Intent.ACTION_OPEN_DOCUMENT)) {
                System.out.println("-> file picker (pick FILE)");
                picker = intent;
                pickerFrom = activity;
            } else if (intent.hasCategory(Intent.CATEGORY_HOME)) System.out.println("-> home screen");
            else if (action.equals(Intent.ACTION_VIEW)) System.out.println("-> link " + intent.getData());
            else System.out.println("-> " + intent);
        }
    }

    void screen() {
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        if (Gamepad.view != null && activity instanceof GameActivity) {
            Gamepad pad = Gamepad.view;
            System.out.println("touch controls " + pad.layoutName() + (pad.padOff ? ", hidden" : "")
                    + (pad.fps != null ? ", " + pad.fps : ""));
            if (!pad.menuOpen)
                System.out.printf(Locale.ROOT, "  A (%.0f %.0f), layout button (%.0f %.0f), menu (%.0f %.0f)%n",
                        pad.faceX(Gamepad.B_A), pad.faceY(Gamepad.B_A), pad.swapCx(), pad.swapCy(),
                        pad.disco ? pad.gearX() : pad.menuCx(), pad.disco ? pad.pauseY() : pad.menuCy());
            for (int i = 0; pad.menuOpen && i < pad.menuN(); i++) {
                RectF row = pad.menuRow(i);
                String value = pad.menuValue(i);
                System.out.printf(Locale.ROOT, "  pause menu: %s%s (%.0f %.0f)%n", pad.menuLabel(i),
                        value == null ? "" : ": " + value, row.centerX(), row.centerY());
            }
        } else views(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("  dialog:");
            if (dialog instanceof AlertDialog) {
                CharSequence title = shadowOf((AlertDialog) dialog).getTitle(), message = shadowOf((AlertDialog) dialog).getMessage();
                if (title != null && title.length() > 0) System.out.println("    title: " + title);
                if (message != null && message.length() > 0) System.out.println("    message: " + message);
            }
            views(dialog.getWindow().getDecorView(), "    ");
        }
        String latest = ShadowToast.getTextOfLatestToast();
        if (latest != null && !latest.equals(toast)) System.out.println("  toast: " + latest);
        toast = latest;
    }

    static void views(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            System.out.println(indent + "<" + spinner.getSelectedItem() + (spinner.isEnabled() ? "" : ", greyed") + ">");
        } else if (view instanceof ListView) {
            Adapter items = ((ListView) view).getAdapter();
            for (int i = 0; items != null && i < items.getCount(); i++) {
                boolean checked = ((ListView) view).isItemChecked(i);
                System.out.println(indent + (checked ? "(o) " : "( ) ") + items.getItem(i));
            }
        } else if (view instanceof EditText) System.out.println(indent + "[edit: " + ((EditText) view).getText() + "]");
        else if (view instanceof CompoundButton) {
            CompoundButton box = (CompoundButton) view;
            System.out.println(indent + (box.isChecked() ? "[on] " : "[off] ") + box.getText() + (box.isEnabled() ? "" : " (greyed)"));
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.length() > 0)
                System.out.println(indent + (view instanceof Button || view.hasOnClickListeners()
                        ? "[" + text.getText() + "]" + (view.isEnabled() ? "" : " (greyed)") : text.getText()));
        } else if (view instanceof ImageView) System.out.println(indent + "(image)");
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), indent);
    }

    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** Where a step looks: the open dialog first, then the activity. */
    List<View> roots() {
        Dialog dialog = dialog();
        View screen = activity.getWindow().getDecorView();
        return dialog == null ? List.of(screen) : List.of(dialog.getWindow().getDecorView(), screen);
    }

    /** Every shown view of that kind under the view, in order. */
    static <T> List<T> all(View view, Class<T> kind) {
        List<T> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return found;
        if (kind.isInstance(view)) found.add(kind.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), kind));
        return found;
    }

    /** The open dialog's view, else the activity's, of that kind and, given a text, starting with it. */
    View find(Class<?> kind, String text) {
        for (View root : roots()) {
            View found = find(root, kind, text);
            if (found != null) return found;
        }
        throw new IllegalArgumentException("nothing shows " + (text == null ? kind.getSimpleName() : text));
    }

    static View find(View view, Class<?> kind, String text) {
        for (Object found : all(view, kind))
            if (text == null || ((TextView) found).getText().toString().startsWith(text)) return (View) found;
        return null;
    }

    void tap(String text) {
        Dialog dialog = dialog();
        ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : null;
        for (int i = 0; list != null && i < list.getCount(); i++)
            if (String.valueOf(list.getItemAtPosition(i)).startsWith(text)) { shadowOf(list).performItemClick(i); return; }
        View view = find(TextView.class, text);
        if (view.isEnabled()) view.performClick(); else System.out.println("  " + text + " is greyed: nothing happens");
    }

    void select(String value) {
        for (View root : roots())
            for (Spinner spinner : all(root, Spinner.class))
                for (int i = 0; i < spinner.getCount(); i++)
                    if (String.valueOf(spinner.getItemAtPosition(i)).equals(value)) { spinner.setSelection(i); return; }
        throw new IllegalArgumentException("no choice shows " + value);
    }

    /** Answers the open file picker with the file, or cancels it. */
    void pick(File file) {
        if (picker == null) throw new IllegalStateException("no file picker is open");
        // A real ACTION_OPEN_DOCUMENT picker answers with a content: URI from a documents
        // provider; this one gives a file: URI, so code that opens it goes down a different path.
        shadowOf(pickerFrom).receiveResult(picker, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                file == null ? null : new Intent().setData(Uri.fromFile(file.getAbsoluteFile())));
        picker = null;
    }

    static long down;

    static void finger(int action, String[] at) {
        if (action == MotionEvent.ACTION_DOWN) down = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                Float.parseFloat(at[0]), Float.parseFloat(at[1]), 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        Dialog dialog = dialog();                    // a dialog's window, centred, takes the finger
        if (dialog != null) {
            View screen = Gamepad.view.getRootView(), window = dialog.getWindow().getDecorView();
            event.offsetLocation((window.getWidth() - screen.getWidth()) / 2f, (window.getHeight() - screen.getHeight()) / 2f);
            dialog.dispatchTouchEvent(event);
        } else Gamepad.view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Connects or disconnects a controller, and tells the app's listeners as the system does. */
    static void pad(boolean on) {
        Context app = RuntimeEnvironment.getApplication();
        InputManager input = app.getSystemService(InputManager.class);
        if (on) shadowOf(input).addInputDevice(InputDeviceBuilder.newBuilder().setId(PAD).setControllerNumber(1)
                .setName("Controller").setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        else shadowOf(input).removeInputDevice(PAD);
        Object global = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(app.getClassLoader(), "android.hardware.input.InputManagerGlobal"), "getInstance");
        for (Object delegate : (List<?>) ReflectionHelpers.getField(global, "mInputDeviceListeners")) {
            InputManager.InputDeviceListener listener = ReflectionHelpers.getField(delegate, "mListener");
            // Android delivers these through the Handler each listener was registered with; here
            // they run at once on the calling thread.
            if (on) listener.onInputDeviceAdded(PAD); else listener.onInputDeviceRemoved(PAD);
        }
    }

    /** The engine's text box, asked from the engine's thread; the answer goes to the engine's log. */
    void ask(int min, int max, String title) throws InterruptedException {
        Activity game = activity;
        Thread engine = new Thread(() -> {
            byte[] text = Gamepad.ask(game, Gamepad.bytes(title), null, null, null, max, min);
            Gamepad.nativeLog("engine: the text box gave " + (text == null ? "null" : "\"" + Gamepad.text(text) + "\""));
        }, "engine");
        engine.start();
        while (engine.isAlive() && engine.getState() != Thread.State.WAITING) Thread.sleep(1);   // on the answer
    }

    static void accelerometer() {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** A jolt of 3 G sideways, then the phone at rest again. */
    static void shake() {
        SensorManager manager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        float[][] samples = {{0, 0, 9.81f}, {29.4f, 0, 9.81f}, {0, 0, 9.81f}, {0, 0, 9.81f}};
        // Real sensor timestamps come from the elapsed-realtime clock in nanoseconds; these are
        // fixed at 0 to 200 ms, so only the gaps between them match a real jolt.
        long[] at = {0, 16_000_000L, 100_000_000L, 200_000_000L};
        for (int i = 0; i < samples.length; i++)
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, samples[i])
                    .setTimestamp(at[i]).build());
    }

    void shot(File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (activity instanceof GameActivity && Gamepad.view != null) Gamepad.view.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("  shot: " + file);
    }
}
