/*
 * Tests the status uploads and scheduled tasks. These cover IP address posts, servo and I2C error
 * logs built from the meter and log files, a backup of payloads that could not be sent and a
 * running sum file. They also cover network checks and the spoken serial code and version. Before
 * each test the robot state is reset, Robot.web() is called and a fixed serial code is written to
 * lcc.conf, and the backup, sum and last-NG files are removed, so no earlier result leaks in.
 * Robot.setting("web-down", "") makes posts fail. Robot.webLog and Robot.played return what was
 * posted and which sounds played.
 */
package jp.galbevel.condition;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;

import com.google.gson.Gson;

import jp.galbevel.config.SerialCodeVoice;
import jp.galbevel.config.SotaVersion;
import jp.galbevel.tool.ConfigUtils;
import jp.galbevel.tool.Robot;
import stub.WebServices;

public class NetworkTest {
	static final String V = "/home/galbevel/vstonemagic/";
	/**
	 * Holds the serial code that posts carry as serialcode or id.
	 */
	static final File LCC = new File("/home/robot/robotmagic/update/lcc.conf");
	/**
	 * Where a payload that could not be posted is kept for the next attempt.
	 */
	static final File BACKUP = new File("/var/sota/cantpostjson.txt");
	/**
	 * Running sums over the error logs that were posted.
	 */
	static final File SUM = new File("/home/galbevel/nodejs/maintenance/svstatus.json");
	static final File LASTNG = new File("/var/sota/svlastnglog.txt");

	@Before
	public void reset() throws Exception {
		Robot.reset();
		Robot.web();
		Files.write(LCC.toPath(), "123456789045\n".getBytes());
		BACKUP.delete();
		SUM.delete();
		LASTNG.delete();
	}

