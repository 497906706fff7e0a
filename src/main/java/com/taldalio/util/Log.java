package com.taldalio.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Logging front end of the client. Every line goes to android.util.Log and, once init has run, to
 * a set of rotating files in getLogsDir(), which "send logs" uploads (Track.addLogs). The files
 * are written by a java.util.logging FileHandler, so the directory also holds its ".lck" lock file.
 */
public final class Log {
	// Used when a caller passes a null tag; android.util.Log does not accept one on every version.
	private static final String DEFAULT_TAG = "nubo";
	private static final String LOGS_DIR_NAME = "logs";
	// Up to LOG_FILE_COUNT files of LOG_FILE_LIMIT bytes each: nubo0.log is the current file, the
	// others are older generations that FileHandler rotates.
	private static final String LOG_FILE_PATTERN = "nubo%g.log";
	private static final int LOG_FILE_LIMIT = 512 * 1024;
	private static final int LOG_FILE_COUNT = 3;

	private static File logsDir = null;
	// Null until init has opened the files (or if opening them failed); lines are then logged to
	// android.util.Log only.
	private static volatile FileHandler fileHandler = null;

	private Log() {
	}

	/**
	 * Opens the log files under the application's files directory. Later calls do nothing once
	 * the files are open.
	 */
	public static synchronized void init(Context context) {
		if (fileHandler != null || context == null) {
			return;
		}
		File dir = new File(context.getFilesDir(), LOGS_DIR_NAME);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			android.util.Log.e(DEFAULT_TAG, "Log.init: cannot create log directory " + dir);
			return;
		}
		logsDir = dir;
		try {
			// "%" is a FileHandler pattern character, so one in the directory path is doubled.
			String pattern = dir.getPath().replace("%", "%%") + "/" + LOG_FILE_PATTERN;
			FileHandler handler = new FileHandler(pattern, LOG_FILE_LIMIT, LOG_FILE_COUNT, true);
			handler.setLevel(Level.ALL);
			handler.setEncoding("UTF-8");
			handler.setFormatter(new LineFormatter());
			fileHandler = handler;
		} catch (IOException | RuntimeException e) {
			android.util.Log.e(DEFAULT_TAG, "Log.init: cannot open log files in " + dir, e);
		}
	}

	/**
	 * The directory of the log files, or null before init.
	 */
	public static File getLogsDir() {
		return logsDir;
	}

	public static void v(String tag, String msg) {
		log(Priority.VERBOSE, tag, msg, null);
	}

	public static void v(String tag, String msg, Throwable tr) {
		log(Priority.VERBOSE, tag, msg, tr);
	}

	public static void d(String tag, String msg) {
		log(Priority.DEBUG, tag, msg, null);
	}

	public static void i(String tag, String msg) {
		log(Priority.INFO, tag, msg, null);
	}

	public static void w(String tag, String msg) {
		log(Priority.WARN, tag, msg, null);
	}

	public static void e(String tag, String msg) {
		log(Priority.ERROR, tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		log(Priority.ERROR, tag, msg, tr);
	}

	public static void wtf(String tag, String msg) {
		log(Priority.ASSERT, tag, msg, null);
	}

	private static void log(Priority priority, String tag, String msg, Throwable tr) {
		if (tag == null) {
			tag = DEFAULT_TAG;
		}
		// android.util.Log throws on a null message.
		if (msg == null) {
			msg = "null";
		}
		switch (priority.androidPriority) {
		case android.util.Log.VERBOSE:
			android.util.Log.v(tag, msg, tr);
			break;
		case android.util.Log.DEBUG:
			android.util.Log.d(tag, msg, tr);
			break;
		case android.util.Log.INFO:
			android.util.Log.i(tag, msg, tr);
			break;
		case android.util.Log.WARN:
			android.util.Log.w(tag, msg, tr);
			break;
		case android.util.Log.ERROR:
			android.util.Log.e(tag, msg, tr);
			break;
		default:
			android.util.Log.wtf(tag, msg, tr);
			break;
		}

		FileHandler handler = fileHandler;
		if (handler != null) {
			LogRecord record = new LogRecord(priority, msg);
			record.setLoggerName(tag);
			record.setThrown(tr);
			// FileHandler.publish is synchronized and flushes each record, so a file read for
			// "send logs" holds every line written so far.
			handler.publish(record);
		}
	}

	/**
	 * The android.util.Log priorities as java.util.logging levels; the first letter of each name
	 * is the letter logcat shows.
	 */
	private static final class Priority extends Level {
		static final Priority VERBOSE = new Priority("VERBOSE", 300, android.util.Log.VERBOSE);
		static final Priority DEBUG = new Priority("DEBUG", 500, android.util.Log.DEBUG);
		static final Priority INFO = new Priority("INFO", 800, android.util.Log.INFO);
		static final Priority WARN = new Priority("WARN", 900, android.util.Log.WARN);
		static final Priority ERROR = new Priority("ERROR", 1000, android.util.Log.ERROR);
		static final Priority ASSERT = new Priority("ASSERT", 1100, android.util.Log.ASSERT);

		final int androidPriority;

		private Priority(String name, int value, int androidPriority) {
			super(name, value);
			this.androidPriority = androidPriority;
		}
	}

	/**
	 * One line per record in logcat's "time" layout, e.g.
	 * "03-14 15:09:26.535 E/nubo.ClientApp(12): message", followed by the stack trace if any.
	 */
	private static final class LineFormatter extends Formatter {
		// Only used from FileHandler.publish, which is synchronized.
		private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

		@Override
		public String format(LogRecord record) {
			StringBuilder sb = new StringBuilder();
			sb.append(dateFormat.format(new Date(record.getMillis())))
					.append(' ')
					.append(record.getLevel().getName().charAt(0))
					.append('/')
					.append(record.getLoggerName())
					.append('(')
					.append(record.getThreadID())
					.append("): ")
					.append(record.getMessage())
					.append('\n');
			Throwable tr = record.getThrown();
			if (tr != null) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				tr.printStackTrace(pw);
				pw.flush();
				sb.append(sw);
			}
			return sb.toString();
		}
	}
}
