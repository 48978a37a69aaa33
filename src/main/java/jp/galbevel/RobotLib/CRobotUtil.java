/*
 * Static helpers for console logging, per-tag debug output, finding a calling method, sleeping,
 * and reading fixed system files for the serial code, time zone and platform markers, plus
 * appending stack traces to an error log. debugTags is a concurrent set shared by all threads,
 * changed by setDebugOut and checked by Debug.
 */
package jp.galbevel.RobotLib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class CRobotUtil {
	static final String SERIALCODE_FILE = "/home/robot/robotmagic/update/lcc.conf";
	static final String EDISON_FILE = "/home/robot/robotmagic/vsmd_edison";
	static final String RPI_DIR = "/home/galbevel/vstonemagic";
	static final String TIMEZONE_FILE = "/etc/timezone";
	static final String ERRORLOG_FILE = "/home/galbevel/vstonemagic/error.log";

	/**
	 * Tags whose Debug output is switched on.
	 */
	static Set<String> debugTags = ConcurrentHashMap.newKeySet();

	public static void Log(String TAG,String msg) {

		System.out.print(TAG+"::"+msg+"\n");

	}

	public static void Err(String TAG,String msg) {
		System.err.print(TAG+"::"+msg+"\n");
	}

	/**
	 * Printed only when setDebugOut switched the tag on.
	 */
	public static void Debug(String TAG,String msg) {
		if(debugTags.contains(TAG)) Log(TAG, msg);
	}

	public static void setDebugOut(String TAG, boolean on) {
		if(on) debugTags.add(TAG); else debugTags.remove(TAG);
	}

	/**
	 * The method that called the method that calls this one.
	 */
	public static String calledFrom() {
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		// On common JVMs frames 0 to 2 are getStackTrace, calledFrom and its direct caller, so
		// frame 3 is that caller's caller; a shorter stack gives "".
		if(st.length < 4) return "";
		return st[3].getClassName() + "." + st[3].getMethodName() + ":" + st[3].getLineNumber();
	}

	public static void wait(int msec){
		try {
			// An interrupt ends the wait early with no error reported.
			Thread.sleep(msec);
		} catch (Exception e) {
		}
	}

	/**
	 * The first line of lcc.conf, or null when there is none.
	 */
	public static String getSerialCode() {
		try (BufferedReader br = new BufferedReader(new FileReader(SERIALCODE_FILE))) {
			return br.readLine();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The zone named in /etc/timezone, else the JVM's default.
	 */
	public static TimeZone getTimeZone() {
		try (BufferedReader br = new BufferedReader(new FileReader(TIMEZONE_FILE))) {
			String id = br.readLine();
			// A blank or missing line falls back to the default, and an unknown zone id yields
			// GMT, as TimeZone.getTimeZone does.
			if(id != null && id.trim().length() > 0) return TimeZone.getTimeZone(id.trim());
		} catch (Exception e) {
		}
		return TimeZone.getDefault();
	}

	public static boolean isEdison() {
		return new File(EDISON_FILE).exists();
	}

	public static boolean isRpi() {
		// The Edison marker wins, so if both paths exist this returns false.
		return !isEdison() && new File(RPI_DIR).isDirectory();
	}

	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	public static void PutErrorLogFile(Throwable e) {
		e.printStackTrace();
		// Opened in append mode so earlier entries stay; the trace was already printed to standard
		// error as well.
		try (PrintWriter pw = new PrintWriter(new FileWriter(ERRORLOG_FILE, true))) {
			e.printStackTrace(pw);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
