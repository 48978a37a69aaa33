/*
 * Tests setup by QR code and by WPS. Frames.qr puts a code in front of the camera, and
 * ConnectWifiQRCode.QRProc reads it and returns the code's type, or null when it fails. Each case
 * then checks the commands run, the settings stored and the sounds played. Before each test the
 * state is reset, the motion object connected, the ap setting removed, and a gateway and a
 * SCANNING wpa state set, which single cases override. lastPlayed lets a case check only the final
 * sounds.
 */
package jp.galbevel.config;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.RobotLib.CSotaMotion;
import jp.galbevel.RobotLib.TestRobot;
import jp.galbevel.camera.Frames;
import jp.galbevel.tool.Robot;
import jp.galbevel.tool.SotaSettings;
import stub.WebServices;

public class WifiSetupTest {
	static final String R = "/home/robot/robotmagic/";
	static final String V = "/home/galbevel/vstonemagic/";
	static final File EDISON = new File(R + "vsmd_edison");
	CSotaMotion motion;

	@Before
	public void reset() throws Exception {
		Robot.reset();
		Robot.web();
		motion = new CSotaMotion(TestRobot.connectedMem());
		assertTrue(motion.InitRobot_Sota());
		new File(Robot.STATE, "ap").delete();
		Robot.setting("gateway", "192.0.2.1");
		Robot.setting("wpa_state", "SCANNING");
	}

	List<Long> lastPlayed(int n) throws Exception {
		List<Long> played = Robot.played();
		// The last n sounds, or all of them when fewer were played.
		return played.subList(Math.max(0, played.size() - n), played.size());
	}

	@Test
	public void wifiCodeJoinsTheNetworkAndValidatesIt() throws Exception {
		Frames.show(Frames.qr("WIFI:S:robotnet;P:secret;T:WPA;"));
		assertEquals("WIFI", ConnectWifiQRCode.QRProc(motion));
		// The S, P and T fields are passed to wlan.sh, each in quotes.
		assertTrue(Robot.commands().contains("wlan.sh  \"robotnet\"  \"secret\"  \"WPA\""));
		assertEquals(Robot.sounds(R + "wps/qrok.wav", R + "wps/connected.wav"), Robot.played());

		Robot.reset();
		// Without a gateway the connection cannot be confirmed, so connect_error plays.
		new File(Robot.STATE, "gateway").delete();
		Frames.show(Frames.qr("WIFI:S:robotnet;P:secret;T:WPA;"));
		assertNull(ConnectWifiQRCode.QRProc(motion));
		assertEquals(Robot.sounds(R + "wps/connect_error.wav"), lastPlayed(1));

		// a password with colons; then a gateway that loses every ping
		Robot.reset();
		Robot.setting("gateway", "192.0.2.1");
		// Makes every ping to the gateway fail.
		Robot.setting("offline", "");
		Frames.show(Frames.qr("WIFI:S:robotnet;P:se:cr:et;T:WPA;"));
		assertNull(ConnectWifiQRCode.QRProc(motion));
		// The colons in the P field stay in the password.
		assertTrue(Robot.commands().contains("wlan.sh  \"robotnet\"  \"se:cr:et\"  \"WPA\""));
		assertEquals(Robot.sounds(R + "wps/connect_error.wav"), lastPlayed(1));
	}

	@Test
	public void ipCodesStoreAndApplyTheSettings() throws Exception {
		Frames.show(Frames.qr("DYNAMIC_IP:"));
		assertEquals("DYNAMIC_IP", ConnectWifiQRCode.QRProc(motion));
		assertFalse(SotaSettings.getInstance().getSotaSettings().enableStaticIP);
		assertTrue(Robot.commands().contains("systemctl restart wpa_supplicant"));
		assertEquals(Robot.sounds(R + "wps/qr_dynamic_ip.wav"), Robot.played());

		Robot.reset();
		// With the vsmd_edison file present the settings go through staticip_edison.sh; it is
		// removed in finally so later cases take the other path.
		EDISON.createNewFile();
		try {
			Frames.show(Frames.qr("STATIC_IP:I:192.0.2.60;M:255.255.255.0;B:192.0.2.255;G:192.0.2.1;"));
			assertEquals("STATIC_IP", ConnectWifiQRCode.QRProc(motion));
		} finally {
			EDISON.delete();
		}
		assertTrue(SotaSettings.getInstance().getSotaSettings().enableStaticIP);
		assertEquals("192.0.2.255", SotaSettings.getInstance().getSotaSettings().staticIP.broadcast);
		// The I, M, G and B fields become -i, -m, -g and -b.
		assertTrue(Robot.commands().contains("staticip_edison.sh -i 192.0.2.60 -m 255.255.255.0 -g 192.0.2.1 -b 192.0.2.255"));
		assertEquals(Robot.sounds(R + "wps/qr_static_ip.wav"), Robot.played());
		// Clears the stored settings, so the next case starts with static IP off.
		SotaSettings.getInstance().setSotaSettings(new jp.galbevel.tool.SotaSettingsParam());

		// on the Raspberry Pi no static address is set: the code is not reported as done
		assertNull(ConnectWifiQRCode.QRProc(motion));
		assertFalse(SotaSettings.getInstance().getSotaSettings().enableStaticIP);
	}

