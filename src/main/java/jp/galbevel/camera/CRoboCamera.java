/*
 * Wraps a camera device and a robot's head servos to run face detection on two threads. A capture
 * thread snaps frames and passes raw bytes to the detection library, whose listener hands each
 * result to a one-slot queue. A worker thread takes each result, adds parts, smile, blink, age/sex
 * and feature data, and can steer head pitch and yaw toward the face or sweep to search for one.
 * It then puts a clone into a ten-slot queue that getDetectResult drains. Still pictures use the
 * same capture field, and registered users are matched by feature score and saved through the
 * library.
 */
package jp.galbevel.camera;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import jp.pux.lib.PFDRLibrary;
import jp.pux.lib.PFIDLibrary;
import jp.galbevel.RobotLib.CCommUMotion;
import jp.galbevel.RobotLib.CRobotMotion;
import jp.galbevel.RobotLib.CRobotPose;
import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.RobotLib.CSotaMotion;

import org.opencv.core.Core;

/**
 * Camera access with face detection, face tracking and still pictures.
 * 
 * User registration is stored with {@link FaceDetectLib#saveUserList()}.
 * 
 */
public class CRoboCamera {
	private static final String TAG = "CRoboCamera";
	private CRobotMotion motion = null;
	private CameraCapture cap = null;
	/**
	 * Replaced by the constructor argument in init; the capture is opened from this path.
	 */
	private String capdevice = "/dev/video0";
	/**
	 * Set true and false only by the capture thread's run, and read by isAliveFaceDetectTask.
	 */
	boolean facedetectalive = false;

	private FaceDetectLib flib = null;

	private FaceDetectTask faceDetectTask;
	private FaceDetectSubTask faceDetectSubTask;
	private Thread faceDetectThread = null;
	private Thread faceDetectSubThread = null;

	private boolean enable_smile = true;
	private boolean enable_age_and_sex = false;
	private boolean enable_blink = false;
	private boolean enable_Traking = false;
	private boolean enable_FaceSearch = true;
	/**
	 * Used both as servo IDs and, minus one, as indexes into the array from getReadpos.
	 */
	private byte SERVO_PITCH_ID = CSotaMotion.SV_HEAD_P;
	private byte SERVO_YAW_ID = CSotaMotion.SV_HEAD_Y;

	/**
	 * Tracking clamp limits in servo units, reset per robot type in init.
	 */
	private int FaceTrack_YawMax = 900;
	private int FaceTrack_YawMin = -900;

	private int FaceTrack_PitchMax = 300;
	private int FaceTrack_PitchMin = -300;

	/**
	 * Start times of the current detected or undetected streak, written by the worker thread and
	 * subtracted from now by the duration getters.
	 */
	private long TimeOfStartNotDetect = 0;
	private long TimeOfStartDetect = 0;
	private boolean LastDetection = false;

	public CRoboCamera(String dev, CSotaMotion mot) {
		init(dev, mot);
	}

	public CRoboCamera(String dev, CRobotMotion mot) {
		init(dev, mot);
	}

	/**
	 * Each construction registers another shutdown hook and loads the OpenCV native library before
	 * any capture is opened.
	 */
	private void init(String dev, CRobotMotion mot) {
		Runtime.getRuntime().addShutdownHook(new Shutdown());
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		capdevice = dev;

		motion = mot;

		CRobotUtil.Log(TAG, mot.getClass().toString());
		// Matches on the text of the runtime class name, so a motion class whose name contains
		// neither string keeps the Sota values from the field initialisers.
		if (mot.getClass().toString().indexOf("CSotaMotion") >= 0) {
			// Sotaの場合
			SERVO_PITCH_ID = CSotaMotion.SV_HEAD_P;
			SERVO_YAW_ID = CSotaMotion.SV_HEAD_Y;

			FaceTrack_YawMax = 900;
			FaceTrack_YawMin = -900;

			FaceTrack_PitchMax = 300;
			FaceTrack_PitchMin = -300;
		} else if (mot.getClass().toString().indexOf("CCommUMotion") >= 0) {
			// CommUの場合
			SERVO_PITCH_ID = CCommUMotion.SV_HEAD_P;
			SERVO_YAW_ID = CCommUMotion.SV_HEAD_Y;

			FaceTrack_YawMax = 900;
			FaceTrack_YawMin = -900;
			FaceTrack_PitchMax = 200;
			FaceTrack_PitchMin = -200;
		}
	}

