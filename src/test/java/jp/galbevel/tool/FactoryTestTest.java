/*
 * Runs the factory test programs as separate JVMs in the operation test folder, with a wav file as
 * microphone input and a frame shown to the camera. Each run must exit with 0, and the test then
 * checks the sounds played, in order, and the LED output. Before every test the recordings are
 * cleared and the controller started.
 */
package jp.galbevel.tool;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import jp.galbevel.RobotLib.CRobotMem;
import jp.galbevel.RobotLib.SoundTest;
import jp.galbevel.RobotLib.TestRobot;
import jp.galbevel.camera.Frames;

/** The factory tests as SotaOperationTest starts them: in their folder, against the stand-ins. */
public class FactoryTestTest {
	static final String T = "/home/galbevel/vstonemagic/operation_test/sound/";
	static final String S = "/home/robot/robotmagic/operation_test/sound/";

	@Before
	public void reset() throws Exception {
		Robot.reset();
		TestRobot.controller();
	}

	static void run(String main, File mic) throws Exception {
		Process p = new ProcessBuilder("java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-Djna.library.path=" + System.getProperty("jna.library.path"), "-Djava.library.path=/usr/lib/jni",
				"-Dstub.sound.out=" + System.getProperty("stub.sound.out"), "-Dstub.sound.in=" + mic,
				"-cp", System.getProperty("java.class.path"), main)
				.directory(new File("/home/galbevel/vstonemagic/operation_test")).inheritIO().start();
		// Any exit code but 0 fails the test.
		assertEquals(0, p.waitFor());
	}

	@Test
	public void servoSoundTestPassesWithQrCodeFaceAndMicrophone() throws Exception {
		File mic = File.createTempFile("mic", ".wav");
		SoundTest.tone(mic, 6000);
		Frames.show(Frames.qr("http://www.maker.example/"));
		run("jp.galbevel.tool.ServoSoundTest", mic);
		List<Long> played = Robot.played();
		assertEquals(Robot.sounds(T + "ok.wav", S + "start_cam_test.wav", S + "QR_OK.wav", S + "start_face_test.wav",
				S + "face_ok.wav", T + "start_rec_test.wav"), played.subList(0, 6));
		// The recording played back is 5 * 16000 frames, five seconds at 16 kHz, followed by the
		// end sound.
		assertEquals(Arrays.asList(5 * 16000L, Robot.frames(S + "end_test.wav")), played.subList(6, 8));
		// The recording is deleted once the program ends.
		assertFalse(new File("/var/sota/test_rec.wav").exists());
	}

	@Test
	public void servoSoundTestReportsWhatItCannotSee() throws Exception {
		// With this frame both the QR step and the face step report errors.
		Frames.show(Frames.face(null));
		run("jp.galbevel.tool.ServoSoundTest", File.createTempFile("mic", ".wav"));
		assertEquals(Robot.sounds(T + "ok.wav", S + "start_cam_test.wav", S + "QR_ERROR.wav", S + "start_face_test.wav",
				S + "face_error.wav"), Robot.played().subList(0, 5));
		// the failed camera test leaves the eyes red
		CRobotMem mem = TestRobot.connectedMem();
		// Red here means 255 on channel 8 and 0 on channel 9.
		assertEquals(255, (short) mem.InterpLEDOutput.get(8));
		assertEquals(0, (short) mem.InterpLEDOutput.get(9));
	}

	@Test
	public void originCheckReportsTheServosOffsets() throws Exception {
		run("jp.galbevel.tool.SotaServoOriginCheck", File.createTempFile("mic", ".wav"));
		assertEquals(Robot.sounds(T + "ok.wav"), Robot.played());
	}
}
