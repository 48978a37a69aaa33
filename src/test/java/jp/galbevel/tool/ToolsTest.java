/*
 * Runs the robot's command-line tools and setting actions (update package list, package update,
 * USB stick scripts, operation and endurance tests, IP address speech, static IP) against the
 * Robot test environment, then checks the commands issued, the files written and the sounds
 * played. Before each test the environment is reset and the update package list is deleted, so no
 * state carries over between tests. Played sounds are compared as lists of numbers built by
 * Robot.sounds from the expected wav files.
 */
package jp.galbevel.tool;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

import jp.galbevel.RobotLib.TestRobot;
import jp.galbevel.camera.Frames;
import jp.galbevel.config.SotaIPAddress;
import jp.galbevel.config.SotaOperationTest;
import jp.galbevel.config.SotaUpdate;

public class ToolsTest {
	/**
	 * Base folder of the robot's data; the package list and the sound files named in the checks
	 * sit below it.
	 */
	static final String V = "/home/galbevel/vstonemagic/";
	static final File CONF = new File(V + "update/updatepackage.conf");
	/**
	 * usbStickRunsItsScripts creates this file to present a USB stick partition and removes it
	 * afterwards.
	 */
	static final File SDA = new File("/dev/sda1");

	@Before
	public void reset() throws Exception {
		Robot.reset();
		CONF.delete();
	}

	@Test
	public void addUpdatePackageAddsReplacesAndRefusesShortArgs() throws Exception {
		// Two arguments are too few, so nothing is written. The third is the force-update flag:
		// "TRUE" counts as true, and adding pkgA again replaces its entry in place, so two
		// packages remain and pkgA, still first, has isForceUpdate true.
		SotaAddUpdatePacage.main(new String[] {"pkgA", "RPI"});
		assertFalse(CONF.exists());
		SotaAddUpdatePacage.main(new String[] {"pkgA", "RPI", "false"});
		SotaAddUpdatePacage.main(new String[] {"pkgB", "EDISON", "true"});
		SotaAddUpdatePacage.main(new String[] {"pkgA", "RPI", "TRUE"});
		assertEquals(2, SotaUpdate.loadInstallPackages().installPackages.size());
		// Whitespace is stripped so the check does not depend on how the JSON is indented.
		String conf = new String(Files.readAllBytes(CONF.toPath())).replaceAll("\\s", "");
		assertTrue(conf, conf.contains("{\"PackageName\":\"pkgA\",\"Type\":\"RPI\",\"isForceUpdate\":true},{\"PackageName\":\"pkgB\""));
	}

	@Test
	public void updateInstallsListedUpgradablePackageThenPowersOff() throws Exception {
		SotaAddUpdatePacage.main(new String[] {"pkgA", "RPI", "false"});
		SotaAddUpdatePacage.main(new String[] {"pkgC", "RPI", "false"});
		// Only pkgA is both listed and upgradable: pkgC is listed but not upgradable, and "other"
		// is upgradable but not listed, so the installed file holds pkgA alone.
		Robot.setting("upgradable", "pkgA\nother\n");
		// exec_proc returns true here, after an install, and false in the tests where nothing is
		// installed.
		assertTrue(new SotaUpdate(null).exec_proc());
		assertEquals("pkgA\n", new String(Files.readAllBytes(new File(Robot.STATE, "installed").toPath())));
		String cmds = Robot.commands();
		assertTrue(cmds.contains("apt-get install pkgA --force-yes -y"));
		assertTrue(cmds.contains("poweroff"));
		// The run must end with the two update endings and then power/oyasumi.wav, played before
		// the poweroff.
		java.util.List<Long> played = Robot.played();
		assertEquals(Robot.sounds(V + "update/Ending_Update.wav", V + "update/Ending_Update2.wav", V + "power/oyasumi.wav"),
				played.subList(played.size() - 3, played.size()));
	}

	@Test
	public void updateWithNothingToInstallOrNoInternet() throws Exception {
		// With no package list nothing is installed, and the run ends with No_Update.wav.
		assertFalse(new SotaUpdate(null).exec_proc());
		assertFalse(Robot.commands().contains("install"));
		java.util.List<Long> played = Robot.played();
		assertEquals(Robot.sounds(V + "update/No_Update.wav"), played.subList(played.size() - 1, played.size()));

		Robot.reset();
		Robot.setting("offline", "");
		assertFalse(new SotaUpdate(null).exec_proc());
		Thread.sleep(1500);
		assertEquals(Robot.sounds(V + "ipvoice/internet_not_connected.wav"), Robot.played());
		assertFalse(Robot.commands().contains("apt-get"));
	}

