/*
 * Exercises camera capture, face detection, registering users, still pictures and head tracking,
 * using frames served through Frames.show and a motion object connected through TestRobot. Before
 * each test the robot state is reset, the motion object is initialised and the face feature list
 * directory is emptied. After each test the face image files are deleted, so users and images from
 * one test do not carry into the next. The frames are white (value 230) with a checkered dark box
 * wherever a face should be, and detection is expected to report that box as the face rectangle.
 */
package jp.galbevel.camera;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jp.galbevel.RobotLib.CRobotMem;
import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.RobotLib.CSotaMotion;
import jp.galbevel.RobotLib.TestRobot;
import jp.galbevel.tool.Robot;

public class CameraTest {
	/**
	 * Left, top, right, bottom: a 200 by 240 box at (220, 140), the rectangle detection is later
	 * expected to report.
	 */
	static final int[] FACE = {220, 140, 420, 380};
	CSotaMotion motion;

	@Before
	public void reset() throws Exception {
		Robot.reset();
		CRobotMem mem = TestRobot.connectedMem();
		motion = new CSotaMotion(mem);
		assertTrue(motion.InitRobot_Sota());
		// The directory must exist, since listFiles returns null when it does not.
		for (File f : new File(FaceDetectLib.FACEFEATURE_LIST_DIR).listFiles()) f.delete();
	}

	@After
	public void clean() throws Exception {
		Frames.deleteFaceImages();
	}

	@Test
	public void captureSnapsSavesAndResizes() throws Exception {
		byte[] frame = Frames.face(FACE);
		Frames.show(frame);
		CameraCapture gray = new CameraCapture(CameraCapture.CAP_IMAGE_SIZE_VGA, CameraCapture.CAP_FORMAT_BYTE_GRAY);
		gray.openDevice("/dev/video0");
		gray.snap();
		assertArrayEquals(frame, gray.getImageRawData());
		byte[] small = gray.getResizedGrayImage(320, 240);
		assertEquals(320 * 240, small.length);
		// Halving to 320 by 240 keeps the corner at the background 230. Pixel (160, 130) maps to
		// about (320, 260) in the full frame, inside the face box, where values are 10 or 70, so
		// it is below 80.
		assertEquals(230, small[0] & 0xff);
		assertTrue((small[130 * 320 + 160] & 0xff) < 80);
		File out = File.createTempFile("snap", "");
		gray.saveImage(out.getPath());
		// For a grey capture, saveImage appends ".png" to the path it is given.
		assertEquals(230, ImageIO.read(new File(out.getPath() + ".png")).getRaster().getSample(0, 0, 0));
		gray.close();

		CameraCapture bgr = new CameraCapture(640, 480, CameraCapture.CAP_FORMAT_3BYTE_BGR);
		bgr.openDevice("/dev/video0");
		bgr.snap();
		assertEquals(640 * 480 * 3, bgr.getImageRawData().length);
		bgr.saveImage(out.getPath() + "bgr");
		// Band 1 of the BGR image, green, holds the corner's grey value 230.
		assertEquals(230, ImageIO.read(new File(out.getPath() + "bgr.png")).getRaster().getSample(0, 0, 1));
		bgr.close();

		CameraCapture yuv = new CameraCapture(CameraCapture.CAP_IMAGE_SIZE_QVGA, CameraCapture.CAP_FORMAT_YUV2);
		yuv.openDevice("/dev/video0");
		yuv.snap();
		yuv.saveImage(out.getPath() + "yuv");
		byte[] raw = Files.readAllBytes(new File(out.getPath() + "yuv.yuv").toPath());
		assertEquals(320 * 240 * 2, raw.length);
		// Two bytes per pixel: luma first, then chroma, so a grey pixel gives 230 followed by the
		// neutral 128.
		assertEquals(230, raw[0] & 0xff);
		assertEquals(128, raw[1] & 0xff);
		yuv.close();

		CameraCapture mjpg = new CameraCapture(CameraCapture.CAP_IMAGE_SIZE_VGA, CameraCapture.CAP_FORMAT_MJPG);
		mjpg.openDevice("/dev/video0");
		mjpg.snap();
		// The MJPG capture decodes the JPEG copy that Frames.show writes next to the PGM.
		BufferedImage decoded = mjpg.RawtoBufferedImage();
		assertEquals(640, decoded.getWidth());
		mjpg.saveImage(out.getPath() + "mjpg");
		assertTrue(new File(out.getPath() + "mjpg.jpg").length() > 0);
		mjpg.close();

		// With the camera setting removed, openDevice must throw IOException with exactly this
		// message.
		Frames.noCamera();
		try {
			new CameraCapture(CameraCapture.CAP_IMAGE_SIZE_VGA, CameraCapture.CAP_FORMAT_BYTE_GRAY).openDevice("/dev/video0");
			fail("opened without a camera");
		} catch (IOException e) {
			assertEquals("can not open video device", e.getMessage());
		}
	}

