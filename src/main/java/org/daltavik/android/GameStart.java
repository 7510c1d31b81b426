/*
 * Launches a packaged game: onCreate reads assets/game/game.json for the title id, name and data
 * sizes, draws the start screen, then shows a welcome or settings dialog before begin(). begin()
 * may first ask for a Vulkan driver file, then runs prepare() on a worker thread, which unpacks
 * the game's asset files only when the app's install stamp changed. It then runs romfs() on the
 * main thread, which tries each data source in turn (RomFS image in the apk, OBB folder, a
 * remembered picked file, a .romfs file on storage) until open() accepts one. Accepted data may
 * first have its DLC images copied out, after which start() exports environment variables for the
 * game and switches to GameActivity. Settings live in the "game" SharedPreferences; say() and ui()
 * move status updates from worker threads onto the main thread.
 */
package org.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.system.Os;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apkvision.disco.Entry;
import org.json.JSONObject;

/**
 * Start screen of the launcher: it shows the game's name and icon, unpacks the game's files on
 * first start, finds the game data (a RomFS image in the apk, the OBB folder, a file picked
 * before or a .romfs cache on shared storage) and starts the game.
 */
public class GameStart extends Activity {
	/**
	 * Name of the game data image inside assets/game; list() leaves it out so unpack() never
	 * copies it, and romfs() opens it in place.
	 */
	static final String ROMFS = "RomFS.img";
	/**
	 * Asset that unpack() unzips into spv/ rather than copying as one file.
	 */
	static final String SPV_ZIP = "spv.zip";
	/**
	 * Preference keys in the "game" preferences; PREF_URI holds the content URI of a file the
	 * picker returned and open() accepted.
	 */
	static final String PREF_CACHE = "cache_uri";
	static final String PREF_URI = "romfs_uri";
	static final String PREF_DRIVER = "vulkan_driver";
	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult.
	 */
	static final int PICK = 1;
	static final int PICK_CACHE = 2;
	static final int PICK_DRIVER = 3;

	/**
	 * id is the upper-cased title_id from game.json; name falls back to id when game.json has no
	 * name.
	 */
	String id, name;
	long romfsBytes;   // the RomFS image's size, -1 when unknown
	/**
	 * Defaults to romfsBytes when game.json gives no data_bytes, so the data is then the image
	 * alone; 0 or less turns off the size checks in sameCache and open().
	 */
	long dataBytes;    // the expected size of the game data file
	/**
	 * When positive, open() sends the data through dlc() before starting, and dataBytes - dlcAt is
	 * the room the pack's images must fit in.
	 */
	long dlcAt;        // offset of the DLC pack inside the data, 0 when the data has none
	/**
	 * Per-game folder for unpacked files, under external app storage or, without it, internal
	 * storage.
	 */
	File dir;
	/**
	 * Created by layout(); say() writes into status, and romfs() or the DLC thread show choose
	 * when no source is accepted.
	 */
	TextView status, choose;

	/**
	 * Keys for the per-game settings that discoSettings() saves and start() turns into environment
	 * variables.
	 */
	private static final String PREF_FRAME_LIMIT = "frame_limit", PREF_SHOW_FPS = "show_fps";
	private static final String PREF_MEMORY = "memory_profile";
	private static final String PREF_SAFE_MODE = "safe_mode";
	private static final String PREF_RENDER_QUALITY = "render_quality";
	private static final String PREF_UI_SCALE = "ui_scale";
	private static final String PREF_SMOOTH_MIPS = "smooth_mips";
	private static final String PREF_MIP_FILTER = "mip_filter";
	private static final String PREF_TOUCH_ONLY = "touch_only";
	/**
	 * Package name that isBlackFlag() compares with to turn on the text-language picker and the
	 * launch-parameter file.
	 */
	private static final String BLACK_FLAG_PACKAGE = "org.daltavik.game.t010044700deb0000";
	private static final String PREF_BLACK_FLAG_TEXT_LANGUAGE = "black_flag_text_language";
	/**
	 * Set once the player confirms the welcome dialog, so later starts skip it.
	 */
	private static final String PREF_WELCOME_DONE = "welcome_done";
	static final String PORT_BY =
			"\u041f\u043e\u0440\u0442 \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u0438\u043b sampleporter \u00b7 Ported by sampleporter";
	static final String PORT_TG = "t.me/sampleporter";
	/**
	 * Stored UI scale values; the stored string must equal one of these, index 1 is the default,
	 * and index 0 is used when the PREF_SAFE_MODE switch is on.
	 */
	private static final String[] UI_SCALES = {"100", "112.5", "125"};