	@Test
	public void usbStickRunsItsScripts() throws Exception {
		File usb = new File(Robot.STATE, "usb");
		usb.mkdirs();
		// The marker file and the two scripts make up the stick; each script appends a line
		// through $ROBOT_STUB_STATE to the commands log, so the test can read back that it ran.
		Files.write(new File(usb, "galbevelUsbMem").toPath(), new byte[0]);
		for (String sh : new String[] {"inst_usb.sh", "factory_check.sh"}) {
			Files.write(new File(usb, sh).toPath(), ("echo " + sh + " ran >> \"$ROBOT_STUB_STATE/commands.log\"\n").getBytes());
		}
		SDA.createNewFile();
		// The finally removes the fake partition even when a check fails, so later tests see no
		// stick.
		try {
			// With the stick present, exec_proc returns false and issues no apt-get; the stick's
			// scripts run instead.
			assertFalse(new SotaUpdate(null).exec_proc());
			new SotaOperationTest(null).exec();
		} finally {
			SDA.delete();
		}
		String cmds = Robot.commands();
		assertTrue(cmds.contains("inst_usb.sh ran"));
		assertTrue(cmds.contains("factory_check.sh ran"));
		assertFalse(cmds.contains("apt-get"));
		assertFalse("unmounted again", new File("/mnt/galbevelUsbMem").exists());
	}

	@Test
	public void operationTestRunsTheTestJarWithoutUsbStick() throws Exception {
		TestRobot.controller();
		// A QR frame is shown to the camera so that the test jar's camera step reports QR_OK.
		Frames.show(Frames.qr("http://www.maker.example/"));
		new SotaOperationTest(null).exec();
		String s = FactoryTestTest.S;
		// Sounds played by the test jar are read separately: entries 1 to 5 are the prompts and OK
		// sounds in order, entry 6 is 5 × 16000 = 80000 and entry 7 is the length of end_test.wav.
		List<Long> played = Robot.played(Robot.JAR_PLAYED);
		assertEquals(Robot.sounds(s + "start_cam_test.wav", s + "QR_OK.wav", s + "start_face_test.wav", s + "face_ok.wav",
				FactoryTestTest.T + "start_rec_test.wav"), played.subList(1, 6));
		assertEquals(Arrays.asList(5 * 16000L, Robot.frames(s + "end_test.wav")), played.subList(6, 8));
	}

	@Test
	public void enduranceTestStopsTheServoTestWhenNgLastsTooLong() throws Exception {
		SimpleDateFormat log = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.getDefault());
		long now = System.currentTimeMillis();
		// Fake servo log: servo 3 went NG 400 s ago and never recovered, while servo 4 was NG from
		// 390 s to 380 s ago, i.e. 10 s, which is why NGTimeSum[4] must end at 10000.
		Robot.setting("svlog.in", log.format(new Date(now - 400000)) + ": servo(3): readpos NG\n"
				+ log.format(new Date(now - 390000)) + ": servo(4): readpos NG\n"
				+ log.format(new Date(now - 380000)) + ": servo(4): readpos OK\n");
		SotaEnduranceTest.main(new String[0]);
		// Waits at most 10 s (100 × 100 ms) until all three log lines are on the reader's stack.
		for (int i = 0; i < 100 && (SotaEnduranceTest.stack == null || SotaEnduranceTest.stack.size() < 3); i++) Thread.sleep(100);
		assertTrue(SotaEnduranceTest.process.isAlive());
		// Runs one timer check by hand instead of waiting for the timer; it must end the servo
		// test process within 5 s and remove svlog.txt.
		new SotaEnduranceTest.MyTimer().run();
		assertTrue(SotaEnduranceTest.process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(10000, SotaEnduranceTest.NGTimeSum[4]);
		assertFalse(new File(V + "svlog.txt").exists());
		// the next check reads the same lines: the sums are not counted twice
		new SotaEnduranceTest.MyTimer().run();
		assertEquals(10000, SotaEnduranceTest.NGTimeSum[4]);
	}

