/*
 * Holds per-servo counters for 32 servos plus an i2c error count, and Gson serializes it through
 * its public fields. LoadLogfiles stamps the record with the serial code and the current time. It
 * then fills on-time and trip values from a comma-separated meter file, and error counts and
 * durations from a text log. Servo error tracking carries state between calls in a status file, so
 * an NG line in one run and its OK line in a later run still add to the error time. addAll merges
 * another record into this one to keep running totals.
 */
package jp.galbevel.condition;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.tool.FileUtil;

public class RobotErrorLog {
	public String date = "";
	public String id = "";

	public String datatype = "sv_log";
	public long[] sv_on_time = new long[SERVO_MAX_NUM];
	public long[] sv_trip = new long[SERVO_MAX_NUM];
	public long[] sv_er_cnt = new long[SERVO_MAX_NUM];
	public long[] sv_er_time = new long[SERVO_MAX_NUM];
	/**
	 * Epoch milliseconds of the most recent NG line for each servo.
	 */
	public long[] sv_er_lastdt = new long[SERVO_MAX_NUM];
	public int i2c_er_cnt = 0;

	private static final int SERVO_MAX_NUM = 32;
	private static final String TAG = "RobotErrorLog";
	private static final String path_laststatus = "/var/sota/svlastnglog.txt";

	public RobotErrorLog() {
		for (int i = 0; i < SERVO_MAX_NUM; i++) {
			sv_on_time[i] = 0;
			sv_trip[i] = 0;
			sv_er_cnt[i] = 0;
			sv_er_time[i] = 0;
			sv_er_lastdt[i] = 0;
		}
	}

	/**
	 * Counters are summed, but date and sv_er_lastdt are copied from dist, so dist's values
	 * replace these even when they are zero. Example: sv_er_cnt 3 plus dist's 2 gives 5.
	 */
	public void addAll(RobotErrorLog dist) {
		this.date = dist.date;
		this.i2c_er_cnt += dist.i2c_er_cnt;
		for (int i = 0; i < SERVO_MAX_NUM; i++) {
			sv_on_time[i] = sv_on_time[i] + dist.sv_on_time[i];
			sv_trip[i] = sv_trip[i] + dist.sv_trip[i];
			sv_er_cnt[i] = sv_er_cnt[i] + dist.sv_er_cnt[i];
			sv_er_time[i] = sv_er_time[i] + dist.sv_er_time[i];
			sv_er_lastdt[i] = dist.sv_er_lastdt[i];
		}
	}

	/**
	 * A null file is skipped, so the other one is still read. Returns false when a file is
	 * unreadable. The meter file is parsed before the log file, so a false return can leave this
	 * record partly filled.
	 */
	public boolean LoadLogfiles(File pathSvMeter, File pathSvLog) {
		this.id = CRobotUtil.getSerialCode();
		SimpleDateFormat sdf_dst = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ssZ");
		// Both the formatter and the calendar use the JST zone, so the Z field prints that zone's
		// offset.
		sdf_dst.setTimeZone(TimeZone.getTimeZone("JST"));
		this.date = sdf_dst.format(Calendar.getInstance(
				TimeZone.getTimeZone("JST")).getTime());

		if (pathSvMeter == null) {
			CRobotUtil.Err(TAG, "pathSvMeter is null");
		}

		if (pathSvLog == null) {
			CRobotUtil.Err(TAG, "pathSvLog is null");
		}

		if (pathSvMeter != null) {
			String[] svmeter = FileUtil.ReadAllLines(
					pathSvMeter.getAbsolutePath(), "UTF-8");
			if (svmeter == null) {
				CRobotUtil.Err(TAG, "pathSvMeter read file error");
				return false;
			}
			readSvMeter(svmeter);
		}

		if (pathSvLog != null) {

			String[] sverrorlog = FileUtil.ReadAllLines(
					pathSvLog.getAbsolutePath(), "UTF-8");
			if (sverrorlog == null) {
				CRobotUtil.Err(TAG, "pathSvLog read file error");
				return false;
			}
			// The i2c count is assigned, not added, so it reflects only this log file.
			this.i2c_er_cnt = cntI2cError(sverrorlog);
			cntSvError(sverrorlog);
		}
		return true;
	}