	@Override protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		Diag.install(this);
		JSONObject game;
		// Reads the whole description file; if it is missing or not JSON, layout() must run before
		// fail(), because fail() writes into the status view that layout() creates.
		try { game = new JSONObject(new String(readAsset("game/game.json"), StandardCharsets.UTF_8)); }
		catch (Exception e) { layout(); fail("This app holds no game (assets/game/game.json): " + e); return; }
		id = game.optString("title_id").toUpperCase(Locale.ROOT);
		name = game.optString("name", id);
		romfsBytes = game.optLong("romfs_bytes", -1);
		// Example: a game.json with romfs_bytes 4000000000 and no data_bytes makes dataBytes
		// 4000000000 too.
		dataBytes = game.optLong("data_bytes", romfsBytes);
		dlcAt = game.optLong("dlc_at", 0);
		File files = getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage is unavailable, so the internal
		// files folder is used instead.
		if (files == null) files = getFilesDir();
		dir = new File(files, "games/" + id);
		// layout() comes after dir is set because it looks for an unpacked icon.jpg in dir.
		layout();
		welcome();
	}

	/**
	 * Picks the first screen: the isDiscoElysium package always gets its own dialog; other games
	 * show this dialog once and then go straight to begin().
	 */
	void welcome() {
		if (isDiscoElysium(this)) { discoWelcome(); return; }
		if (prefs().getBoolean(PREF_WELCOME_DONE, false)) { begin(); return; }

		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER);
		box.setPadding(px(28), px(22), px(28), px(16));

		TextView title = text(name, 20, 0xfff4f4f5);
		title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
		box.addView(title);

		TextView credit = text(PORT_BY, 15, 0xffa1a1aa);
		credit.setPadding(0, px(12), 0, px(6));
		box.addView(credit);

		TextView tg = text(PORT_TG, 16, 0xfffdf3dc);
		tg.setPadding(0, px(8), 0, 0);
		tg.setOnClickListener(v -> {
			try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/sampleporter"))); }
			catch (Exception ignored) { }
		});
		box.addView(tg);

		// The language choice appears only for the isBlackFlag package; the spinner lists
		// TEXT_LANGUAGES in array order, which the Play handler relies on.
		Spinner textLanguage = null;
		if (isBlackFlag(this)) {
			TextView textLabel = text("Язык интерфейса и субтитров / Text & subtitles", 14, 0xffa1a1aa);
			textLabel.setPadding(0, px(16), 0, px(4));
			box.addView(textLabel);
			textLanguage = languageSpinner(TEXT_LANGUAGES, blackFlagTextLanguage(this));
			box.addView(textLanguage);
		}

		TextView driver = text("", 14, 0xfffdf3dc);
		driver.setPadding(0, px(14), 0, 0);
		// Redraws the driver line from the stored preference, so it shows the mode after
		// cycleDriver() has saved it.
		Runnable paintDriver = () -> driver.setText("Драйвер Vulkan: "
				+ driverLabel(driverMode(GameStart.this)));
		// Each tap moves to the next driver mode; picking Turnip without a copied driver file also
		// opens the file picker.
		driver.setOnClickListener(v -> { cycleDriver(GameStart.this); paintDriver.run(); });
		paintDriver.run();
		box.addView(driver);

		TextView share = text("Поделиться логом", 14, 0xfffdf3dc);
		share.setPadding(0, px(14), 0, 0);
		share.setOnClickListener(v -> Diag.share(this));
		box.addView(share);

		ScrollView scroll = new ScrollView(this);
		scroll.addView(box);
		// The spinner is copied into a final local so the Play lambda can read it.
		Spinner languageSpinner = textLanguage;
		new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
				.setView(scroll)
				.setPositiveButton("Играть / Play", (d, w) -> {
					// Spinner positions line up with TEXT_LANGUAGES indexes, so the position
					// selects the language code to save.
					if (languageSpinner != null)
						setBlackFlagTextLanguage(GameStart.this,
								TEXT_LANGUAGES[languageSpinner.getSelectedItemPosition()].code);
					// Marks the welcome as done before begin(), so a Turnip file copied later lets
					// copyTurnipPicked() call begin() itself.
					prefs().edit().putBoolean(PREF_WELCOME_DONE, true).apply();
					d.dismiss();
					begin();
				})
				.setOnCancelListener(d -> GameStart.this.finish())
				.show();
	}

	/**
	 * Welcome dialog for the isDiscoElysium package, in Russian when the device language is
	 * Russian, otherwise English; it shows every time and never sets PREF_WELCOME_DONE.
	 */
	void discoWelcome() {
		boolean ru = "ru".equals(Locale.getDefault().getLanguage());
		String version = "";
		// A missing package info leaves the version empty rather than stopping the dialog.
		try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
		catch (PackageManager.NameNotFoundException ignored) { }

		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setPadding(px(24), px(8), px(24), px(8));

		TextView text = new TextView(this);
		text.setTextSize(16);
		text.setText((ru ? "Порт для Android " : "Android port ") + version
				+ (ru ? " от sampleporter\nВерсия игры 1.0.13 · ARM64 · Vulkan"
				: " by sampleporter\nGame version 1.0.13 · ARM64 · Vulkan"));
		text.setLineSpacing(px(4), 1f);
		box.addView(text);

		Button channel = new Button(this);
		channel.setAllCaps(false);
		channel.setText((ru ? "Канал в Telegram · " : "Telegram channel · ") + PORT_TG);
		channel.setMinHeight(px(48));
		channel.setOnClickListener(v -> {
			try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/sampleporter"))); }
			catch (ActivityNotFoundException ignored) { say(PORT_TG); }
		});
		box.addView(channel);

		ScrollView scroll = new ScrollView(this);
		scroll.addView(box);
		// The Settings button gets a null listener here and a real one after show(), because a
		// listener set through the builder would close the dialog on click.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(name)
				.setView(scroll)
				.setNeutralButton(ru ? "Настройки" : "Settings", null)
				.setNegativeButton(ru ? "Выход" : "Exit",
						(dlg, which) -> GameStart.this.finish())
				.setPositiveButton(ru ? "Играть" : "Play",
						(dlg, which) -> begin())
				.setOnCancelListener(dlg -> GameStart.this.finish())
				.create();
		dialog.show();
		// getButton only returns the button once the dialog is shown; this listener opens the
		// settings dialog over the welcome dialog without closing it.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
				.setOnClickListener(v -> {
					discoSettings(GameStart.this);
				});
	}

	/**
	 * Runs after the welcome step; a Turnip mode with no driver file stops to ask for the file,
	 * otherwise preparation starts on a worker thread named "unpack".
	 */
	void begin() {
		// The isDiscoElysium package skips this check, so with no copied file start() falls back
		// to the system driver.
		if (!isDiscoElysium(this) && "turnip".equals(driverMode(this))
				&& !turnipFile(this).isFile()) {
			say("Выберите файл драйвера Turnip (.so).");
			pickTurnip();
		} else
			new Thread(this::prepare, "unpack").start();
	}


	/**
	 * Any stored value other than "system" or "turnip", including a missing one, reads as "auto".
	 */
	static String driverMode(Context context) {
		String value = context.getSharedPreferences("game", MODE_PRIVATE)
				.getString(PREF_DRIVER, "auto");
		return "system".equals(value) || "turnip".equals(value) ? value : "auto";
	}

	/**
	 * Anything not "auto" or "system" is labelled as Turnip, which matches driverMode() since that
	 * returns only these three values.
	 */
	static String driverLabel(String mode) {
		return "auto".equals(mode) ? "Авто" : "system".equals(mode)
				? "Системный (Stock)" : "Turnip (Adreno)";
	}

	static void setDriverMode(Context context, String mode) {
		context.getSharedPreferences("game", MODE_PRIVATE).edit().putString(PREF_DRIVER, mode).apply();
	}

	/**
	 * Cycles auto → system → turnip → auto and stores the result.
	 */
	void cycleDriver(Context context) {
		String mode = driverMode(context);
		mode = "auto".equals(mode) ? "system" : "system".equals(mode) ? "turnip" : "auto";
		setDriverMode(context, mode);
		// Reading the mode back works right away because apply() updates the in-memory preferences
		// before it writes to disk.
		if ("turnip".equals(driverMode(context)) && !turnipFile(context).isFile()) pickTurnip();
	}

	/**
	 * Builds a spinner of the languages' labels, preselecting the entry whose code equals
	 * selected, or the first entry when none does.
	 */
	Spinner languageSpinner(Language[] languages, String selected) {
		String[] labels = new String[languages.length];
		int selectedPosition = 0;
		for (int index = 0; index < languages.length; ++index) {
			labels[index] = languages[index].label;
			if (languages[index].code.equals(selected)) selectedPosition = index;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = new Spinner(this);
		spinner.setAdapter(adapter);
		spinner.setSelection(selectedPosition);
		return spinner;
	}

	/**
	 * Copied driver lives in internal storage; its existence alone decides whether start() passes
	 * its path or "system".
	 */
	static File turnipFile(Context context) { return new File(context.getFilesDir(), "turnip-driver.so"); }

	void pickTurnip() {
		startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_DRIVER);
	}

	void copyTurnip(Uri uri) { copyTurnipPicked(this, uri); }

	/**
	 * Copies the picked driver off the main thread into a .part file and renames it only after the
	 * whole copy, so turnipFile() never names a half-written file.
	 */
	static void copyTurnipPicked(Activity activity, Uri uri) {
		turnipStatus(activity, "Копирование драйвера Turnip…");
		new Thread(() -> {
			File target = turnipFile(activity), temp = new File(target.getPath() + ".part");
			try (InputStream input = activity.getContentResolver().openInputStream(uri);
					OutputStream output = new FileOutputStream(temp)) {
				// openInputStream may return null for some providers; that is turned into an error
				// so the .part file is deleted below.
				if (input == null) throw new IOException("the picker returned no file");
				byte[] buffer = new byte[65536];
				for (int read; (read = input.read(buffer)) > 0; ) output.write(buffer, 0, read);
				if (!temp.renameTo(target)) throw new IOException("can't name " + target);
				// Only a GameStart whose welcome is already done resumes with begin(); other
				// callers, such as the settings dialog in GameActivity, only get a message, since
				// the driver is read at the next start.
				if (activity instanceof GameStart && !isDiscoElysium(activity)
						&& activity.getSharedPreferences("game", MODE_PRIVATE)
							.getBoolean(PREF_WELCOME_DONE, false))
					activity.runOnUiThread(() -> ((GameStart) activity).begin());
				else turnipStatus(activity,
						"Turnip выбран. Изменение применится после полного перезапуска игры.");
			} catch (Exception e) {
				// The partial copy is removed so a later attempt starts clean.
				temp.delete();
				turnipStatus(activity, "Не удалось скопировать Turnip: " + e.getMessage());
			}
		}, "turnip-copy").start();
	}

	/**
	 * Posts to the main thread; a GameStart shows the text in its status line, any other Activity
	 * gets a long toast.
	 */
	static void turnipStatus(Activity activity, String message) {
		activity.runOnUiThread(() -> {
			if (activity instanceof GameStart) ((GameStart)activity).say(message);
			else Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		});
	}

	/** Copies the game out of the apk's assets on first start of a build, and not again. */
	void prepare() {
		try {
			// The app's last-update time serves as the build stamp, so installing or updating the
			// app triggers one fresh unpack.
			String stamp = Long.toString(getPackageManager().getPackageInfo(getPackageName(), 0)
					.lastUpdateTime);
			File marker = new File(dir, ".unpacked");
			// A stamp match is not enough: a missing code/main.fixups.tsv also forces the unpack,
			// as when the files were deleted but the marker kept.
			if (!stamp.equals(readFile(marker))
					|| !new File(dir, "code/main.fixups.tsv").isFile()) unpack(marker, stamp);
			// The source search touches views and may start an Activity, so it goes back to the
			// main thread.
			ui(this::romfs);
		} catch (Exception e) { fail("Couldn't unpack " + name + ": " + e); }
	}

	/** Copies the game's files out of the assets, as listed in assets/game/files.txt or, without
	 * that list, found by walking the assets folder; spv.zip is unzipped into spv/, and the stamp
	 * is written last. */
	void unpack(File marker, String stamp) throws Exception {
		AssetManager assets = getAssets();
		List<String> all = new ArrayList<>();
		try {
			// Each non-empty line is a path relative to assets/game; without files.txt, readAsset
			// throws FileNotFoundException and the assets are walked instead.
			for (String line : new String(readAsset("game/files.txt"), StandardCharsets.UTF_8).split("\n"))
				if (!line.isEmpty()) all.add("game/" + line);
		} catch (FileNotFoundException noList) { list(assets, "game", all); }
		// clear what an earlier unpack left behind
		for (String own: new String[]{"code", "spv", "font", "aoc"})
			rm(new File(dir, own));
		dir.mkdirs();
		byte[] buffer = new byte[65536];
		int done = 0;
		for (String asset : all) {
			// progress every 200 files and at the end
			if (++done % 200 == 1 || done == all.size())
				say(String.format(Locale.ROOT, "Preparing %s for its first start… %d of %d files",
						name, done, all.size()));
			String rel = asset.substring("game/".length());
			// The shader archive is expanded into spv/ with its own progress line instead of being
			// copied.
			if (rel.equals(SPV_ZIP)) {
				try (InputStream in = assets.open(asset, AssetManager.ACCESS_STREAMING)) {
					unzip(in, new File(dir, "spv"), buffer, files -> say(String.format(Locale.ROOT,
							"Preparing %s for its first start… %d shaders", name, files)));
				}
				continue;
			}
			File file = new File(dir, rel);
			// Creates the folders each asset's path needs, since listed paths can be nested.
			file.getParentFile().mkdirs();
			try (InputStream in = assets.open(asset, AssetManager.ACCESS_STREAMING);
					OutputStream out = new FileOutputStream(file)) {
				for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
			}
		}
		// Written last, so an unpack cut short leaves the old or no stamp and runs again on the
		// next start.
		try (OutputStream out = new FileOutputStream(marker)) { out.write(stamp.getBytes(StandardCharsets.UTF_8)); }
	}

	/** Unzips a stream into the folder, refusing anything that climbs out of it; returns the file count. */
	static int unzip(InputStream in, File dir, byte[] buffer, Count copied)
			throws IOException {
		// The trailing separator stops sibling folders passing the prefix test: for dir /x/spv, an
		// entry "../spv2/a" resolves to /x/spv2/a, which doesn't start with "/x/spv/".
		String root = dir.getCanonicalPath() + File.separator;
		int files = 0;
		try (ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				File out = new File(dir, entry.getName());
				if (!out.getCanonicalPath().startsWith(root))
					throw new IOException("a file outside the folder: " + entry.getName());
				if (entry.isDirectory()) { out.mkdirs(); continue; }
				out.getParentFile().mkdirs();
				try (OutputStream writer = new FileOutputStream(out)) {
					for (int read; (read = zip.read(buffer)) > 0; ) writer.write(buffer, 0, read);
				}
				// Reports every 2000 files when a callback is given; directories are not counted.
				if (++files % 2000 == 0 && copied != null) copied.at(files);
			}
		}
		return files;
	}

	/**
	 * Progress callback that unzip() calls with the number of files written so far.
	 */
	interface Count { void at(int files); }

	/** Walks the assets folder, leaving out the RomFS image. */
	static void list(AssetManager assets, String path, List<String> all) throws Exception {
		String[] kids = assets.list(path);
		// AssetManager.list gives an empty array for a file, so an empty or null listing marks a
		// leaf and the path is kept.
		if (kids == null || kids.length == 0) {
			if (!path.endsWith("/" + ROMFS)) all.add(path);
			return;
		}
		for (String kid : kids) list(assets, path + "/" + kid, all);
	}

	/** Opens the game data from the apk, the OBB folder, a file picked before or a cache found on the device. */
	void romfs() {
		try {
			// openFd succeeds only for an asset stored uncompressed, and then yields a range of
			// the apk file; the FileNotFoundException branch below means the apk has no such
			// image.
			AssetFileDescriptor bundled = getAssets().openFd("game/" + ROMFS);
			// The duplicate descriptor stays open after bundled.close(), so the game can use the
			// same offset and length inside the apk.
			ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(bundled.getFileDescriptor());
			int fd = pfd.detachFd(); // the game owns the duplicate from here on
			long offset = bundled.getStartOffset(), length = bundled.getLength();
			bundled.close();
			start(fd, offset, length);
			return;
		} catch (FileNotFoundException ordinary) {
			// the apk carries no image: look for the game data elsewhere
		} catch (Exception e) { fail("Couldn't open " + name + "'s data in the app: " + e); return; }

		// The game data may sit in the app's OBB folder.
		String obbComplaint = null; {
			try {
				// Expected OBB name is main.<version code>.<package>.obb.
				String obbName = "main." + getPackageManager().getPackageInfo(getPackageName(), 0)
						.getLongVersionCode() + "." + getPackageName() + ".obb";
				// Tries every OBB folder the system reports, skipping null entries and absent
				// files; only the last refusal is kept for the message.
				for (File dir : getObbDirs()) {
					File obb = dir == null ? null : new File(dir, obbName);
					if (obb == null || !obb.isFile()) continue;
					obbComplaint = open(
							ParcelFileDescriptor.open(obb, ParcelFileDescriptor.MODE_READ_ONLY),
							obb.getPath());
					if (obbComplaint == null) return; // started
				}
			} catch (Exception e) {
				obbComplaint = "The game data in the app's OBB folder can't be read: " + e.getMessage();
			}
		}

		// A file picked before, if the app may still read it.
		String complaint = null;
		// A URI is saved only after open() accepted that file once; if the app lost read access,
		// the SecurityException keeps the preset complaint.
		String uri = prefs().getString(PREF_URI, null);
		if (uri != null) {
			complaint = "This app may no longer read the game data you picked before.";
			try {
				complaint = open(
						getContentResolver().openFileDescriptor(Uri.parse(uri), "r"),
						"the file you picked");
			} catch (SecurityException stale) {
			} catch (Exception e) {
				complaint = "The game data you picked before can't be opened: " + e.getMessage();
			}
			if (complaint == null) return; // started
		}
		// The storage walk comes first; the media store query runs only when it finds nothing.
		String cache = findCache();
		if (cache == null) cache = findCacheMediaStore();
		if (cache != null) {
			String cacheComplaint;
			try {
				cacheComplaint = open(
						ParcelFileDescriptor.open(new File(cache), ParcelFileDescriptor.MODE_READ_ONLY),
						cache);
			} catch (Exception e) {
				cacheComplaint = "The cache at " + cache + " can't be opened: " + e.getMessage();
			}
			if (cacheComplaint == null) return; // started
			// A cache that fails to open replaces an earlier complaint, so the message names the
			// most recent source tried.
			complaint = cacheComplaint;
		}
		// With no complaint at all nothing was found, so the player is told the expected file name
		// and size; otherwise the latest reason is shown, a picked file's or cache's before the
		// OBB's.
		if (complaint == null && obbComplaint == null)
			say("Put " + name + "'s cache (" + dataName() + ", " + gb(dataBytes)
					+ ") anywhere on the phone or its SD card and start the game again, or pick it below.");
		else {
			String title = complaint != null ? complaint : obbComplaint;
			say(title + "\n\nPick " + dataName() + " again.");
		}
		// The choose button appears only after every source failed; its result goes to
		// onActivityResult with PICK.
		choose.setVisibility(View.VISIBLE);
	}

	/** A file counts as the game data by its name or .romfs extension and, when known, its size. */
	boolean sameCache(File file) {
		if (file == null || !file.isFile()) return false;
		String fileName = file.getName();
		boolean named = fileName.equals(dataName()) || fileName.toLowerCase(Locale.ROOT).endsWith(".romfs");
		// A size of 0 or less in game.json disables the length test; example: with dataBytes
		// 4200000000, a correctly named file of 4100000000 bytes is rejected.
		return named && (dataBytes <= 0 || file.length() == dataBytes);
	}

	/** Looks for the game data in the app's folders and the usual places on shared storage. */
	String findCache() {
		// Checks, in order, the external files folder, its parent, the per-game folder, a
		// game-specific Download folder for the isDiscoElysium package, then Download, Documents
		// and the storage root.
		List<File> places = new ArrayList<>();
		File files = getExternalFilesDir(null);
		if (files != null) {
			places.add(files);
			places.add(files.getParentFile());
			places.add(new File(files, "games/" + id));
		}
		if (isDiscoElysium(this)) places.add(new File("/sdcard/Download/DiscoElysium"));
		places.add(new File("/sdcard/Download"));
		places.add(new File("/sdcard/Documents"));
		places.add(new File("/sdcard"));
		for (File where : places) {
			if (where == null) continue;
			// The exact file name is checked before listing the folder, so an exact match wins
			// over another .romfs file in the same place.
			File named = new File(where, dataName());
			if (sameCache(named)) return named.getAbsolutePath();
			File[] kids = where.listFiles();
			if (kids == null) continue;
			for (File kid : kids) if (sameCache(kid)) return kid.getAbsolutePath();
		}
		return null;
	}

	/** Asks the media store for the newest .romfs file that fits. */
	String findCacheMediaStore() {
		try {
			// The DATA column holds the file path, which sameCache() then checks on disk.
			String[] cols = {MediaStore.Files.FileColumns.DATA};
			Cursor c = getContentResolver().query(
					MediaStore.Files.getContentUri("external"), cols,
					MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ?",
					new String[]{"%.romfs"},
					MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
			if (c == null) return null;
			try {
				while (c.moveToNext()) {
					String path = c.getString(0);
					if (path != null && sameCache(new File(path))) return path;
				}
			} finally { c.close(); }
		} catch (Exception ignored) { }
		return null;
	}

	/** Tries one source; null means the game started, anything else says why it won't. */
	String open(ParcelFileDescriptor pfd, String from) {
		try {
			if (pfd == null) return "The game data (" + from + ") can't be opened.";
			long length = pfd.getStatSize();
			byte[] magic = new byte[8];
			// pread leaves the descriptor's position alone
			if (Os.pread(pfd.getFileDescriptor(), magic, 0, 8, 0) != 8
					|| !new String(magic, StandardCharsets.US_ASCII).equals("DMROMFS1")) {
				pfd.close();
				return "That file (" + from + ") isn't " + name + "'s game data.";
			}
			if (dataBytes > 0 && length != dataBytes) {
				pfd.close();
				return String.format(Locale.ROOT,
						"That file (%s) is %s, but %s's game data is %s: it's another version, "
								+ "or not copied completely.",
						from, gb(length), name, gb(dataBytes));
			}
			// The game sees only the first romfsBytes bytes when that size is known; any DLC pack
			// lies beyond it at dlcAt.
			long romfs = romfsBytes > 0 ? romfsBytes : length;
			// Without a pack the descriptor passes straight to start() with offset 0.
			if (dlcAt <= 0) { start(pfd.detachFd(), 0, romfs); return null; }
			// Copying the DLC can take long, so it runs off the main thread.
			new Thread(() -> {
				String problem;
				try { problem = dlc(pfd.getFileDescriptor()); }
				catch (Exception e) {
					problem = "Couldn't copy " + name + "'s DLC out of its game data: " + e.getMessage();
				}
				if (problem != null) {
					// On failure the descriptor is closed and the choose button shown again, since
					// romfs() already took null as started.
					try { pfd.close(); } catch (IOException ignored) { }
					say(problem);
					ui(() -> choose.setVisibility(View.VISIBLE));
					return;
				}
				// Detached on the worker thread but started on the main thread, because start()
				// launches an Activity.
				int fd = pfd.detachFd();
				ui(() -> {
					try { start(fd, 0, romfs); }
					catch (Exception e) { fail("Couldn't start " + name + ": " + e); }
				});
			}, "dlc").start();
			return null;
		} catch (Exception e) { return "The game data (" + from + ") can't be read: " + e.getMessage(); }
	}

	/** Number of images in a DLC pack header, or -1 if the header isn't one. */
	static int dlcCount(byte[] head) {
		if (head.length < 16 || !new String(head, 0, 8, StandardCharsets.US_ASCII).equals("DMAOCPK1"))
			return -1;
		int count = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
		return count < 0 || count > 2000 ? -1 : count;
	}

	/** The pack's records (number, offset, size), or null if they don't fit in data of this size. */
	static long[][] dlcRecords(byte[] head, long tail) {
		int count = dlcCount(head);
		// Example: count 2 needs a table of 16 + 48 = 64 bytes, so a shorter head is refused.
		if (count < 0 || head.length < 16 + 24 * count) return null;
		ByteBuffer records = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
		long[][] found = new long[count][];
		for (int i = 0; i < count; ++i) {
			int at = i * 24;
			long file = records.getInt(at + 16) & 0xFFFFFFFFL;
			long offset = records.getLong(at + 24), size = records.getLong(at + 32);
			// An image may not start inside the table, must have a number from 1 to 2000 and must
			// end within tail; in the example, offsets below 64 are refused.
			if (file == 0 || file > 2000 || offset < 16 + 24 * count || size < 0
					|| offset + size > tail) return null;
			found[i] = new long[]{file, offset, size};
		}
		return found;
	}

	/** Copies the DLC images out of the game data into aoc/, unless this pack's copy is already
	 * there; null when done, otherwise why not. */
	String dlc(FileDescriptor pack) throws Exception {
		byte[] head = new byte[16];
		int count = Os.pread(pack, head, 0, 16, dlcAt) == 16 ? dlcCount(head) : -1;
		String trouble = "The game data holds no DLC where this app expects it:"
				+ " pick the file that came with this app.";
		if (count < 0) return trouble;
		byte[] table = new byte[16 + 24 * count];
		// pread can return fewer bytes than asked, so the table is read in a loop until full.
		for (int done = 0; done < table.length; ) {
			int read = Os.pread(pack, table, done, table.length - done, dlcAt + done);
			if (read <= 0) return "The DLC in the game data can't be read: it ends early.";
			done += read;
		}
		// The images must fit between the pack start and the end of the data, dataBytes - dlcAt
		// bytes.
		long[][] images = dlcRecords(table, dataBytes - dlcAt);
		if (images == null)
			return "The DLC in the game data can't be read: an image lies outside it.";
		int[] numbers = new int[count];
		long[] from = new long[count], size = new long[count];
		long needed = 0;
		for (int i = 0; i < count; ++i) {
			numbers[i] = (int)images[i][0];
			from[i] = images[i][1];
			size[i] = images[i][2];
			needed += size[i];
		}
		// The stamp ties the copied images to this game data and its pack table.
		CRC32 sum = new CRC32();
		sum.update(table);
		// Example stamp: 5000000000:1a2b3c4d, the data size and the table's CRC32 in hex.
		String stamp = dataBytes + ":" + Long.toHexString(sum.getValue());

		File aoc = new File(dir, "aoc"), mark = new File(aoc, ".pack");
		// Sizes catch a torn file; the stamp catches a file of the right size from another pack.
		boolean ready = stamp.equals(readFile(mark));
		for (int i = 0; ready && i < count; ++i)
			ready = new File(aoc, numbers[i] + ".img").length() == size[i];
		if (ready) return null;

		// Any mismatch clears the whole folder before copying again.
		rm(aoc); aoc.mkdirs();
		long free = aoc.getUsableSpace();
		// Asks for the images' total plus 64 MiB (1 << 26 bytes) spare.
		if (free < needed + (1L << 26))
			return String.format(Locale.ROOT,
					"There isn't room on this device to copy %s's DLC out of its game data (%s).",
					name, gb(needed));
		// 4 MiB read buffer; each pread asks for at most what is left of the image.
		byte[] buffer = new byte[1 << 22];
		long copied = 0, reported = -1;
		for (int i = 0; i < count; ++i) {
			File out = new File(aoc, numbers[i] + ".img.part");
			try (OutputStream write = new FileOutputStream(out)) {
				for (long at = dlcAt + from[i], left = size[i]; left > 0; ) {
					int read = Os.pread(pack, buffer, 0, (int)Math.min(buffer.length, left), at);
					if (read <= 0) throw new IOException("the game data ends early");
					write.write(buffer, 0, read);
					at += read; left -= read; copied += read;
					// Reports each time the running total crosses another 64 MiB boundary, for
					// example at the first read that passes 67108864 bytes.
					if (copied / (1L << 26) != reported) {
						reported = copied / (1L << 26);
						say(String.format(Locale.ROOT,
								"Copying %s's DLC for its first start… %s of %s",
								name, gb(copied), gb(needed)));
					}
				}
			}
			// Each image is written as .part and renamed only when complete, so the size check
			// never sees a torn copy under the final name.
			if (!out.renameTo(new File(aoc, numbers[i] + ".img")))
				throw new IOException("can't name " + out);
		}
		// The stamp is written after every image, so an interrupted copy is redone on the next
		// start.
		try (OutputStream out = new FileOutputStream(mark)) {
			out.write(stamp.getBytes(StandardCharsets.UTF_8));
		}
		return null;
	}

	@Override protected void onActivityResult(int request, int result, Intent data) {
		if (request == PICK_DRIVER) {
			// A picked driver file is copied on a worker thread; a cancelled pick changes nothing.
			if (result == Activity.RESULT_OK && data != null && data.getData() != null)
				copyTurnip(data.getData());
			return;
		}
		if (request != PICK || result != Activity.RESULT_OK || data == null || data.getData() == null) return;
		Uri uri = data.getData();
		// Without a persistable grant the file still works in this session, but romfs() may fail
		// to open the saved URI after a restart.
		try { // keep access to the file across restarts, if the picker allows it
			getContentResolver().takePersistableUriPermission(uri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} catch (SecurityException ignored) { }
		String complaint;
		try { complaint = open(getContentResolver().openFileDescriptor(uri, "r"), "the file you picked"); }
		catch (Exception e) { complaint = "The file you picked can't be opened: " + e.getMessage(); }
		// Only an accepted file is remembered; by then open() has already started the game or the
		// DLC copy.
		if (complaint == null) prefs().edit().putString(PREF_URI, uri.toString()).apply();
		else say(complaint + "\n\nPick " + dataName() + " again.");
	}

	static boolean isBlackFlag(Context context) {
		return BLACK_FLAG_PACKAGE.equals(context.getPackageName());
	}

	static boolean isDiscoElysium(Context context) {
		return "org.daltavik.game.t01006c5015e84000".equals(context.getPackageName());
	}

	/**
	 * Settings getters read the same "game" preferences file that prefs() uses, with false as the
	 * default.
	 */
	static boolean safeMode(Context context) {
		return context.getSharedPreferences("game", MODE_PRIVATE)
				.getBoolean(PREF_SAFE_MODE, false);
	}

	static boolean touchOnly(Context context) {
		return context.getSharedPreferences("game", MODE_PRIVATE)
				.getBoolean(PREF_TOUCH_ONLY, false);
	}

	static void setShowFps(Context context, boolean enabled) {
		context.getSharedPreferences("game", MODE_PRIVATE).edit()
				.putBoolean(PREF_SHOW_FPS, enabled).apply();
	}

	private static String mipFilter(SharedPreferences preferences) {
		// The older boolean setting maps to "2" when true or absent and "0" when false; it is used
		// only when no mip_filter value is stored.
		String legacy = preferences.getBoolean(PREF_SMOOTH_MIPS, true) ? "2" : "0";
		String mode = preferences.getString(PREF_MIP_FILTER, legacy);
		// Stored values other than "0" and "1" read as "2".
		return "0".equals(mode) || "1".equals(mode) ? mode : "2";
	}

	/**
	 * Returns the index into UI_SCALES of the stored value, or 1 when nothing valid is stored.
	 */
	static int uiScaleChoice(Context context) {
		String stored = context.getSharedPreferences("game", MODE_PRIVATE)
				.getString(PREF_UI_SCALE, UI_SCALES[1]);
		for (int i=0; i < UI_SCALES.length; ++i)
			if (UI_SCALES[i].equals(stored)) return i;
		return 1;
	}

	/** Inside the game, tells the player that the settings apply after a restart. */
	static void displayRestartToast(Context context, boolean russian) {
		// Only shows inside GameActivity; from the launcher the settings are read when start()
		// runs, so no notice is needed.
		if (context instanceof GameActivity)
			Toast.makeText(context, russian ? "Применится после перезапуска игры"
					: "Applies after restarting the game", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds the settings dialog from the current preferences and writes every choice back only
	 * when Save is pressed; the context must be an Activity for the import button's cast.
	 */
	static void discoSettings(Context context) {
		boolean ru = "ru".equals(Locale.getDefault().getLanguage());
		SharedPreferences settings = context.getSharedPreferences("game", MODE_PRIVATE);
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		int pad = Math.round(context.getResources().getDisplayMetrics().density * 24f);
		box.setPadding(pad, pad / 2, pad, pad);

		settingsHeader(box, ru ? "Графика и интерфейс" : "Graphics and interface");
		// renderQuality() may return "900" for other packages, which is not among these values, so
		// profileChoice then leaves the first entry selected.
		String current = renderQuality(context);
		String[] qualities = {"720", "1080"};
		Spinner resolutionSpinner = profileChoice(box, ru ? "Разрешение" : "Resolution",
				ru ? "720p меньше нагружает GPU. 1080p даёт более чёткую картинку."
						: "720p reduces GPU load. 1080p gives a sharper image.",
				new String[]{"720p · Handheld", "1080p · Docked"}, qualities, current);
		Spinner scaleSpinner = profileChoice(box,
				ru ? "Масштаб интерфейса игры" : "Game UI scale",
				ru ? "Увеличивает текст и элементы интерфейса Unity."
						: "Enlarges text and screen-space Unity UI.",
				new String[]{"100%", ru ? "112,5%" : "112.5%", "125%"},
				UI_SCALES, UI_SCALES[uiScaleChoice(context)]);
		String currentLimit = settings.getString(PREF_FRAME_LIMIT, "auto");
		String[] limits = {"auto", "30", "60"};
		Spinner fpsSpinner = profileChoice(box, ru ? "Лимит кадров" : "Frame limit",
				ru ? "30 FPS снижает нагрузку и нагрев. Авто выбирает лимит по GPU."
						: "30 FPS reduces load and heat. Auto chooses a cap for the GPU.",
				new String[]{ru ? "Авто" : "Auto", "30 FPS", "60 FPS"}, limits, currentLimit);
		Switch showFps = settingsSwitch(box, ru ? "Счётчик FPS" : "FPS counter",
				settings.getBoolean(PREF_SHOW_FPS, false));

		String[] mipModes = {"0", "1", "2"};
		Spinner mipSpinner = profileChoice(box,
				ru ? "Сглаживание текстур" : "Texture smoothing",
				ru ? "Усиленное сглаживание уменьшает рябь на мелких деталях и включает "
						+ "анизотропную фильтрацию при поддержке GPU."
						: "Enhanced smoothing reduces shimmer in fine detail and enables " +
								"anisotropic filtering when supported.",
				ru
						? new String[]{"Выключено", "Плавное", "Усиленное"}
						: new String[]{"Off", "Smooth", "Enhanced"},
				mipModes, mipFilter(settings));

		settingsHeader(box, ru ? "Сенсорное управление" : "Touch controls");
		Switch touchOnly = settingsSwitch(box, ru ? "Только касания" : "Touch only", touchOnly(context));
		settingsHint(box, ru ? "Отключает скрытый стик. Справа вверху расположены пауза игры и шестерёнка меню порта."
				: "Disables the hidden stick. Game pause and the port menu gear are in the upper-right corner.");

		settingsHeader(box, ru ? "Совместимость" : "Compatibility");
		Switch safeMode = settingsSwitch(box, ru ? "Безопасный режим" : "Safe mode",
				safeMode(context));
		settingsHint(box, ru ? "Системный Vulkan, 720p, 30 FPS, 100% интерфейса и консервативная синхронизация."
				: "System Vulkan, 720p, 30 FPS, 100% UI scale and conservative synchronization.");
		String currentMemory = settings.getString(PREF_MEMORY, "auto");
		String[] memoryModes = {"auto", "normal", "saver"};
		Spinner memorySpinner = profileChoice(box, ru ? "Память текстур" : "Texture memory",
				ru ? "Режим экономии ОЗУ ограничивает кэш текстур." : "Memory saver limits the texture cache.",
				ru ? new String[]{"Авто", "Обычный режим", "Экономия ОЗУ"}
						: new String[]{"Auto", "Normal", "Memory saver"}, memoryModes, currentMemory);
		String[] drivers = {"auto", "system", "turnip"};
		Spinner driverSpinner = profileChoice(box, ru ? "Драйвер Vulkan" : "Vulkan driver",
				ru ? "Turnip требует импортированного файла и совместимого Adreno."
						: "Turnip requires an imported file and a supported Adreno GPU.",
				ru ? new String[]{"Авто", "Системный", "Turnip (Adreno)"}
						: new String[]{"Auto", "System", "Turnip (Adreno)"},
				drivers, driverMode(context));
		Button importDriver = new Button(context);
		importDriver.setAllCaps(false);
		importDriver.setText(ru ? "Импортировать Turnip (.so)" : "Import Turnip (.so)");
		// The result goes to the given Activity's onActivityResult with PICK_DRIVER; in GameStart
		// that copies the file through copyTurnip().
		importDriver.setOnClickListener(v -> ((Activity)context).startActivityForResult(
				new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
						.setType("*/*"), PICK_DRIVER));
		box.addView(importDriver);

		View[] manualControls = {resolutionSpinner, scaleSpinner, fpsSpinner, mipSpinner,
				memorySpinner, driverSpinner, importDriver};
		// While the PREF_SAFE_MODE switch is on these controls are disabled, but Save still writes
		// their current selections.
		for (View control : manualControls) control.setEnabled(!safeMode.isChecked());
		safeMode.setOnCheckedChangeListener((v, checked) -> {
			for (View control : manualControls) control.setEnabled(!checked);
		});

		ScrollView scroll = new ScrollView(context);
		scroll.addView(box);
		new AlertDialog.Builder(context)
				.setTitle(ru ? "Настройки порта" : "Port settings")
				.setView(scroll)
				.setPositiveButton(ru ? "Сохранить" : "Save", (dialog, which) -> {
					// Each spinner position indexes its matching value array, so names and values
					// arrays must keep the same order.
					settings.edit()
						.putString(PREF_RENDER_QUALITY, qualities[resolutionSpinner.getSelectedItemPosition()])
						.putString(PREF_UI_SCALE, UI_SCALES[scaleSpinner.getSelectedItemPosition()])
						.putString(PREF_FRAME_LIMIT, limits[fpsSpinner.getSelectedItemPosition()])
						.putString(PREF_MEMORY, memoryModes[memorySpinner.getSelectedItemPosition()])
						.putString(PREF_DRIVER, drivers[driverSpinner.getSelectedItemPosition()])
						.putBoolean(PREF_SAFE_MODE, safeMode.isChecked())
						.putBoolean(PREF_SHOW_FPS, showFps.isChecked())
						.putString(PREF_MIP_FILTER, mipModes[mipSpinner.getSelectedItemPosition()])
						.putBoolean(PREF_TOUCH_ONLY, touchOnly.isChecked())
						.apply();
					displayRestartToast(context, ru);
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Adds a switch with a 48 dp minimum height to the box and returns it for reading on Save.
	 */
	private static Switch settingsSwitch(LinearLayout box, String label, boolean checked) {
		Switch result = new Switch(box.getContext());
		result.setText(label);
		result.setMinHeight(Math.round(box.getResources().getDisplayMetrics().density * 48f));
		result.setChecked(checked);
		box.addView(result);
		return result;
	}

	private static void settingsHeader(LinearLayout box, String label) {
		TextView result = new TextView(box.getContext());
		result.setText(label);
		result.setTextSize(18);
		result.setTypeface(Typeface.DEFAULT_BOLD);
		int top = Math.round(box.getResources().getDisplayMetrics().density * 16f);
		result.setPadding(0, top, 0, top / 2);
		box.addView(result);
	}

	private static void settingsHint(LinearLayout box, String text) {
		TextView hint = new TextView(box.getContext());
		hint.setText(text);
		hint.setTextSize(13);
		box.addView(hint);
	}

	/**
	 * Adds a label, a hint and a spinner of names; the entry whose value equals current is
	 * selected, else the first.
	 */
	private static Spinner profileChoice(LinearLayout box, String label, String hint,
	                                     String[] names, String[] values, String current) {
		Context context = box.getContext();
		TextView result = new TextView(context);
		result.setText(label);
		result.setTextSize(16);
		int topPadding = Math.round(box.getResources().getDisplayMetrics().density * 10f);
		result.setPadding(0, topPadding, 0, 0);
		box.addView(result);
		settingsHint(box, hint);
		Spinner spinner = new Spinner(context);
		spinner.setContentDescription(label);
		spinner.setMinimumHeight(Math.round(
				box.getResources().getDisplayMetrics().density * 48f));
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
				android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// The loop checks every value, so with duplicate values the last match wins.
		for (int i = 0; i < values.length; ++i) if (values[i].equals(current)) spinner.setSelection(i);
		box.addView(spinner, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return spinner;
	}

	static final class Language {
		/**
		 * code is the game's language code, label the text shown in the spinner, system the locale
		 * that applyBlackFlagLanguages() exports.
		 */
		final String code, label, system;

		Language(String code, String label, String system) {
			this.code = code;
			this.label = label;
			this.system = system;
		}
	}

	/** Text languages offered for Black Flag: the game's code, the shown label and the system locale. */
	static final Language[] TEXT_LANGUAGES = {
			new Language("en", "English", "en-US"),
			new Language("fr", "Français", "fr"),
			new Language("sp", "Español", "es"),
			new Language("pl", "Polski", "en-US"),
			new Language("de", "Deutsch", "de"),
			new Language("hu", "Magyar", "en-US"),
			new Language("it", "Italiano", "it"),
			new Language("ja", "日本語", "ja"),
			new Language("cz", "Čeština", "en-US"),
			new Language("ko", "한국어", "ko"),
			new Language("ru", "Русский", "ru"),
			new Language("du", "Nederlands", "nl"),
			new Language("da", "Dansk", "en-US"),
			new Language("no", "Norsk", "en-US"),
			new Language("sv", "Svenska", "en-US"),
			new Language("pt", "Português", "pt"),
			new Language("br", "Português (Brasil)", "pt-BR"),
			new Language("fi", "Suomi", "en-US"),
			new Language("ar", "العربية", "en-US"),
			new Language("ch", "简体中文", "zh-CN"),
			new Language("tw", "繁體中文", "zh-TW")
	};

	static String blackFlagTextLanguage(Context context) {
		// Russian devices default to "ru", all others to "en"; a stored code that TEXT_LANGUAGES
		// lacks also falls back.
		String fallback = "ru".equals(Locale.getDefault().getLanguage()) ? "ru" : "en";
		String stored = context.getSharedPreferences("game", MODE_PRIVATE)
				.getString(PREF_BLACK_FLAG_TEXT_LANGUAGE, fallback);
		for (Language language: TEXT_LANGUAGES) if (language.code.equals(stored)) return stored;
		return fallback;
	}

	static String[] blackFlagLanguageNames() {
		String[] result = new String[TEXT_LANGUAGES.length];
		for (int i = 0; i < result.length; ++i) result[i] = TEXT_LANGUAGES[i].label;
		return result;
	}

	/**
	 * Index of the current text language in TEXT_LANGUAGES, or 0 if not found.
	 */
	static int blackFlagLanguageIndex(Context context) {
		String current = blackFlagTextLanguage(context);
		for (int i=0; i<TEXT_LANGUAGES.length; ++i)
			if (TEXT_LANGUAGES[i].code.equals(current)) return i;
		return 0;
	}

	static void setBlackFlagTextLanguage(Context context, String code) {
		context.getSharedPreferences("game", MODE_PRIVATE).edit()
				.putString(PREF_BLACK_FLAG_TEXT_LANGUAGE, code).apply();
	}

	static String renderQuality(Context context) {
		String stored = context.getSharedPreferences("game", MODE_PRIVATE)
				.getString(PREF_RENDER_QUALITY, "720");
		// && binds tighter than ||, so "1080" is always kept and "900" only outside the
		// isDiscoElysium package; anything else becomes "720".
		return "1080".equals(stored) || "900".equals(stored) && !isDiscoElysium(context)
				? stored : "720";
	}

	static void setRenderQuality(Context context, String qualityMode) {
		context.getSharedPreferences("game", MODE_PRIVATE).edit()
				.putString(PREF_RENDER_QUALITY, qualityMode).apply();
	}

	/** Passes the chosen display settings to the game. */
	private void applyGameDisplay() throws Exception {
		String quality = renderQuality(this);
		// "720" selects mode 0 and every other quality mode 1; "900" also sets a render scale of
		// 900/1080, about 0.8333333.
		Os.setenv("DM_OPMODE", "720".equals(quality) ? "0" : "1", true);
		Os.setenv("DM_RENDER_SCALE",
				"900".equals(quality) ? "0.8333333" : "1.0", true);
		Os.setenv("DM_SCREEN_ASPECT", "0", true);
		if (isDiscoElysium(this))
			Os.setenv("DM_DE_UI_SCALE",
					safeMode(this) ? UI_SCALES[0] : UI_SCALES[uiScaleChoice(this)], true);
		Diag.log(this, "[Display] quality=" + quality + "p aspect=16:9\n");
	}

	private void applyBlackFlagLanguages() throws Exception {
		String text = blackFlagTextLanguage(this);
		// The entry for the chosen text language supplies the system locale, so for "sp" the game
		// gets DM_LANG "es" while the menu language is sp.
		Language voice = TEXT_LANGUAGES[blackFlagLanguageIndex(this)];
		// One parameter file per text language, holding the ASCII parameters followed by a zero
		// byte.
		File launch = new File(getFilesDir(), "black-flag-launch-" + text + "-en.bin");
		String parameters = "/launcher:off /gamesoundlanguage:en /gamemenulanguage:" + text
				+ " /gamerewardsPurchased:0";
		try (FileOutputStream output = new FileOutputStream(launch)) {
			output.write(parameters.getBytes(StandardCharsets.US_ASCII));
			output.write(0);
		}
		// Voice stays English; the system language follows the chosen text language.
		Os.setenv("DM_LANG", voice.system, true);
		Os.setenv("DM_LAUNCH_PARAM", launch.getAbsolutePath(), true);
		Diag.log(this, "[Language] text=" + text
				+ " voice=en LanguageCode=" + voice.system + "\n");
	}

	/**
	 * Hands the data to the game through environment variables and switches to GameActivity; it
	 * runs on the main thread because it starts an Activity.
	 */
	void start(int fd, long offset, long length) throws Exception {
		// Example: descriptor 57 covering a whole 4 GB file gives "fd:57:0:4000000000".
		Os.setenv("DM_ROMFS", "fd:" + fd + ":" + offset + ":" + length, true);
		String mode = driverMode(this);
		File turnip = turnipFile(this);
		// "auto" and "turnip" both pass the copied driver's path when the file exists; otherwise
		// the system driver is used.
		Os.setenv("DM_VK_DRIVER",
				"system".equals(mode) || !turnip.isFile() ? "system" : turnip.getAbsolutePath(),
				true);
		// Display variables are set before defaults.txt, with overwrite on, so defaults.txt can't
		// replace them.
		if (isBlackFlag(this) || isDiscoElysium(this)) applyGameDisplay();
		// defaults.txt fills in only the variables that aren't set already
		String defaults = readFile(new File(dir, "defaults.txt"));
		if (defaults != null) for (String line : defaults.split("\n")) {
			int cut = line.indexOf('=');
			// Comment lines and lines whose '=' is missing or first are skipped; names and values
			// are trimmed.
			if (line.startsWith("#") || cut <= 0) continue;
			Os.setenv(line.substring(0, cut).trim(), line.substring(cut + 1).trim(), false);
		}
		// These game-specific variables come after defaults.txt with overwrite on, so they replace
		// any value it set.
		if (isBlackFlag(this)) applyBlackFlagLanguages();
		if (isBlackFlag(this)) Os.setenv("DM_BRAND", "AC4 by sampleporter", true);
		if (isDiscoElysium(this)) {
			Os.setenv("DM_BRAND", "Disco Elysium: The Final Cut", true);
			Os.setenv("DM_DE_SAFE_MODE", safeMode(this) ? "1" : "0", true);
			Os.setenv("DM_DE_MEMORY", prefs().getString(PREF_MEMORY, "auto"), true);
			Os.setenv("DM_DE_FPS", prefs().getString(PREF_FRAME_LIMIT, "auto"), true);
			Os.setenv("DM_SHOW_FPS", prefs().getBoolean(PREF_SHOW_FPS, false) ? "1" : "0", true);
			Os.setenv("DM_DE_SMOOTH_MIPS", mipFilter(prefs()), true);
		}
		startActivity(new Intent(this, GameActivity.class));
		// no transition animation into the game
		overridePendingTransition(0, 0);
		// Finishing removes the launcher so Back from the game doesn't return to it.
		finish();
	}

	void layout() {
		getWindow().getDecorView().setBackgroundColor(0xff0b0b0c);
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER);
		box.setPadding(px(48), px(24), px(48), px(24));

		// An unpacked icon.jpg in dir is tried first, then the one in the assets; if neither
		// decodes, no icon view is added.
		Bitmap icon = BitmapFactory.decodeFile(new File(dir, "icon.jpg").getPath());
		if (icon == null) try {
			byte[] jpg = readAsset("game/icon.jpg");
			icon = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
		} catch (Exception ignored) { }
		if (icon != null) {
			ImageView view = new ImageView(this);
			view.setImageBitmap(icon);
			view.setClipToOutline(true);
			box.addView(view, new LinearLayout.LayoutParams(px(120), px(120)));
		}

		TextView title = text(name, 22, 0xfff4f4f5);
		title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
		title.setPadding(0, px(16), 0, px(8));
		box.addView(title);

		status = text("Starting…", 14, 0xffa1a1aa);
		status.setMaxWidth(px(560));
		box.addView(status);

		// Hidden until romfs() or the DLC thread finds no usable data; tapping it opens the file
		// picker with request PICK.
		choose = text("Choose the game data…", 16, 0xff0b0b0c);
		choose.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		choose.setPadding(px(22), px(10), px(22), px(10));
		choose.setBackgroundColor(0xfffdf3dc);
		choose.setVisibility(View.GONE);
		choose.setOnClickListener(v -> startActivityForResult(
				new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
						.setType("*/*"), PICK));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = px(20);
		box.addView(choose, lp);

		setContentView(box);
	}

	TextView text(String value, int sp, int color) {
		TextView view = new TextView(this);
		view.setText(value);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		view.setTextColor(color);
		view.setGravity(Gravity.CENTER);
		return view;
	}

	/**
	 * Callable from any thread, since the status update is routed through ui().
	 */
	void say(String message) { ui(() -> status.setText(message)); }

	void fail(String message) {
		say(message);
		Log.e("DroidPlay", message);
	}

	/**
	 * Runs the work at once on the main thread, otherwise posts it there.
	 */
	void ui(Runnable work) {
		if (Looper.myLooper() == Looper.getMainLooper()) work.run();
		else runOnUiThread(work);
	}

	/**
	 * Converts dp to pixels; example: 48 dp at density 2.75 gives 132 px.
	 */
	int px(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

	SharedPreferences prefs() { return getSharedPreferences("game", MODE_PRIVATE); }

	String dataName() {
		// Removes characters not allowed in file names; example: a name "A: B?" gives "A B.romfs".
		return name.replaceAll("[/\\\\:*?\"<>|]", "").trim() + ".romfs";
	}

	static String gb(long bytes) {
		// Decimal gigabytes with one decimal place: 4200000000 bytes gives "4.2 GB"; a negative
		// size gives words instead.
		return bytes < 0 ? "its size unknown" : String.format(Locale.ROOT, "%.1f GB", bytes / 1e9);
	}

	byte[] readAsset(String path) throws Exception {
		try (InputStream in = getAssets().open(path); ByteArrayOutputStream all = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) > 0; ) all.write(buffer, 0, read);
			return all.toByteArray();
		}
	}

	/**
	 * Reads at most 1 MiB in a single read; returns null when the file is missing or unreadable,
	 * which makes prepare() unpack and dlc() recopy.
	 */
	static String readFile(File file) {
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[(int)Math.min(file.length(), 1 << 20)];
			int read = in.read(buffer);
			return read < 0 ? "" : new String(buffer, 0, read, StandardCharsets.UTF_8);
		} catch (Exception e) { return null; }
	}

	static void rm(File dir) {
		File[] kids = dir.listFiles();
		// Children are removed first because File.delete only removes an empty directory.
		if (kids != null) for (File kid : kids) rm(kid);
		dir.delete();
	}

	@Override protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, including after a file picker closes.
		Entry.onLauncherResumed(this);
	}
}