	/** A servo log line at the given time, as the robot writes it. */
	static String svlog(long time, String what) {
		// English names and the JST zone keep the text the same whatever the machine's locale or
		// default zone.
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("JST"));
		return f.format(new Date(time)) + ": " + what + "\n";
	}

	static void write(String path, String text) throws Exception {
		Files.write(new File(path).toPath(), text.getBytes());
	}

	@Test
	public void postIpAddress() throws Exception {
		assertTrue(PostRobotStatus.postLocalIPAddress("192.0.2.9"));
		assertEquals("POST /api/sotawebapi/ipaddress/update {\"serialcode\":\"123456789045\",\"ipaddress\":\"192.0.2.9\"}\n", Robot.webLog());
		Robot.setting("web-down", "");
		// With the web service down, the post reports false.
		assertFalse(PostRobotStatus.postLocalIPAddress("192.0.2.9"));
	}

	@Test
	public void errorLogIsPostedKeptWhenThePostFailsAndSentFirstNextTime() throws Exception {
		// Ten minutes back, so every log time lies in the past.
		long t = System.currentTimeMillis() - 600000;
		// Read as on-time and trip pairs for servos 0, 1 and 2 across the lines: 100 and 1, 200
		// and 2, 300 and 3.
		write(V + "svmeter.csv", "100,1,200,2\n300,3\n");
		// Servo 1 is NG for 4000 ms and then recovers. Servo 2 goes NG at +5000 ms and has not
		// recovered. One I2C error follows.
		write(V + "svlog.txt", svlog(t, "servo(1): readpos NG") + svlog(t + 4000, "servo(1): readpos OK")
				+ svlog(t + 5000, "servo(2): readpos NG") + svlog(t + 6000, "i2c error(desc=3, i2cadr=64)"));
		Robot.setting("web-down", "");
		assertFalse(PostRobotStatus.postRobotErrorLog());
		// Both source files are consumed even though the post failed; their content survives only
		// in BACKUP.
		assertFalse(new File(V + "svmeter.csv").exists());
		assertFalse(new File(V + "svlog.txt").exists());
		RobotErrorLog kept = new Gson().fromJson(new String(Files.readAllBytes(BACKUP.toPath())), RobotErrorLog.class);
		assertEquals("123456789045", kept.id);
		assertEquals(200, kept.sv_on_time[1]);
		assertEquals(3, kept.sv_trip[2]);
		assertEquals(1, kept.sv_er_cnt[1]);
		assertEquals(4000, kept.sv_er_time[1]);
		// Servo 2's outage has not ended, so its time counts 0 for now.
		assertEquals(0, kept.sv_er_time[2]);
		assertEquals(1, kept.i2c_er_cnt);
		// a servo that had no NG yet starts as up to date
		assertEquals("true", Files.readAllLines(LASTNG.toPath()).get(0));

		// next time: the kept payload goes first, then the new logs; servo 2's outage ends now
		new File(Robot.STATE, "web-down").delete();
		write(V + "svmeter.csv", "10,1\n");
		write(V + "svlog.txt", svlog(t + 9000, "servo(2): readpos OK"));
		assertTrue(PostRobotStatus.postRobotErrorLog());
		assertFalse(BACKUP.exists());
		String[] posts = Robot.webLog().split("\n");
		assertEquals(3, posts.length);
		assertEquals(posts[0], posts[1]);
		assertTrue(posts[1].startsWith("POST /api/sotawebapi/logmanager {"));
		RobotErrorLog second = new Gson().fromJson(posts[2].substring(posts[2].indexOf('{')), RobotErrorLog.class);
		// Servo 2 went NG at t+5000 and is OK at t+9000, which is 4000 ms.
		assertEquals(4000, second.sv_er_time[2]);
		assertEquals(0, second.i2c_er_cnt);

		RobotErrorLog sum = new Gson().fromJson(new String(Files.readAllBytes(SUM.toPath())), RobotErrorLog.class);
		// 100 from the first upload plus 10 from the second gives 110. The single I2C error came
		// only in the first payload, so the sums include the payload that failed at first.
		assertEquals(110, sum.sv_on_time[0]);
		assertEquals(4000, sum.sv_er_time[2]);
		assertEquals(1, sum.i2c_er_cnt);
		assertEquals(second.date, sum.date);
	}

	@Test
	public void theMeterIsPostedWhenTheLogCannotBeMovedAside() throws Exception {
		// A directory at this path gets in the way of moving the log aside; the file inside it
		// keeps the directory from being empty.
		File blocked = new File("/var/sota/svlog.txt");
		blocked.mkdirs();
		new File(blocked, "in-the-way").createNewFile();
		try {
			write(V + "svmeter.csv", "500,5\n");
			write(V + "svlog.txt", svlog(System.currentTimeMillis(), "servo(1): readpos NG"));
			assertTrue(PostRobotStatus.postRobotErrorLog());
			RobotErrorLog posted = new Gson().fromJson(Robot.webLog().substring(Robot.webLog().indexOf('{')), RobotErrorLog.class);
			assertEquals(500, posted.sv_on_time[0]);
			assertTrue("kept for the next upload", new File(V + "svlog.txt").exists());
		} finally {
			new File(blocked, "in-the-way").delete();
			// The directory can be deleted only after the file inside it is gone, hence this
			// order.
			blocked.delete();
		}
	}

	@Test
	public void postsReportTheirResult() throws Exception {
		String url = "https://api.robot.example/api/sotawebapi/ipaddress/update";
		assertTrue(jp.galbevel.network.HttpHelper.PostJsonNonResponseBody(url, "{}", 2000));
		Robot.setting("web-down", "");
		assertFalse(jp.galbevel.network.HttpHelper.PostJson(url, "{}", 2000));
		assertFalse(ConfigUtils.HttpPostJson(url, "{}"));
	}

	@Test
	public void networkCheckPostsNewAddressesAndReconnectsWithoutOne() throws Exception {
		// Clears the remembered address, so the first check sees a new one.
		SotaScheduleTask.ip = null;
		SotaScheduleTask.networktask();
		SotaScheduleTask.networktask();
		Robot.setting("interfaces", "wlan0 192.0.2.24\n");
		SotaScheduleTask.networktask();
		String posts = Robot.webLog();
		assertEquals(2, posts.split("\n").length);
		assertTrue(posts.contains("\"ipaddress\":\"192.0.2.23\""));
		assertTrue(posts.contains("\"ipaddress\":\"192.0.2.24\""));
		Robot.setting("interfaces", "wlan0\n");
		SotaScheduleTask.networktask();
		// An interface without an address restarts wpa_supplicant, and the last known address is
		// kept.
		assertTrue(Robot.commands().contains("systemctl restart wpa_supplicant.service"));
		assertEquals("192.0.2.24", SotaScheduleTask.ip.IP);
	}

	@Test
	public void uploadMovesToTheDailyScheduleAfterAFirstSuccess() throws Exception {
		SotaScheduleTask task = new SotaScheduleTask();
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Standard output is captured, because the schedule change shows only in the method names
		// printed.
		System.setOut(new PrintStream(buf, true));
		try {
			task.new ScheduleUpdateTask(true).run();
			assertTrue(buf.toString().contains("setUpdateSchedule_second"));
			buf.reset();
			// the daily upload stays daily while it succeeds
			task.new ScheduleUpdateTask(false).run();
			assertFalse(buf.toString().contains("setUpdateSchedule_"));
			Robot.setting("web-down", "");
			write(V + "svmeter.csv", "10,1\n");
			write(V + "svlog.txt", "");
			// A failed upload on the daily schedule falls back to setUpdateSchedule_first.
			task.new ScheduleUpdateTask(false).run();
			assertTrue(buf.toString().contains("setUpdateSchedule_first"));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void servoLogSumsAreSentAndTheTtsLicenceIsRefused() throws Exception {
		long t = System.currentTimeMillis() - 60000;
		// The replace drops the colon before "servo", so this log uses that layout.
		write(V + "svlog.txt", svlog(t, "servo(5): readpos NG").replace(": servo", " servo")
				+ svlog(t + 2000, "servo(5): readpos OK").replace(": servo", " servo")
				+ svlog(t + 3000, "i2c error(desc=1, i2cadr=32)") + svlog(t + 4000, "i2c error(desc=2, i2cadr=32)"));
		ConfigUtils.SendSvLogHttp();
		String log = Robot.webLog();
		// Servo 5 was NG for 2000 ms, at index 5. The two I2C errors at address 32 count as 2
		// under the key I2C32.
		assertTrue(log, log.startsWith("POST /serialcode/sotasverror.php?code=0123456789abcdef {\"ServoErrorCnt\":[0,0,0,0,0,2000,"));
		assertTrue(log.contains("\"I2CErrorCnt\":{\"I2C32\":2}"));
		assertFalse(ConfigUtils.isTTSLicense());
		assertTrue(Robot.webLog().contains("GET /TTSServerLicense/LiecenseDate"));
	}

	@Test
	public void serialCodeDownloadRegistersTheRobotAndThePuxStepIsRefused() throws Exception {
		String hw = "hw" + System.nanoTime();
		Robot.setting("hwcode", hw);
		// Runs SerialCodeDownLoad in a separate JVM with the same class path, sound output
		// directory and hosts file, and with java.lang opened to reflection. It runs from
		// operation_test, whose sound/serial_error.wav is expected to play.
		Process p = new ProcessBuilder("java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-Dstub.sound.out=" + System.getProperty("stub.sound.out"), "-cp", System.getProperty("java.class.path"),
				"-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"), "jp.galbevel.tool.SerialCodeDownLoad")
				.directory(new File(V + "operation_test")).inheritIO().start();
		assertEquals(0, p.waitFor());
		// split gives one piece more than there are matches, hence minus one: the registration
		// request goes out twice. The ? is escaped because split takes a regex.
		assertEquals(2, Robot.webLog().split("GET /serialcode/sotaaddrobot.php\\?code=" + hw).length - 1);
		assertEquals(Robot.sounds(V + "operation_test/sound/serial_error.wav"), Robot.played());
	}

	@Test
	public void serialCodeVoiceSpeaksOrDownloadsTheCode() throws Exception {
		// The expected sounds speak the digits of 123456789045 from lcc.conf between the opening
		// and closing clips.
		new SerialCodeVoice(null).exec();
		assertEquals(Robot.sounds(V + "ipvoice/serialcode_my.wav", V + "ipvoice/1.wav", V + "ipvoice/2.wav", V + "ipvoice/3.wav",
				V + "ipvoice/4.wav", V + "ipvoice/5.wav", V + "ipvoice/6.wav", V + "ipvoice/7.wav", V + "ipvoice/8.wav",
				V + "ipvoice/9.wav", V + "ipvoice/0.wav", V + "ipvoice/4.wav", V + "ipvoice/5.wav", V + "ipvoice/serialcode_desu.wav"),
				Robot.played());

		Robot.reset();
		// With lcc.conf gone, addRobotHttp must write the code the web service issues for
		// 0123456789abcdef. exec then fails at the license request and plays the error sound.
		LCC.delete();
		new jp.galbevel.tool.SerialCodeDownLoad().addRobotHttp();
		assertFalse(new SerialCodeVoice(null).exec());
		assertEquals(WebServices.serialCode("0123456789abcdef") + "\n", new String(Files.readAllBytes(LCC.toPath())));
		assertTrue(Robot.webLog().contains("GET /serialcode/sotagetpuxlicense.php?code=0123456789abcdef"));
		assertEquals(Robot.sounds(V + "ipvoice/serialcode_get.wav", V + "ipvoice/serialcode_error.wav"), Robot.played());
	}

	@Test
	public void versionIsSpokenCharacterByCharacter() throws Exception {
		write(V + "version", "1.20\n");
		new SotaVersion(null).exec();
		// "1.20" is spoken as 1, dot, 2, 0; the newline is not spoken.
		assertEquals(Robot.sounds(V + "ipvoice/my_version_is.wav", V + "ipvoice/1.wav", V + "ipvoice/dot.wav", V + "ipvoice/2.wav",
				V + "ipvoice/0.wav", V + "ipvoice/serialcode_desu.wav"), Robot.played());
	}
}
