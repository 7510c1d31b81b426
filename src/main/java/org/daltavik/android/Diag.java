/*
 * Keeps one text log for each process run in the app's files folder. install writes a header line
 * that replaces the last run's file, then chains a default uncaught-exception handler that appends
 * the stack trace. log appends the caller's text, and share sends the whole file through a
 * chooser. install and write lock the same class monitor, so each write lands whole.
 */
package org.daltavik.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: one file a run in the app's own storage, with GameStart's lines, the engine's
 * and a crash's stack trace, which Share log sends.
 */
final class Diag {
	static final String FILE = "diag.log";
	private static Context installed;   // the application whose run the log is

	/** Starts this run's log, once a process; an uncaught exception then lands in it. */
	static synchronized void install(Activity activity) {
		Context app = activity.getApplicationContext();
		// Compared by identity: a second Activity of the same process returns here, so the file is
		// not emptied and the handler is not chained twice.
		if (app == installed) return;
		installed = app;
		String version = "";
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			version = info.versionName + " (" + info.getLongVersionCode() + ")";
		} catch (PackageManager.NameNotFoundException ignored) { }
		// append is false, so this header truncates the file; %<tT reuses the same Date for the
		// time.
		write(app, String.format(Locale.ROOT, "%tF %<tT %s %s on %s %s, Android %s\n", new Date(),
				app.getPackageName(), version, Build.MANUFACTURER, Build.MODEL,
				Build.VERSION.RELEASE), false);
		Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			log(app, "[Crash] thread " + thread.getName() + ": " + trace);
			// The previous default handler still gets the exception after the trace is logged.
			if (next != null) next.uncaughtException(thread, e);
		});
	}

	/** Appends the text as it is; each caller brings its own newline. */
	static void log(Context context, String text) { write(context, text, true); }

	private static synchronized void write(Context context, String text, boolean append) {
		// A file stream is opened for each call; an IOException is only logged to logcat and is
		// not thrown.
		try (OutputStream out = new FileOutputStream(file(context), append)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) { Log.w("DroidPlay", "Couldn't write the log: " + e); }
	}

	static File file(Context context) { return new File(context.getFilesDir(), FILE); }

	/** Sends the log's text through a chooser, so that the player can pass it on. */
	static void share(Context context) {
		String text = GameStart.readFile(file(context));
		// A null from readFile is sent as empty text.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, context.getPackageName() + " log")
				.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
		context.startActivity(Intent.createChooser(send, "Share log"));
	}
}