	@Test
	public void faceDetectionFindsTheFaceAndUsersRoundTrip() throws Exception {
		Frames.show(Frames.face(FACE));
		CRoboCamera cam = new CRoboCamera("/dev/video0", motion);
		// not started yet: nothing detected, for no time
		assertFalse(cam.getDetectResult().isDetect());
		assertEquals(0, cam.getDetectDuration());
		assertEquals(0, cam.getNotDetectDuration());
		cam.setEnableBlinkDetect(true);
		cam.setEnableAgeSexDetect(true);
		cam.StartFaceDetect();
		// Gives the detection task half a second to process frames.
		CRobotUtil.wait(500);
		FaceDetectResult result = cam.getDetectResult();
		assertTrue(result.isDetect());
		// Rectangle takes x, y, width, height: 420 - 220 = 200 wide and 380 - 140 = 240 high.
		assertEquals(new Rectangle(220, 140, 200, 240), result.getRect(0));
		assertEquals(0, result.getAngleYaw(), 2);
		assertEquals(0, result.getAnglePitch(), 2);
		assertEquals(0, result.getAngleRoll(), 2);
		assertTrue(result.getSmile() > 90);
		assertTrue(result.isBlinkDetect());
		// 100 * 280 / 640 is 43 in integer division, so the expected age is 53.
		assertEquals("eyes 100 px apart", 10 + 100 * 280 / 640, result.getAge());
		assertTrue(result.isMale());
		assertNotNull(result.getFacefuture());

		FaceDetectLib.FaceUser user = cam.getUser(result);
		assertTrue(user.isNewUser());
		user.setName("Taro");
		assertTrue(cam.addUser(user));
		FaceDetectLib.FaceUser known = cam.getUser(cam.getDetectResult());
		assertEquals("Taro", known.getName());
		assertEquals(100, known.getScore());
		assertEquals(1, known.getCountMeet_All());
		// A new FaceDetectLib reads the stored list, so this checks that the user was saved, not
		// only held in memory.
		assertEquals(1, new FaceDetectLib(0).getUsers().size());
		// saving the list again keeps what changed since: Taro has been met once
		cam.removeUser("nobody");
		assertEquals(1, new FaceDetectLib(0).getUsers().get(0).getCountMeet_All());

		// another face, dark stripes in a square, is not taken for the registered user
		byte[] striped = Frames.face(null);
		for (int y = 100; y < 340; y++) {
			// Horizontal stripes 20 px tall, alternating 10 and 70, filling a 240 by 240 square
			// from (200, 100).
			for (int x = 200; x < 440; x++) striped[y * Frames.W + x] = (byte) ((y - 100) / 20 % 2 == 0 ? 10 : 70);
		}
		Frames.show(striped);
		Rectangle square = new Rectangle(200, 100, 240, 240);
		// Up to ten reads, since the detection task may still report the previous frame.
		for (int i = 0; i < 10 && !square.equals(result.getRect(0)); i++) result = cam.getDetectResult();
		assertEquals(square, result.getRect(0));
		assertTrue(cam.getUser(result).isNewUser());
		cam.removeUser("Taro");
		assertEquals(0, new FaceDetectLib(0).getUsers().size());

		Frames.show(Frames.face(null));
		// Polls until the blank frame is reported as having no face.
		for (int i = 0; i < 10 && result.isDetect(); i++) result = cam.getDetectResult();
		assertFalse(result.isDetect());
		assertEquals(0, result.getFaceNum());
		cam.StopFaceDetect();
		assertFalse(cam.isAliveFaceDetectTask());
	}