	private void readSvMeter(String[] loglines) {
		int i = 0;
		// Tokens are taken in pairs, and the servo index keeps counting across lines. Example: the
		// line "10,2,20,0" sets servo 0 to on 10, trip 2 and servo 1 to on 20, trip 0. Pairs
		// beyond index 31 are read but ignored. A line with an odd token count makes nextToken
		// throw NoSuchElementException.
		for (int j = 0; j < loglines.length; j++) {
			StringTokenizer token = new StringTokenizer(loglines[j], ",");
			while (token.hasMoreTokens()) {
				String onTimeToken = token.nextToken();
				String tripToken = token.nextToken();
				if (i >= 0 && i < SERVO_MAX_NUM) {
					// A non-numeric token throws NumberFormatException, which is not caught here.
					sv_on_time[i] = Integer.parseInt(onTimeToken);
					sv_trip[i] = Integer.parseInt(tripToken);
				}
				i++;
			}
		}
	}

	private void cntSvError(String[] logLines) {
		boolean[] dataupdate = new boolean[SERVO_MAX_NUM];
		long[] lastNGTime = new long[SERVO_MAX_NUM];
		File filelaststat = new File(path_laststatus);
		// Status file: one update flag per servo, then one last NG time per servo
		if (filelaststat.exists()) {
			String[] lines = FileUtil.ReadAllLines(path_laststatus, "UTF-8");
			// A status file with fewer than 64 lines is ignored. In that case every flag is false
			// and every time is zero, unlike the missing-file case below.
			if (lines != null && lines.length >= SERVO_MAX_NUM * 2) {
				for (int i = 0; i < SERVO_MAX_NUM; i++) {
					dataupdate[i] = Boolean.parseBoolean(lines[i]);
					lastNGTime[i] = Long.parseLong(lines[i + SERVO_MAX_NUM]);
				}
			}
		} else {
			// With no status file, every servo starts in the OK state.
			for (int i = 0; i < SERVO_MAX_NUM; i++) {
				dataupdate[i] = true;
			}
		}

		for (int i = 0; i < logLines.length; i++) {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"EEE MMM d HH:mm:ss yyyy", Locale.ENGLISH);
			sdf.setTimeZone(TimeZone.getTimeZone("JST"));

			// Group 1 is the text before ": servo(", group 2 the servo number and group 3 the text
			// after "readpos ". Example: "<time>: servo(3): readpos NG" gives servo 3 with status
			// "NG". A servo number of 32 or more throws ArrayIndexOutOfBoundsException when
			// indexing below.
			String regex = "(.*): servo\\((.[0-9]*)\\): readpos (.*)";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(logLines[i]);
			if (m.find()) {
				String date = m.group(1);
				int ServoNum = Integer.parseInt(m.group(2));
				String Status = m.group(3);
				Date date1 = null;
				try {
					date1 = sdf.parse(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (date1 != null) {
					// Each NG line counts one error and moves the start time to its own time, so
					// repeated NG lines shorten the measured interval.
					if (Status.indexOf("NG") >= 0) {
						lastNGTime[ServoNum] = date1.getTime();
						sv_er_lastdt[ServoNum] = lastNGTime[ServoNum];
						dataupdate[ServoNum] = false;
						sv_er_cnt[ServoNum]++;
					} else if (Status.indexOf("OK") >= 0) {
						if (dataupdate[ServoNum] == false) {
							// A zero time means no NG start time is known, so no duration is
							// added.
							if (lastNGTime[ServoNum] > 0) {
								sv_er_time[ServoNum] = sv_er_time[ServoNum]
										+ (date1.getTime() - lastNGTime[ServoNum]);
								lastNGTime[ServoNum] = 0;
							}
							dataupdate[ServoNum] = true;
						}
					}
				}
			}
		}
		// The status file is rewritten with the 32 flags and then the 32 times, the same layout
		// read above. A write failure is only printed.
		filelaststat.delete();
		try {
			File file = new File(path_laststatus);
			PrintWriter pw = new PrintWriter(new BufferedWriter(
					new FileWriter(file)));
			for (int i = 0; i < SERVO_MAX_NUM; i++) {
				pw.println(dataupdate[i]);
			}
			for (int i = 0; i < SERVO_MAX_NUM; i++) {
				pw.println(lastNGTime[i]);
			}
			pw.close();
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	/**
	 * Each line matching the pattern counts once, however many matches it contains.
	 */
	private static int cntI2cError(String[] logLines) {
		int cnt = 0;
		for (int line_num = 0; line_num < logLines.length; line_num++) {
			String regex2 = "(.*): i2c error\\((.*)\\)";
			Pattern p2 = Pattern.compile(regex2);
			Matcher m2 = p2.matcher(logLines[line_num]);
			if (m2.find()) {
				cnt++;
			}
		}
		return cnt;
	}
}