	@Test
	public void enduranceTestKilledBeforeItsLogEndsTheReader() throws Exception {
		// an unknown process id kills nothing
		ConfigUtils.killPid(-1);
		assertEquals("", Robot.commands());
		// A log file that does not exist and no process: kill must still end the reader thread,
		// which is joined with a 3 s limit.
		SotaEnduranceTest.logfile = new File(V + "no-svlog.txt");
		SotaEnduranceTest.readtask = new SotaEnduranceTest.ReadTask();
		Thread reader = new Thread(SotaEnduranceTest.readtask);
		reader.start();
		SotaEnduranceTest.process = null;
		SotaEnduranceTest.timer = new java.util.Timer();
		SotaEnduranceTest.kill();
		reader.join(3000);
		assertFalse(reader.isAlive());
	}

	@Test
	public void ipAddressIsSpokenDigitByDigit() throws Exception {
		SotaIPAddress.IPconfig ip = SotaIPAddress.getIPaddress();
		assertEquals("192.0.2.23", ip.IP);
		assertFalse(ip.isEth);
		new SotaIPAddress(null).exec();
		java.util.List<Long> want = Robot.sounds(V + "ipvoice/1.wav", V + "ipvoice/9.wav", V + "ipvoice/2.wav",
				V + "ipvoice/0.wav", V + "ipvoice/2.wav", V + "ipvoice/2.wav", V + "ipvoice/3.wav");
		assertEquals(want, Robot.played());

		Robot.reset();
		Robot.setting("interfaces", "eth0 198.51.100.7\nwlan0 192.0.2.23\n");
		SotaSettingsParam p = new SotaSettingsParam();
		p.enableStaticIP = true;
		SotaSettings.getInstance().setSotaSettings(p);
		try {
			new SotaIPAddress(null).exec();
		} finally {
			// Restores the default settings even on failure, since later tests read the same
			// SotaSettings instance.
			SotaSettings.getInstance().setSotaSettings(new SotaSettingsParam());
		}
		java.util.List<Long> played = Robot.played();
		assertEquals(Robot.sounds(V + "ipvoice/7.wav", V + "ipvoice/eth.wav", V + "ipvoice/isStatic.wav"),
				played.subList(played.size() - 3, played.size()));

		Robot.reset();
		// Interfaces without addresses give no address config, and only ip_not_connected.wav is
		// played.
		Robot.setting("interfaces", "eth0\nwlan0\n");
		assertNull(SotaIPAddress.getIPaddress());
		new SotaIPAddress(null).exec();
		assertEquals(Robot.sounds(V + "ipvoice/ip_not_connected.wav"), Robot.played());
	}

	@Test
	public void settingsAndStaticIp() throws Exception {
		SotaSettingsParam p = new SotaSettingsParam();
		p.enableStaticIP = true;
		p.staticIP.ipAddress = "192.0.2.50";
		p.staticIP.subnetMask = "255.255.255.0";
		p.staticIP.defaultGateway = "192.0.2.1";
		SotaSettings.getInstance().setSotaSettings(p);
		// reload reads the settings back, showing they were saved, and the JSON file under nodejs
		// holds enableStaticIP true.
		SotaSettings.getInstance().reload();
		assertEquals("192.0.2.1", SotaSettings.getInstance().getSotaSettings().staticIP.defaultGateway);
		assertTrue(new String(Files.readAllBytes(new File("/home/galbevel/nodejs/sotasettings.json").toPath())).contains("\"enableStaticIP\": true"));

		// The three static addresses reach the edison script as -i, -m and -g, and the dns
		// function runs as well.
		SotaSettings.setupSotaSettings();
		String cmds = Robot.commands();
		assertTrue(cmds, cmds.contains("staticip_edison.sh -i 192.0.2.50 -m 255.255.255.0 -g 192.0.2.1"));
		assertTrue(cmds.contains("goSotaSettings -func dns"));

		Robot.reset();
		// A gateway holding a shell separator is refused: setStaticIp returns false and issues no
		// command; it also returns false when static IP is disabled.
		p.staticIP.defaultGateway = "192.0.2.1; poweroff";
		SotaSettings.getInstance().setSotaSettings(p);
		assertFalse(new SotaStaticIP().setStaticIp());
		p.enableStaticIP = false;
		SotaSettings.getInstance().setSotaSettings(p);
		assertFalse(new SotaStaticIP().setStaticIp());
		assertEquals("", Robot.commands());
	}
}