	@Test
	public void registrationCodesPostToTheWebDataApi() throws Exception {
		// lcc.conf gets the serial code the web service issues for "robot".
		Files.write(new File(R + "update/lcc.conf").toPath(), (WebServices.serialCode("robot") + "\n").getBytes());
		Robot.setting("ap", "robotnet");
		// An owner id that differs from run to run, so an earlier run's registration cannot count
		// as already done.
		long owner = System.nanoTime() % 1000000;
		Frames.show(Frames.qr("USER_REG:I:" + owner + ";N:hanako;"));
		assertEquals("USER_REG", ConnectWifiQRCode.QRProc(motion));
		assertTrue(Robot.webLog().contains("USER_REG"));
		// The nickname shows escaped, as JSON held inside a string in the posted body.
		assertTrue(Robot.webLog().contains("\\\"nickname\\\":\\\"hanako\\\""));
		assertEquals(Robot.sounds(R + "wps/user_reg.wav", R + "wps/reg_ok.wav"), lastPlayed(2));

		Robot.reset();
		Robot.setting("ap", "robotnet");
		// The same frame is still shown: a second registration plays reg_already and still returns
		// USER_REG.
		assertEquals("USER_REG", ConnectWifiQRCode.QRProc(motion));
		assertEquals(Robot.sounds(R + "wps/reg_already.wav"), lastPlayed(1));

		Robot.reset();
		Robot.setting("ap", "robotnet");
		Frames.show(Frames.qr("FRIEND_REG:C:" + WebServices.serialCode("friend") + ";"));
		assertEquals("FRIEND_REG", ConnectWifiQRCode.QRProc(motion));
		assertEquals(Robot.sounds(R + "wps/friend_reg.wav", R + "wps/reg_ok.wav"), lastPlayed(2));

		Robot.reset();
		Robot.setting("ap", "robotnet");
		// A serial code the web service did not issue is refused.
		Frames.show(Frames.qr("FRIEND_REG:C:123456789000;"));
		assertNull(ConnectWifiQRCode.QRProc(motion));
		assertEquals(Robot.sounds(R + "wps/reg_error.wav"), lastPlayed(1));

		Robot.reset();
		Robot.setting("ap", "robotnet");
		Frames.show(Frames.qr("USER_REG:N:hanako;"));
		assertNull(ConnectWifiQRCode.QRProc(motion));
		assertEquals(Robot.sounds(R + "wps/user_reg.wav", R + "wps/reg_error.wav"), lastPlayed(2));
	}

	@Test
	public void noCodeOrNoCamera() throws Exception {
		// A plain white frame holds no code, so qrng plays.
		Frames.show(Frames.face(null));
		assertNull(ConnectWifiQRCode.QRProc(motion));
		assertEquals(Robot.sounds(R + "wps/qrng.wav"), Robot.played());

		Robot.reset();
		Frames.noCamera();
		assertNull(ConnectWifiQRCode.QRProc(motion));
		assertEquals(Robot.sounds(R + "menu/camera_error.wav"), Robot.played());
	}

	@Test
	public void wpsWaitsForTheConnectionAndAnAddress() throws Exception {
		Robot.setting("wpa_state", "COMPLETED");
		long start = System.currentTimeMillis();
		assertTrue(new ConnectWifiWPS(null).exec());
		// With the state COMPLETED from the start, exec must return well within ten seconds.
		assertTrue("the address is there at once", System.currentTimeMillis() - start < 10000);
		assertEquals(Robot.sounds(V + "wps/connected.wav"), Robot.played());
		String cmds = Robot.commands();
		assertTrue(cmds.indexOf("wps_start.sh") < cmds.indexOf("wps_end.sh"));

		Robot.reset();
		Robot.setting("wpa_state", "INACTIVE");
		assertFalse(new ConnectWifiWPS(null).exec());
		assertEquals(Robot.sounds(V + "wps/connect_error.wav"), Robot.played());
		// wps_end.sh still runs when the connection fails.
		assertTrue(Robot.commands().contains("wps_end.sh"));

		// wpa_supplicant does not answer at first: the polling goes on
		Robot.setting("wpa_state", "");
		// After two seconds the state turns COMPLETED. exec must keep polling through the empty
		// answers until then, and succeed.
		new Thread(() -> {
			CRobotUtil.wait(2000);
			try {
				Robot.setting("wpa_state", "COMPLETED");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		assertTrue(new ConnectWifiWPS(null).exec());
	}
}