	@Test
	public void stillPictures() throws Exception {
		Frames.show(Frames.face(FACE));
		CRoboCamera cam = new CRoboCamera("/dev/video0", motion);
		cam.initStill(new CameraCapture(CameraCapture.CAP_IMAGE_SIZE_VGA, CameraCapture.CAP_FORMAT_3BYTE_BGR));
		File still = File.createTempFile("still", "");
		cam.StillPicture(still.getPath());
		assertEquals(640, ImageIO.read(new File(still.getPath() + ".png")).getWidth());
		BufferedImage image = cam.StillPicture();
		assertEquals(230, image.getRaster().getSample(0, 0, 0));
		assertEquals(0, motion.robomem.InterpLEDTriggerPointer.get(8) - motion.robomem.InterpLEDTriggerPointer.get(0));
		CRoboCamera.saveImage(image, still.getPath() + "saved", false);
		File saved = new File(still.getPath() + "saved.jpg");
		// Waits up to five seconds for the file to appear, then 200 ms more so the writing can
		// finish before it is read.
		for (int i = 0; i < 50 && !saved.exists(); i++) Thread.sleep(100);
		Thread.sleep(200);
		assertEquals(480, ImageIO.read(saved).getHeight());
		cam.closeCapture();
		assertFalse(cam.isCaptureOpen());
	}

	@Test
	public void faceTrackingTurnsTheHeadTowardsTheFace() throws Exception {
		// A 160 by 160 box centred at (520, 120) in the 640 by 480 frame.
		Frames.show(Frames.face(new int[] {440, 40, 600, 200}));
		motion.ServoOn();
		CRoboCamera cam = new CRoboCamera("/dev/video0", motion);
		cam.StartFaceTraking();
		CRobotUtil.wait(500);
		FaceDetectResult result = cam.getDetectResult();
		assertTrue(result.isDetect());
		assertEquals("age and sex are off unless asked for", -1, result.getAge());
		cam.getDetectResult();
		cam.StopFaceTraking();
		// first PD step: the face is 200 px right of and 120 px above the centre
		Short[] pos = motion.getReadpos();
		// Readings 5 and 6 must have moved negative, but only within these limits.
		assertTrue(pos[5] < -100);
		assertTrue(pos[5] >= -900);
		assertTrue(pos[6] < 0);
		assertTrue(pos[6] >= -300);
	}

	@Test
	public void focusScoreOfAnImageThatCannotBeReadIsZero() {
		System.loadLibrary(org.opencv.core.Core.NATIVE_LIBRARY_NAME);
		// An unreadable file and bytes that are not a valid JPEG both score 0.
		assertEquals(0, OpenCVHelper.getFocusScore("/nonexistent.jpg", 640, 480), 0);
		assertEquals(0, OpenCVHelper.getFocusScorefromJpegBuf(new byte[] {1, 2, 3}, 640, 480), 0);
	}

	@Test
	public void faceAngleMoveScores() {
		FaceDetectResult r = new FaceDetectResult();
		r.log_Pitch = new Integer[] {1, 4, 2};
		r.log_Yaw = new Integer[] {5};
		// For pitch 1, 4, 2 the expected 9 + 4 equals the squared steps (4-1)² + (2-4)². A log
		// with one yaw entry and an empty roll log both give 0.
		assertEquals(9 + 4, r.getAnglePitchMoveScore());
		assertEquals(0, r.getAngleYawMoveScore());
		assertEquals(0, r.getAngleRollMoveScore());
	}
}