	/**
	 * Runs at JVM exit and stops the threads before the library and the camera are released.
	 */
	class Shutdown extends Thread {
		@Override
		public void run() {
			StopFaceDetect();
			uninitFaceDetect();
			closeCapture();
		}
	}

	private boolean openCapture(CameraCapture capture) {
		// cap is assigned before the device is opened, so after an IOException isCaptureOpen still
		// returns true.
		cap = capture;
		try {
			cap.openDevice(capdevice);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void closeCapture() {
		if (cap != null)
			cap.close();
		cap = null;
	}

	/**
	 * Reports only whether a capture object is held, not whether its device opened.
	 */
	public boolean isCaptureOpen() {
		if (cap != null)
			return true;
		return false;
	}

	/**
	 * 画像処理ライブラリ等の初期化を行う
	 */
	private void initFaceDetect(FaceDetectUpdateListener listener) {
		// Called only while flib is null, so the library and its listener are set up once per
		// instance and reused by later starts.
		flib = new FaceDetectLib(0, 0);

		flib.initFaceDetect();
		flib.initPartsDetect();
		flib.initSmile();
		flib.initBlinkDetect();
		flib.initAgeandSex();
		flib.addFaceDetectListener(listener);
		flib.initFaceFeature();
		return;
	}

	/**
	 * Start Face Tracking.
	 * Same as {@link #StartFaceDetect()} plus that servo-motors are moved to follow the face.
	 * To end, use {@link #StopFaceTraking()}.
	 */
	public void StartFaceTraking() {
		// Seeds pitch and yaw from the servos' read positions so tracking corrections start from
		// the real head pose. The zeroed errors make the first D term equal to the first pixel
		// error.
		enable_Traking = true;
		Short[] deg = motion.getReadpos();
		pitch = deg[SERVO_PITCH_ID - 1];
		yaw = deg[SERVO_YAW_ID - 1];
		old_pitch = 0;
		old_yaw = 0;
		StartFaceDetectProc();
	}
	/**
	 * Start Face Detection.
	 * Use {@link #StopFaceDetect()} to end.
	 */
	public void StartFaceDetect() {
		// Clearing the flag makes the worker skip the servo lock, FaceTrack and FaceSearch.
		enable_Traking = false;
		StartFaceDetectProc();
	}

	public void StopFaceTraking() {
		StopFaceDetect();
	}

	/**
	 * Each round sleeps 100 ms, then raises the break flag and wakes the worker, until the capture
	 * thread exits. That happens on its next loop check, after its 75 ms sleep. Nothing happens
	 * when no detection was started.
	 */
	public void StopFaceDetect() {
		if (faceDetectTask != null) {
			while (faceDetectThread.isAlive()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				faceDetectTask.do_break = true;
				faceDetectSubTask.end();
			}
			// the capture thread may have ended by itself, after a snap error
			faceDetectSubTask.end();
			faceDetectTask = null;
			faceDetectThread = null;
		}
	}

	public void uninitFaceDetect() {
		if (flib != null)
			flib.uninit();
	}

	/**
	 * Reflects the capture thread only; the worker thread may still be running.
	 */
	public boolean isAliveFaceDetectTask() {
		return facedetectalive;
	}

	/**
	 * Millisecond timestamp shared by the listener, the capture loop and the worker, used only for
	 * debug timing.
	 */
	long last = 0;

	/**
	 * If the camera fails to open, it returns without starting any thread, and a previously
	 * stopped detection stays stopped.
	 */
	private void StartFaceDetectProc() {
		// threads of an earlier start end first, so they do not keep using the new capture
		StopFaceDetect();
		if (isCaptureOpen()) {
			closeCapture();
		}

		CRobotUtil.Debug(TAG, "openCapture");
		if (!openCapture(new CameraCapture(1, 3))) {
			return;
		}
		CRobotUtil.Log(TAG, "openCapture");

		if (flib == null) {

		CRobotUtil.Debug(TAG, "initFaceDetect");

			initFaceDetect(new FaceDetectUpdateListener() {

				@Override
				public void DetectFinish(FaceDetectResult result, byte[] image) {
					// The raw frame is attached to the result for the worker's later analysis. The
					// offer waits up to 2 s for the one-slot queue, and its false return is
					// ignored, so a result that still finds the slot full is dropped.
					long now = System.currentTimeMillis();
					CRobotUtil.Debug(TAG, "detect end " + (now - last));
					last = now;

					result.image = image;
					try {
						faceDetectSubTaskQueue.offer(result, 2, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					CRobotUtil.Debug(TAG, "faceDetectSubTaskQueue end " + (System.currentTimeMillis() - last));
				}

				@Override
				public void SmileFinish(boolean e, int smile) {

				}

				@Override
				public void PartsDetectFinish(boolean e, ArrayList<PFIDLibrary.PFID_POINT> points,
						PFDRLibrary.PFDR_FACE_ANGLE faceangle) {

				}

				@Override
				public void BlinkFinish(boolean e, int left, int right) {

				}

				@Override
				public void AgeandSexFinish(boolean e, int age, int sex) {

				}
			});
		}
		CRobotUtil.Debug(TAG, "faceDetectThread start");

		// --- run FaceDetectSubTask first ------------------------//
		faceDetectSubTask = new FaceDetectSubTask();
		faceDetectSubThread = new Thread(faceDetectSubTask);
		faceDetectSubThread.start();
		// -------------------------------------------------------//

		faceDetectTask = new FaceDetectTask();
		faceDetectThread = new Thread(faceDetectTask);
		faceDetectThread.start();
	}

	/**
	 * Consumer queue holding up to 10 processed results, and the hand-off queue with one slot
	 * between listener and worker. Both are rebuilt each time a worker starts.
	 */
	LinkedBlockingQueue<FaceDetectResult> detectResultQueue;
	LinkedBlockingQueue<FaceDetectResult> faceDetectSubTaskQueue;

	private class FaceDetectTask implements Runnable {

		byte[] image;
		public boolean do_break = false;
		boolean do_pause = false;

		public void end() {
			this.do_break = true;
		}

		long starttime = 0;
		/**
		 * Loop of snap, raw bytes and detection, then a 75 ms pause. Any exception or interrupt
		 * ends the loop, after which the capture is closed, the servo lock released and the alive
		 * flag cleared.
		 */
		@Override
		public void run() {

			Long thid = Thread.currentThread().getId();

			facedetectalive = true;
			CRobotUtil.Log(TAG, "Strat FaceDetectTask " + thid);
			while (true) {
				if (do_break) {
					break;
				}
				if (do_pause) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				try {
					long nowstat = System.currentTimeMillis();
					CRobotUtil.Debug(TAG, "cap start　" + (nowstat - starttime));
					starttime = nowstat;

					cap.snap();
					image = cap.getImageRawData();

					long now = System.currentTimeMillis();
					CRobotUtil.Debug(TAG, "cap time　" + (now - last));
					last = now;

					flib.FaceDetect(image);
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}

				try {
					Thread.sleep(75);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
			try {
				CRobotUtil.Log(TAG, "closeCapture ");
				closeCapture();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// UnLock Servo
			motion.UnLockServoHandle();

			facedetectalive = false;
			CRobotUtil.Log(TAG, "Stop  FaceDetectTask " + thid);
		}
	}

	// --- processes detection results (parts, smile, tracking) in a separate thread
	private class FaceDetectSubTask implements Runnable {

		private String key = "FaceDetectSubTask";
		private boolean end = false;

		/**
		 * Empties both queues and then puts an empty result into each. A waiting poll returns at
		 * once, and a getDetectResult caller receives an entry instead of waiting out its timeout.
		 */
		public void end() {
			this.end = true;
			detectResultQueue.clear();
			faceDetectSubTaskQueue.clear();
			try {
				detectResultQueue.offer(new FaceDetectResult(), 2, TimeUnit.SECONDS);
				faceDetectSubTaskQueue.offer(new FaceDetectResult(), 2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Creates the queues itself, which is why StartFaceDetectProc starts this thread before
		 * the capture thread.
		 */
		@Override
		public void run() {
			detectResultQueue = new LinkedBlockingQueue<FaceDetectResult>(10);
			faceDetectSubTaskQueue = new LinkedBlockingQueue<FaceDetectResult>(1);
			// Lock Servo
			if (enable_Traking) {
				// The lock is taken only when tracking; the capture thread releases it when it
				// ends.
				motion.LockServoHandle(new Byte[] { SERVO_PITCH_ID, SERVO_YAW_ID });
			}

			while (!end) {
				try {
					// The 2 s timeout lets the loop recheck end even when no frames arrive.
					FaceDetectResult result = faceDetectSubTaskQueue.poll(2, TimeUnit.SECONDS);
					// タイムアウト時は次の結果を待つ
					if (result == null) {
						continue;
					}
					// A streak time is reset only on a change between detected and not detected,
					// so repeated detections keep the original start time.
					if (result.isDetect()) {
						if (!LastDetection) {
							LastDetection = true;
							TimeOfStartDetect = Calendar.getInstance().getTimeInMillis();
						}
						if (enable_Traking) {
							FaceTrack(result);
						}
						// Parts, smile, blink, age/sex and features are all computed for face
						// index 0 only.
						flib.FacePartsDetect(result.image, result, 0, true);// 判定したい一番大きなIndexを入れる

						if (enable_smile) {
							result.setSmile(flib.getSmile(result.image, result.getFaceparts()));
						}
						if (enable_blink) {
							result.setBlinkscore(flib.getBlink(result.image, result.getFaceparts()));
						}
						if (enable_age_and_sex) {
							result.setAgeresult(flib.getAgeandSex(result.image, result.getFaceparts()));
						}
						result.facefuture = flib.getFaceFeatureParts(result.image, result, 0);// 判定したい一番大きなIndexを入れる
					} else {
						if (LastDetection) {
							LastDetection = false;
							TimeOfStartNotDetect = Calendar.getInstance().getTimeInMillis();
						}
						if (enable_Traking && enable_FaceSearch) {
							// Search runs once per undetected result, so the sweep speed depends
							// on the frame rate.
							FaceSearch();
						}
					}

					// When no consumer drains the queue, the oldest of the 10 entries is dropped
					// so the following offer does not block and the newest result is kept.
					if (detectResultQueue.remainingCapacity() <= 0) {
						detectResultQueue.poll();// オーバーフロー対策
					}

					long now = System.currentTimeMillis();
					CRobotUtil.Debug(TAG, "sub dtect end　" + (now - last));
					last = now;
					detectResultQueue.offer(result.clone(), 2, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
					CRobotUtil.wait(1000);
				}

			}
		}
	}

	// Head Servo Control
	double FaceTrack_P_GAIN = 0.25;
	/**
	 * PD gains on the pixel offset of the face centre. The yaw gain scales the whole new yaw, not
	 * just its correction.
	 */
	double FaceTrack_D_GAIN = 0.55;
	double FaceTrack_Y_GAIN = 1.00;

	/**
	 * Commanded head targets kept between calls and shared by FaceTrack and FaceSearch.
	 */
	int pitch = -150;
	int yaw = 0;

	/**
	 * Assumed frame size used to find the image centre; it is not read from the capture.
	 */
	int width = 640;
	int height = 480;
	/**
	 * Previous pixel errors for the D term. FaceSearch reads old_yaw's sign and then zeroes both.
	 */
	double old_pitch = 0;
	double old_yaw = 0;

	static final int SEARCH_MODE_UP = 0;
	static final int SEARCH_MODE_LEFT = 1;
	static final int SEARCH_MODE_DOWN = 2;
	static final int SEARCH_MODE_RIGHT = 3;

	static final int SEARCH_SPEED_V = 50;
	static final int SEARCH_SPEED_H = 100;

	/**
	 * Moves the head so the face centre approaches the image centre, then clamps to the per-robot
	 * limits and plays the pose over 400 ms.
	 */
	private void FaceTrack(FaceDetectResult result) {

		PFIDLibrary.FacePosition pos = result.getFacePosition(0);// Index 0番目の情報をとる
		Point center = pos.getCenterPoint();
		Rectangle rect = pos.getRect();

		// 顔の中心座標と画像中心との相対位置を計算
		double d_pitch = center.getY() - height / 2;
		double d_yaw = center.getX() - width / 2;

		// PDゲイン
		double out_pitch = FaceTrack_P_GAIN * (d_pitch) + FaceTrack_D_GAIN * (d_pitch - old_pitch);
		// Example with centre (400,300) and zero old errors: d_pitch=60 and d_yaw=80, so
		// out_pitch=0.25*60+0.55*60=48 and out_yaw=0.25*80+0.55*80=64.
		double out_yaw = FaceTrack_P_GAIN * (d_yaw) + FaceTrack_D_GAIN * (d_yaw - old_yaw);

		// 現在のサーボ位置＋PDゲインでサーボを動かす
		pitch = (short) (int) (pitch + out_pitch);
		yaw = (short) (int) ((yaw - out_yaw) * FaceTrack_Y_GAIN);

		old_pitch = d_pitch;
		old_yaw = d_yaw;

		// Clamping happens before the pose is sent, so the servos never receive a target outside
		// the limits set in init.
		if (pitch > FaceTrack_PitchMax) {
			pitch = FaceTrack_PitchMax;
		} else if (pitch < FaceTrack_PitchMin) {
			pitch = FaceTrack_PitchMin;
		}
		if (yaw > FaceTrack_YawMax) {
			yaw = FaceTrack_YawMax;
		} else if (yaw < FaceTrack_YawMin) {
			yaw = FaceTrack_YawMin;
		}

		CRobotPose pose = new CRobotPose();
		pose.SetPose(new Byte[] { SERVO_PITCH_ID, SERVO_YAW_ID }, new Short[] { (short) pitch, (short) yaw });
		motion.play(pose, 400);

		CRobotUtil.Debug(TAG,
				String.format("%.2ffps pos x:%d y:%d smile %2d p:%2d y:%2d", result.getFPS(), (int) rect.getWidth(),
						(int) rect.getHeight(), 0, pitch, yaw));
	}

	/**
	 * Sweep direction 0 to 3, stepped by modulo 4 each time a search limit is hit.
	 */
	int searchMode = 0;

	/**
	 * Steps in the current direction, may pick a direction from the last yaw error, then clamps to
	 * fixed search limits of pitch -300..50 and yaw -700..700, and plays the pose over 250 ms.
	 */
	private void FaceSearch() {

		switch (searchMode) {
		case SEARCH_MODE_UP:
			pitch -= SEARCH_SPEED_V;
			break;
		case SEARCH_MODE_LEFT:
			yaw += SEARCH_SPEED_H;
			break;
		case SEARCH_MODE_DOWN:
			pitch += SEARCH_SPEED_V;
			break;
		case SEARCH_MODE_RIGHT:
			yaw -= SEARCH_SPEED_H;
			break;
		default:
			break;
		}

		// Only the first call after losing a face sees a nonzero old_yaw. A face last right of
		// centre (positive) picks RIGHT, which keeps lowering yaw as tracking did. Later calls see
		// zero and change direction only at limits.
		if (old_yaw > 0) {
			searchMode = SEARCH_MODE_RIGHT;
		} else if (old_yaw < -0) {
			searchMode = SEARCH_MODE_LEFT;
		}

		// 探索範囲の端に達したら次の方向へ
		if (pitch > 50) {
			pitch = 50;
			searchMode++;
			searchMode = searchMode % 4;
		} else if (pitch < -300) {
			pitch = -300;
			searchMode++;
			searchMode = searchMode % 4;
		}
		// Example from mode UP at pitch -280: pitch becomes -330, is clamped to -300 and the mode
		// becomes LEFT. Yaw then grows by 100 per call until past 700, giving DOWN, and so on
		// round the four modes.
		if (yaw > 700) {
			yaw = 700;
			searchMode++;
			searchMode = searchMode % 4;
		} else if (yaw < -700) {
			yaw = -700;
			searchMode++;
			searchMode = searchMode % 4;
		}

		CRobotPose pose = new CRobotPose();
		pose.SetPose(new Byte[] { SERVO_PITCH_ID, SERVO_YAW_ID }, new Short[] { (short) pitch, (short) yaw });
		motion.play(pose, 250);

		old_pitch = 0;
		old_yaw = 0;

	}

	/**
	 * Returns a not-detected result when no capture thread runs, the queue is not yet built, or
	 * the wait is interrupted. Otherwise it blocks up to 10 s and returns null on timeout.
	 */
	public FaceDetectResult getDetectResult() {
		FaceDetectResult result = new FaceDetectResult();
		result.setDetect(false);
		CRobotUtil.Log(TAG, "getDetectResult");
		if (faceDetectThread != null && faceDetectThread.isAlive()) {
			if (detectResultQueue == null) {
				return result;
			}
			try {
				return detectResultQueue.poll(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public void setEnableSmileDetect(boolean enable) {
		this.enable_smile = enable;
	}

	public void setEnableAgeSexDetect(boolean enable) {
		this.enable_age_and_sex = enable;
	}

	public void setEnableBlinkDetect(boolean enable) {
		this.enable_blink = enable;
	}

	public void setEnableFaceSearch(boolean en_FaceSearch) {
		this.enable_FaceSearch = en_FaceSearch;
	}

	/**
	 * Peeks the oldest queued result, not the newest, and returns 0 when the queue is empty or
	 * that result has no face.
	 */
	public long getDetectDuration() {
		FaceDetectResult faceresult = detectResultQueue == null ? null : detectResultQueue.peek();
		if (faceresult == null) {
			return 0;
		}

		if (faceresult.isDetect()) {
			return Calendar.getInstance().getTimeInMillis() - TimeOfStartDetect;
		}
		return 0;
	}

	/**
	 * Mirror of getDetectDuration, measured from the start of the current undetected streak.
	 */
	public long getNotDetectDuration() {
		FaceDetectResult faceresult = detectResultQueue == null ? null : detectResultQueue.peek();
		if (faceresult == null) {
			return 0;
		}

		if (!faceresult.isDetect()) {
			return Calendar.getInstance().getTimeInMillis() - TimeOfStartNotDetect;
		}
		return 0;
	}

	/**
	 * Adds a user to faceDetectLibrary and to userData file.
	 * 
	 * @return true for success
	 */
	public boolean addUser(FaceDetectLib.FaceUser user) {
		// Accepts only a detected result whose pitch, roll and yaw all lie within -10..10
		// inclusive and whose focus score is strictly above 1. The user's result is cleared before
		// storing, and the list is saved on each success.
		CRobotUtil.Log(TAG, "addUser");
		if (user.result == null) {
			return false;
		}

		if (user.result.isDetect()) {
			if (user.result.getAnglePitch() > 10 || user.result.getAnglePitch() < -10) {
				CRobotUtil.Log(TAG, "Out of Range Angle Pitch");
				return false;
			} else if (user.result.getAngleRoll() > 10 || user.result.getAngleRoll() < -10) {
				CRobotUtil.Log(TAG, "Out of Range Angle Roll");
				return false;
			} else if (user.result.getAngleYaw() > 10 || user.result.getAngleYaw() < -10) {
				CRobotUtil.Log(TAG, "Out of Range Angle Yaw");
				return false;
			}

			double score = OpenCVHelper.getFocusScore(user.result);
			CRobotUtil.Log(TAG, "Score is " + score);
			if (score > 1) {
				user.id = Calendar.getInstance().getTimeInMillis();
				user.result = null;
				flib.addUser(user);
				flib.saveUserList();
				CRobotUtil.Log(TAG, "addUser true");
				return true;
			}
		}
		CRobotUtil.Log(TAG, "addUser false");
		return false;
	}

	/**
	 * The change is written to the user list file at once, as in clearUser.
	 */
	public void removeUser(String name) {
		flib.removeUser(name);
		flib.saveUserList();
	}

	public void clearUser() {
		flib.clearUser();
		flib.saveUserList();
	}

	/**
	 * 
	 * Searches for FaceUser that matches the face in the image.
	 * 
	 * @param result
	 *            The DetectResult.
	 * @return
	 */
	public FaceDetectLib.FaceUser getUser(FaceDetectResult result) {

		// With a feature vector it returns the best registered match, or otherwise a new
		// unregistered user built from copies of the feature and image. Sex is 0 for male and 1
		// otherwise. In this class facefuture is set only for detected results, so other results
		// give null.
		if (result.facefuture != null) {
			CRobotUtil.Log(TAG, "getUser facefuture exist");
			FaceDetectLib.FaceUser user = getUserFromList(result);
			if (user != null) {
				return user;
			}
			// 本人認証していない人の場合
			FaceDetectLib.FaceUser u = new FaceDetectLib.FaceUser();
			u.facefeature = result.facefuture.clone();
			u.image = result.image.clone();
			u.age = result.getAge();
			u.result = result;
			if (result.isMale()) {
				u.sex = 0;
			} else {
				u.sex = 1;
			}

			return u;
		} else {
			CRobotUtil.Log(TAG, "getUser facefuture null");
		}

		return null;
	}

	/**
	 * Linear scan keeping the highest score, where ties keep the earlier user because the
	 * comparison is strict. Scores 40, 72, 72 return the second user with score 72. A best score
	 * of 50 or less, or an empty list, returns null. The returned object is the list's own entry,
	 * whose score and meet count are updated.
	 */
	public FaceDetectLib.FaceUser getUserFromList(FaceDetectResult result) {
		ArrayList<FaceDetectLib.FaceUser> users = flib.getUsers();

		int max = -1;
		int maxpos = -1;
		for (int i = 0; i < users.size(); i++) {
			int score = flib.getFaceFeatureScore(users.get(i).facefeature, result.facefuture);
			CRobotUtil.Log(TAG, "score :" + score);
			if (max < score) {
				max = score;
				maxpos = i;
			}
		}

		if (maxpos >= 0 && max > 50) {
			FaceDetectLib.FaceUser ret = users.get(maxpos);
			ret.setScore(max);
			ret.incrementCountMeet();
			return ret;
		}
		return null;
	}

	/**
	 * Initializes capturing using the default CameraCapture settings.
	 * 
	 * @see {@link #initStill(CameraCapture)}
	 */
	public void initStill() {
		initStill(new CameraCapture(9, 1));
	}

	/**
	 * Initializes capturing using the specified CameraCapture settings.
	 * Must be called before {@link #StillPicture()} or {@link #StillPicture(String)}
	 * 
	 * @param cameracap
	 *            CameraCapture object using which the picture is taken.
	 */
	public void initStill(CameraCapture cameracap) {
		// Reopening waits 500 ms after closing. The open result is not checked, and three snaps 10
		// ms apart are taken and discarded before use.
		if (isCaptureOpen()) {
			closeCapture();
			CRobotUtil.wait(500);
		}
		openCapture(cameracap);
		try {
			for (int i = 0; i < 3; i++) {
				cap.snap();
				CRobotUtil.wait(10);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes six frames 50 ms apart and saves through the capture after the last one. IOException
	 * is only printed.
	 */
	public void StillPicture(String filename) {
		try {
			for (int i = 0; i < 6; i++) {
				cap.snap();
				CRobotUtil.wait(50);
			}
			cap.saveImage(filename);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * On Sota it holds LEDs 8 to 13, flashes white for one snap, restores the previous LEDs for
	 * another, and releases them. Two more snaps follow before conversion, so the flash frames are
	 * not the last ones taken. Returns null on IOException.
	 */
	public BufferedImage StillPicture() {
		try {
			for (int i = 0; i < 2; i++) {
				cap.snap();
				CRobotUtil.wait(50);
			}

			// Sotaの場合、Flashを出す
			if (motion != null && motion.getClass().getName().contains("CSotaMotion")) {
				// LED 確保
				CRobotPose oldpose = motion.getTargetPose();
				motion.LockLEDHandle("CRoboCamera:StillPicture", new Byte[] { (byte) 8, (byte) 9, (byte) 10, (byte) 11,
						(byte) 12, (byte) 13 });

				CRobotPose pose = new CRobotPose();
				pose.setLED_Sota(Color.WHITE, Color.WHITE, 255, Color.GREEN);
				motion.play(pose, 50);
				cap.snap();
				CRobotUtil.wait(50);
				pose.SetLed(oldpose.getLed());
				motion.play(pose, 50);
				cap.snap();
				CRobotUtil.wait(50);

				// LED 解放
				motion.UnLockLEDHandle("CRoboCamera:StillPicture");
			}

			for (int i = 0; i < 2; i++) {
				cap.snap();
				CRobotUtil.wait(50);
			}
			return cap.RawtoBufferedImage();
		} catch (IOException e) {
			e.printStackTrace();
			// a snap that failed while the LEDs were held must not keep them
			if (motion != null) motion.UnLockLEDHandle("CRoboCamera:StillPicture");
		}
		return null;
	}

	/**
	 * Returns at once; the file is written on a new thread with no completion signal, and failures
	 * are only printed.
	 */
	public static void saveImage(BufferedImage image, String filepath, boolean useTimeStamp) {
		SaveImageTask t = new SaveImageTask(image, filepath, useTimeStamp);
		Thread th = new Thread(t);
		th.start();
	}

	private static class SaveImageTask implements Runnable {
		BufferedImage image = null;
		String filename = "";
		boolean UseTimeStamp = true;

		/**
		 * Each task has its own formatter, so no SimpleDateFormat instance is shared between
		 * threads.
		 */
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

		public SaveImageTask(BufferedImage image, String filepath, boolean useTimeStamp) {
			this.image = image;
			this.filename = filepath;
			this.UseTimeStamp = useTimeStamp;
		}

		@Override
		public void run() {
			// Every ".jpg" in the path is removed, an optional 14-digit yyyyMMddHHmmss stamp is
			// appended, and ".jpg" is added. "pic.jpg" becomes "pic" + stamp + ".jpg", and
			// "a.jpg.bak" becomes "a.bak.jpg".
			try {
				String name = filename;
				if (name.contains(".jpg")) {
					name = name.replace(".jpg", "");
				}

				if (UseTimeStamp) {
					name += sdf.format(Calendar.getInstance().getTime());
				}
				name += ".jpg";

				ImageIO.write(image, "jpeg", new File(name));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * May return null, and the capture thread closes and clears this field when it ends.
	 */
	public CameraCapture getcap() {
		return this.cap;
	}

}
