/*
 * Runs the app manager as its own JVM and drives it as the robot does: lines written into
 * menu.fifo and wavplay.fifo, and JSON requests over port 6495. Results are judged from outside,
 * through the frame counts of played sounds, which tell the wav files apart, the apps.log lines of
 * the started jars, the commands log and the robot memory. start lays the files the manager reads
 * and launches one process that every test shares; zRestart sorts last and relaunches it with
 * other settings. press and waitFor poll, so each step waits for its effect before the next one.
 */
package jp.galbevel.system;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.google.gson.Gson;

import jp.galbevel.RobotLib.CRobotMem;
import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.RobotLib.SoundTest;
import jp.galbevel.RobotLib.TestRobot;
import jp.galbevel.network.AppMngRequest;
import jp.galbevel.tool.Robot;

/**
 * SotaAppManager as the robot runs it: its own process, driven through menu.fifo and port 6495.
 * The alarm test goes first, so that the timed app has come and gone before the menu tests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppManagerTest {
	/**
	 * Base folder of the robot's files; every sound path and fifo below is built from it.
	 */
	static final String V = "/home/galbevel/vstonemagic/";
	static final String APPS = V + "app/jar/";
	static Process manager;
	static CRobotMem mem;

	/**
	 * Builds an empty jar whose manifest names SleepApp as main class and the test classes as
	 * class path, so each app entry starts a real process without app code of its own.
	 */
	static void jar(String dir, String name) throws Exception {
		new File(APPS + dir).mkdirs();
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "jp.galbevel.app.SleepApp");
		// toURI gives an absolute file URL, so the class path holds whatever folder the manager
		// starts the jar in.
		m.getMainAttributes().put(Attributes.Name.CLASS_PATH, new File("target/test-classes").toURI().toString());
		new JarOutputStream(new FileOutputStream(APPS + dir + "/" + name), m).close();
	}

	@BeforeClass
	public static void start() throws Exception {
		// Robot.reset must come first: it lays the robot's folders the writes below go into and
		// clears the recordings the tests read.
		Robot.reset();
		Robot.web();
		mem = TestRobot.connectedMem();
		// Without these the app log and volume of an earlier run would carry over into this one.
		new File(Robot.STATE, "apps.log").delete();
		new File(Robot.STATE, "volume").delete();
		Files.write(new File("/home/robot/robotmagic/update/lcc.conf").toPath(), "123456789045\n".getBytes());
		File voice = new File(Robot.STATE, "voice.wav");
		SoundTest.tone(voice, 1000);
		Files.write(new File("/home/galbevel/sotavoice/vad.ini").toPath(), ("wav=" + voice + "\n").getBytes());
		// Keeps the menu but hides the operation test and WPS items, which the settings test
		// relies on to find the QR item last.
		Files.write(new File("/var/sota/disableMenu.json").toPath(), "{\"all\":false,\"menu\":{\"opetest\":true,\"wps\":true}}".getBytes());
		jar("startapp", "start.jar");
		jar("menuapp", "menu.jar");
		jar("timedapp", "timed.jar");
		// The date trigger is formatted to the minute in the robot's time zone; one minute ahead
		// lets the alarm test, which waits up to 90 s, see it fire.
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		f.setTimeZone(CRobotUtil.getTimeZone());
		// Startup names the jar started at launch; app1 is started from the app menu, app2 is a
		// oneshot with a date trigger.
		Files.write(new File(APPS + "app.properties").toPath(), ("length=2\nStartup=startapp/start.jar\n"
				+ "app1.title=menu app\napp1.jar=menu.jar\napp1.workingdir=menuapp/\napp1.type=app\napp1.trigger=menu\n"
				+ "app2.title=timed app\napp2.jar=timed.jar\napp2.workingdir=timedapp/\napp2.type=oneshot\napp2.trigger=date\n"
				+ "app2.triggeroption=" + f.format(new Date(System.currentTimeMillis() + 60000)) + "\n").getBytes());
		startManager();
	}

	static void startManager() throws Exception {
		// Passes on the test JVM's class path and system properties so the manager reaches the
		// same sound output, web services and trust store; its output goes to
		// target/appmanager.log.
		manager = new ProcessBuilder("java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-Djna.library.path=" + System.getProperty("jna.library.path"), "-Djava.library.path=/usr/lib/jni",
				"-Dstub.sound.out=" + System.getProperty("stub.sound.out"), "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
				"-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"), "-Djavax.net.ssl.trustStorePassword=changeit",
				"-cp", System.getProperty("java.class.path"), "jp.galbevel.system.SotaAppManager")
				.redirectErrorStream(true).redirectOutput(new File("target/appmanager.log")).start();
		// Ready means a sound has played and the startup jar is running; that sound must be
		// exactly the one greeting.
		waitFor(() -> played().size() >= 1 && appsLog().contains("startapp started"));
		assertEquals(Robot.sounds(V + "power/ohayou.wav"), played());
	}

	@AfterClass
	public static void stop() throws Exception {
		manager.destroy();
		manager.waitFor();
		// Removes the menu settings so later test classes see the full menu.
		new File("/var/sota/disableMenu.json").delete();
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * Polls every 100 ms for up to 300 tries, about 30 seconds, then fails.
	 */
	static void waitFor(Check check) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (check.ok()) return;
			Thread.sleep(100);
		}
		fail("timed out");
	}

	static List<Long> played() throws Exception {
		return Robot.played();
	}

	static String appsLog() throws Exception {
		File f = new File(Robot.STATE, "apps.log");
		// A missing log reads as empty, so checks made before any app has started keep polling
		// instead of throwing.
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	/** Writes the command into menu.fifo and waits until n more sounds have played. */
	static List<Long> press(String cmd, int sounds) throws Exception {
		// Counted before writing, so the returned sublist holds only sounds this command caused.
		int before = played().size();
		Files.write(new File(V + "menu.fifo").toPath(), (cmd + "\n").getBytes());
		waitFor(() -> played().size() >= before + sounds);
		// The extra 300 ms lets any further sound the command triggers be recorded, so a command
		// that plays more than expected fails the equality checks.
		Thread.sleep(300);
		List<Long> all = played();
		return all.subList(before, all.size());
	}

	static Object send(AppMngRequest.SubRequestBase rq) throws Exception {
		return sendJson(rq.getJsonRequest());
	}

	/** A command that AppMngRequest has no request class for. */
	static Object send(String cmd) throws Exception {
		// Builds the envelope by hand: the command with an empty JSON object as its sub-request.
		AppMngRequest.JsonRequest rq = new AppMngRequest.JsonRequest();
		rq.cmd = cmd;
		rq.subjson = "{}";
		return sendJson(new Gson().toJson(rq));
	}

	static Object sendJson(String json) throws Exception {
		// One request per connection: a line of JSON out, then a single Java-serialised object
		// back.
		try (Socket s = new Socket("localhost", 6495)) {
			new PrintWriter(s.getOutputStream(), true).println(json);
			return new ObjectInputStream(s.getInputStream()).readObject();
		}
	}

	@Before
	public void clear() throws Exception {
		// Lets the last sounds and menu state of the previous test settle before this one counts
		// sounds.
		Thread.sleep(500);
	}

	@Test
	public void settingsMenuMovesThroughItemsAndRunsThem() throws Exception {
		// A long press of buttons 0 and 1 enters settings mode with two sounds; short presses of 1
		// and 0 then step forward and back through the items.
		assertEquals(Robot.sounds(V + "menu/Setting_Mode.wav", V + "menu/Description.wav"), press("CMD_BTN01L", 2));
		assertEquals(Robot.sounds(V + "menu/app_menu.wav"), press("CMD_BTN1S", 1));
		assertEquals(Robot.sounds(V + "menu/IP_Address.wav"), press("CMD_BTN1S", 1));
		assertEquals(Robot.sounds(V + "menu/app_menu.wav"), press("CMD_BTN0S", 1));
		assertEquals(Robot.sounds(V + "menu/End_Setting_Mode.wav"), press("CMD_BTN0S", 1));
		// hidden by disableMenu.json: no operation test and no WPS, so the last item is the QR code
		assertEquals(Robot.sounds(V + "menu/qr_setting.wav"), press("CMD_BTN0S", 1));
		press("CMD_BTN1S", 1);
		press("CMD_BTN1S", 1);
		assertEquals(Robot.sounds(V + "menu/IP_Address.wav"), press("CMD_BTN1S", 1));
		// Button 4 runs the item: one sound for each digit of the wlan0 address in the interfaces
		// file Robot.reset writes, the dots silent.
		assertEquals(Robot.sounds(V + "ipvoice/1.wav", V + "ipvoice/9.wav", V + "ipvoice/2.wav", V + "ipvoice/0.wav",
				V + "ipvoice/2.wav", V + "ipvoice/2.wav", V + "ipvoice/3.wav"), press("CMD_BTN4S", 7));

		press("CMD_BTN01L", 2);
		for (int i = 0; i < 5; i++) press("CMD_BTN1S", 1);
		// Written just before the item runs so that it is the version read; 2.1 comes out as two,
		// dot, one.
		Files.write(new File(V + "version").toPath(), "2.1\n".getBytes());
		assertEquals(Robot.sounds(V + "ipvoice/version.wav"), press("CMD_BTN0S", 1));
		assertEquals(Robot.sounds(V + "ipvoice/my_version_is.wav", V + "ipvoice/2.wav", V + "ipvoice/dot.wav", V + "ipvoice/1.wav",
				V + "ipvoice/serialcode_desu.wav"), press("CMD_BTN4S", 5));

		press("CMD_BTN01L", 2);
		assertEquals(Robot.sounds(V + "menu/Ending_Setting_Mode.wav"), press("CMD_BTN4S", 1));
		// idle again: the short buttons change the volume
		assertEquals(Robot.sounds(V + "volume/voice/volume6.wav"), press("CMD_BTN1S", 1));
		assertEquals(Robot.sounds(V + "volume/voice/volume5.wav"), press("CMD_BTN0S", 1));
		// Lowering the volume runs speakerctl.sh down, found in the commands log.
		assertTrue(Robot.commands().contains("speakerctl.sh down"));
	}

	@Test
	public void appMenuStartsAndStopsAnApp() throws Exception {
		// Enter settings, step to the app menu and open it; in it button 1 picks the first app and
		// button 4 starts it, each first saying the app's number.
		press("CMD_BTN01L", 2);
		press("CMD_BTN1S", 1);
		assertEquals(Robot.sounds(V + "menu/app_menu_select.wav"), press("CMD_BTN4S", 1));
		assertEquals(Robot.sounds(V + "ipvoice/1.wav"), press("CMD_BTN1S", 1));
		assertEquals(Robot.sounds(V + "ipvoice/1.wav", V + "menu/app_start.wav"), press("CMD_BTN4S", 2));
		waitFor(() -> appsLog().contains("menuapp started"));
		// A short press of buttons 0 and 1 ends the running app.
		assertEquals(Robot.sounds(V + "ipvoice/1.wav", V + "menu/app_end.wav"), press("CMD_BTN01S", 2));
		waitFor(() -> appsLog().contains("menuapp stopped"));
	}

	@Test
	public void buttonLockPowerOffAndSystemCommands() throws Exception {
		// A long press of 0, 1 and 4 toggles the button lock; while locked a short press only
		// plays the locked sound.
		assertEquals(Robot.sounds(V + "menu/lock_btn.wav"), press("CMD_BTN014L", 1));
		assertEquals(Robot.sounds(V + "menu/locked_btn.wav"), press("CMD_BTN1S", 1));
		assertEquals(Robot.sounds(V + "menu/unlock_btn.wav"), press("CMD_BTN014L", 1));
		// A long press of button 4 says goodnight and then asks for poweroff, looked for in the
		// commands log.
		assertEquals(Robot.sounds(V + "power/oyasumi.wav"), press("CMD_BTN4L", 1));
		waitFor(() -> Robot.commands().contains("poweroff"));

		// Commands that play nothing are pressed with a count of zero, so press only adds its 300
		// ms.
		press("STOP_STARTUP", 0);
		waitFor(() -> appsLog().contains("startapp stopped"));
		press("START_STARTUP", 0);
		// Splitting yields more than two parts only once the phrase appears twice: the launch and
		// this restart.
		waitFor(() -> appsLog().split("startapp started").length > 2);

		// One app in another folder; after RELOAD the same menu steps must start otherapp instead
		// of menuapp.
		Files.write(new File(APPS + "app.properties").toPath(), ("length=1\n"
				+ "app1.title=other\napp1.jar=menu.jar\napp1.workingdir=otherapp/\napp1.type=app\napp1.trigger=menu\n").getBytes());
		jar("otherapp", "menu.jar");
		press("RELOAD", 0);
		Thread.sleep(500);
		press("CMD_BTN01L", 2);
		press("CMD_BTN1S", 1);
		press("CMD_BTN4S", 1);
		press("CMD_BTN1S", 1);
		press("CMD_BTN4S", 2);
		waitFor(() -> appsLog().contains("otherapp started"));
		press("CMD_BTN01S", 2);

		assertEquals(Robot.sounds(V + "update/Starting_Update.wav"), press("SYSTEM_UPDATE", 1));
		waitFor(() -> Robot.commands().contains("systemctl start sotaupdate.service"));
	}

	@Test
	public void alarmAppStartsAtItsTimeAndOneshotStopsAfterTenSeconds() throws Exception {
		// Waits up to 90 s for the date trigger set one minute after startup; tests run in name
		// order, so this one runs first.
		for (int i = 0; i < 90 && !appsLog().contains("timedapp started"); i++) Thread.sleep(1000);
		assertTrue(appsLog().contains("timedapp started"));
		long started = System.currentTimeMillis();
		for (int i = 0; i < 150 && !appsLog().contains("timedapp stopped"); i++) Thread.sleep(100);
		assertTrue(appsLog().contains("timedapp stopped"));
		// More than 8 s between seeing the start and the stop, allowing for polling slack, shows
		// the oneshot ran its ten seconds instead of stopping at once.
		assertTrue(System.currentTimeMillis() - started > 8000);
	}

	@Test
	public void wavplayFifoPlaysAndStopsAplay() throws Exception {
		File wav = new File(Robot.STATE, "long.wav");
		SoundTest.tone(wav, 20000);
		// play,k1,path starts the file under key k1; stop,k1 below names the same key.
		Files.write(new File(V + "wavplay.fifo").toPath(), ("play,k1," + wav + "\n").getBytes());
		// The check waits for exactly two processes on that file and for aplay on the onbord
		// device in the commands log.
		waitFor(() -> aplays(wav) == 2 && Robot.commands().contains("aplay -D onbord " + wav + "\n"));
		Files.write(new File(V + "wavplay.fifo").toPath(), "stop,k1\n".getBytes());
		// After stop no process on that file may remain.
		waitFor(() -> aplays(wav) == 0);
	}

	@Test
	public void zRestartWithoutMenuSettingsOrAppCount() throws Exception {
		// Sorted last by its z, this test relaunches the manager with the menu unfiltered and
		// properties that give no length, and checks it still starts and shows every item.
		manager.destroy();
		manager.waitFor();
		Robot.reset();
		Files.write(new File("/var/sota/disableMenu.json").toPath(), "{\"all\":false}".getBytes());
		Files.write(new File(APPS + "app.properties").toPath(), "Startup=startapp/start.jar\n".getBytes());
		new File(Robot.STATE, "apps.log").delete();
		startManager();
		press("CMD_BTN01L", 2);
		// every item is there: the last one is WPS
		assertEquals(Robot.sounds(V + "menu/WPS_Connect.wav"), press("CMD_BTN0S", 1));
	}

	/**
	 * Counts live processes whose command line holds both aplay and the file's path; a process
	 * with no readable command line counts as no match.
	 */
	static long aplays(File wav) {
		return ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains("aplay")
				&& p.info().commandLine().orElse("").contains(wav.getPath())).count();
	}

	@Test
	public void controlServerLocksCachesAndRecognises() throws Exception {
		// Lock, convert and unlock over the socket mirror InterpLocker's calls; the answers come
		// back as the string OK and the address as a Short.
		AppMngRequest.InterpLockRequest lock = new AppMngRequest.InterpLockRequest();
		lock.key = "app";
		lock.ids = new Byte[] {6, 7};
		lock.isServo = true;
		assertEquals("OK", send(lock));
		AppMngRequest.InterpConvKey2Addr conv = new AppMngRequest.InterpConvKey2Addr();
		conv.key = "app";
		Short addr = (Short) send(conv);
		// the manager's writes reach the controller on its own connection
		waitFor(() -> addr.equals(mem.InterpServoPosTriggerPointer.get(6)) && addr.equals(mem.InterpServoTorqeTriggerPointer.get(7)));
		AppMngRequest.InterpUnLockRequest unlock = new AppMngRequest.InterpUnLockRequest();
		unlock.key = "app";
		unlock.ids = lock.ids;
		unlock.isServo = true;
		assertEquals("OK", send(unlock));
		waitFor(() -> !addr.equals(mem.InterpServoPosTriggerPointer.get(6)));
		conv.key = "nobody";
		// An unknown key answers null instead of an address.
		assertNull(send(conv));

		AppMngRequest.TTSPutCacheRequest put = new AppMngRequest.TTSPutCacheRequest();
		put.text = "hello";
		put.file = V + "power/ohayou.wav";
		assertEquals("OK", send(put));
		AppMngRequest.TTSGetCacheRequest get = new AppMngRequest.TTSGetCacheRequest();
		get.text = "hello";
		String cached = (String) send(get);
		// The path returned must hold the same bytes as the file that was put.
		assertArrayEquals(Files.readAllBytes(new File(put.file).toPath()), Files.readAllBytes(new File(cached).toPath()));
		get.text = "not cached";
		assertEquals("NG", send(get));

		// The button lock requested over the socket has the same effect as the long press.
		assertEquals("OK", send(new AppMngRequest.ButtonLockRequest()));
		assertEquals(Robot.sounds(V + "menu/locked_btn.wav"), press("CMD_BTN1S", 1));
		assertEquals("OK", send(new AppMngRequest.ButtonUnLockRequest()));

		// recognition: the eyes turn to the speech colours, the audio reaches the server, which
		// refuses for want of a licence
		AtomicBoolean speechColours = new AtomicBoolean();
		// Polls every 10 ms, up to 500 tries, for 255 on channel 9 and 200 on channel 10 while the
		// ASR request runs on the test thread.
		Thread eyes = new Thread(() -> {
			for (int i = 0; i < 500 && !speechColours.get(); i++) {
				speechColours.set(Short.valueOf((short) 255).equals(mem.InterpLEDOutput.get(9))
						&& Short.valueOf((short) 200).equals(mem.InterpLEDOutput.get(10)));
				CRobotUtil.wait(10);
			}
		});
		eyes.start();
		AppMngRequest.ASRRequest asr = new AppMngRequest.ASRRequest();
		asr.timeout = 10000;
		int before = played().size();
		assertNull(send(asr));
		eyes.join();
		assertTrue(speechColours.get());
		assertTrue(Robot.webLog().contains("SpeechrecogHttpServerLimit 32000 bytes of audio"));
		List<Long> all = played();
		assertEquals(Robot.sounds(V + "menu/voicelicense_error_noting.wav"), all.subList(before, all.size()));

		// VAD_STOP_DETECT answers NG here.
		assertEquals("NG", send(AppMngRequest.VAD_STOP_DETECT));
		// served to the robot's own apps only
		java.net.InetAddress outside = java.net.NetworkInterface.networkInterfaces().flatMap(java.net.NetworkInterface::inetAddresses)
				.filter(a -> a instanceof java.net.Inet4Address && !a.isLoopbackAddress()).findFirst().orElse(null);
		// Only a host with a non-loopback IPv4 address can check this; a refused connection
		// passes, an accepted one fails.
		if (outside != null) {
			try (Socket s = new Socket(outside, 6495)) {
				fail("port 6495 answers on " + outside);
			} catch (java.net.ConnectException e) {
			}
		}
		// Counted before the request, so the wait passes only on a new sotaupdate.service entry.
		int updates = Robot.commands().split("sotaupdate.service").length;
		assertEquals("OK", send(AppMngRequest.SYSTEM_UPDATE));
		waitFor(() -> Robot.commands().split("sotaupdate.service").length > updates);
	}
}
