/*
 * Runs one background thread that applies LED colour changes, one request at a time. Callers build
 * an LEDTaskOption and hand it over a SynchronousQueue, so each public request blocks until the
 * worker takes it. Before each change the worker pushes the current target pose so that a later
 * reset can restore it. It locks or unlocks the affected LED ids around the change. Once end is
 * set, the loop stops after the current request and the process exits.
 */
package jp.galbevel.hwctl;

import java.awt.Color;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;

import jp.galbevel.RobotLib.CRobotMotion;
import jp.galbevel.RobotLib.CRobotPose;
import jp.galbevel.RobotLib.CRobotUtil;

public class LEDColorTask implements Runnable {
	/**
	 * Zero-capacity handoff: put returns only after run has taken the option.
	 */
	BlockingQueue<LEDTaskOption> posequeue = new SynchronousQueue<LEDColorTask.LEDTaskOption>();
	String key = TAG;

	boolean end = false;

	private LEDColorTask(CRobotMotion motion) {
		// The hook only raises the end flag; the loop sees it after its next take returns.
		Runtime.getRuntime().addShutdownHook(new Shutdown());
		thread = new Thread(this);
		thread.start();
		this.motion = motion;
	}

	private class Shutdown extends Thread {
		public void run() {
			if (thread != null && thread.isAlive()) {
				end = true;
			}
		}
	}

	static LEDColorTask instance = null;
	CRobotMotion motion = null;

	public static LEDColorTask createInstance(CRobotMotion motion) {
		if (instance == null)
			instance = new LEDColorTask(motion);
		return instance;
	}

	Thread thread = null;

	// interface

	LEDConf ledconf = new LEDConf();

	class LEDConf {
		Byte[] btn_ids = { 0, 1, 2 };
		Short[] btn_color = { 255, 153, 51 };
		Byte[] speechrecog_ids = { 3, 4, 5, 8, 9, 10, 11, 12, 13 };
		Short[] speechrecog_color = { 60, 255, 200, 60, 255, 200, 60, 255, 200 };
		Short[] thinking_color = { 100, 255, 00, 100, 255, 00, 100, 255, 00 };
	}

	/**
	 * FLASH sets the colours and then restores them at once; SET leaves the new colours and the
	 * lock in place; RESET restores the colours and releases the lock.
	 */
	final static int MODE_FLASH = 0;
	final static int MODE_SET = 1;
	final static int MODE_RESET = 2;

	public void setBtnLED() {
		flashLED(ledconf.btn_ids, ledconf.btn_color);
	}

	public void setSpeechrecLED() {
		setLED(ledconf.speechrecog_ids, ledconf.speechrecog_color);
	}

	public void setThinkingLED() {
		setLED(ledconf.speechrecog_ids, ledconf.thinking_color);
	}

	public void resetEyesLED(int step) {
		resetLED(ledconf.btn_ids, ledconf.btn_color, step);
	}

	// method

	public void flashLED(Byte[] ids, Short[] colors) {
		CRobotUtil.Log(getClass().getName(),"flashLED");
		LEDTaskOption option = new LEDTaskOption();
		option.pose = new CRobotPose();
		option.pose.SetLed(ids, colors);
		option.Mode = MODE_FLASH;
		option.ids = ids;
		try {
			posequeue.put(option);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void setLED(Byte[] ids, Short[] colors) {
		LEDTaskOption option = new LEDTaskOption();
		option.pose = new CRobotPose();
		option.pose.SetLed(ids, colors);
		option.Mode = MODE_SET;
		option.ids = ids;
		try {
			posequeue.put(option);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void resetLED(Byte[] ids, Short[] colors) {
		resetLED(ids, colors,1);
	}

	public void resetLED(Byte[] ids, Short[] colors,int step) {
		LEDTaskOption option = new LEDTaskOption();
		option.pose = new CRobotPose();
		option.pose.SetLed(ids, colors);
		option.Mode = MODE_RESET;
		option.ids = ids;
		option.step = step;
		try {
			posequeue.put(option);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the flag first and then hands over a magenta pose with no ids; the worker plays it
	 * without locking, leaves the loop and calls System.exit.
	 */
	public void end() {
		end = true;
		CRobotPose pose = new CRobotPose();
		pose.setLED_Telenoid(Color.MAGENTA);
		LEDTaskOption option = new LEDTaskOption();
		option.pose = pose;
		option.Mode = MODE_SET;
		try {
			posequeue.put(option);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class LEDTaskOption {
		CRobotPose pose;
		int Mode = MODE_FLASH;
		Byte[] ids = null;
		int step = 1;
	}

	Stack<CRobotPose> oldposestack = new Stack<CRobotPose>();

	final static String TAG = "LEDColorTask";

	@Override
	public void run() {
		while (!end) {
			try {
				LEDTaskOption optison = posequeue.take();
				if (optison == null)
					continue;
				switch (optison.Mode) {
				case MODE_FLASH:
					if (optison.ids != null) {
						motion.LockLEDHandle(key,optison.ids);
					}
					set(optison.pose);
					// Restores the pose that set pushed, so a flash leaves the LEDs as they were.
					reset(1);
					if (optison.ids != null) {
						motion.UnLockLEDHandle(optison.ids);
					}
					break;
				case MODE_SET:
					if (optison.ids != null) {
						motion.LockLEDHandle(key,optison.ids);
					}
					CRobotUtil.wait(55);
					set(optison.pose);
					break;
				case MODE_RESET:
					reset(optison.step);
					if (optison.ids != null) {
						motion.UnLockLEDHandle(optison.ids);
					}
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				CRobotUtil.wait(1000);
			}
		}
		// Reached only after end is set; it ends the whole process, not just this thread.
		System.exit(0);
	}

	private void set(CRobotPose pose) {

		// BackUp

		oldposestack.push(motion.getTargetPose());

		// make next

		CRobotPose nextpose = new CRobotPose();
		// Only the LED values are copied, so the pose that is played changes nothing but the LEDs.
		nextpose.SetLed(pose.getLed());

		// play
		if (nextpose != null) {
			motion.play(nextpose, 35, TAG);
		}
		CRobotUtil.wait(55);
	}

	private void reset(int step) {

		CRobotPose nextpose = new CRobotPose();
		CRobotPose oldpose = null;

		// Pops up to step saved poses and restores the last one popped; with step 2 and A then B
		// saved, B is discarded and A is played. If the stack runs out early, the deepest pose
		// popped is used, and with nothing saved nothing is played.
		for (int i = 0; i < step; i++) {
			if (!oldposestack.empty()) {
				oldpose = oldposestack.pop();
			}
		}

		if (oldpose != null) {
			nextpose.SetLed(oldpose.getLed());
			motion.play(nextpose, 35, TAG);
			CRobotUtil.wait(55);
		}

	}

}
