/*
 * Exercises LEDColorTask and InterpLocker against a connected robot memory, judging them by what
 * they leave in the LED outputs and in the per-channel trigger pointers. Output changes reach the
 * memory asynchronously, so both wait helpers poll it instead of reading once. The LED test first
 * plays a pose so the eye channels have colours and a pointer of their own, then checks that set,
 * reset and flash each put these back. The locker test builds stacks of keys on servo and LED
 * channels and checks which timer address each channel points at after every lock and unlock.
 */
package jp.galbevel.hwctl;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import jp.galbevel.RobotLib.CMemDefArrayS16;
import jp.galbevel.RobotLib.CRobotMem;
import jp.galbevel.RobotLib.CRobotPose;
import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.RobotLib.CSotaMotion;
import jp.galbevel.RobotLib.TestRobot;

public class HwctlTest {
	/**
	 * Channels 8, 9 and 10 take the three values of each colour array in order, so the pose {10,
	 * 20, 30} leaves channel 10 at 30, which is the value the first wait looks for.
	 */
	static final Byte[] EYE = {8, 9, 10};

	/**
	 * Polls up to 200 times at 10 ms, about two seconds, and on time-out fails with the last value
	 * read.
	 */
	static void waitOutput(CRobotMem mem, int ch, int value) {
		for (int i = 0; i < 200; i++) {
			if (Short.valueOf((short) value).equals(mem.InterpLEDOutput.get(ch))) return;
			CRobotUtil.wait(10);
		}
		fail("LED " + ch + " is " + mem.InterpLEDOutput.get(ch) + ", not " + value);
	}

	/**
	 * The loop only stops early; the assertion after it is what fails, reporting the expected and
	 * actual pointer.
	 */
	static void waitPointer(CRobotMem mem, int ch, short address) {
		for (int i = 0; i < 200 && address != mem.InterpLEDTriggerPointer.get(ch); i++) CRobotUtil.wait(10);
		assertEquals(address, (short) mem.InterpLEDTriggerPointer.get(ch));
	}

	@Test
	public void ledSetFlashAndResetRestoreTheEarlierColours() throws Exception {
		CRobotMem mem = TestRobot.connectedMem();
		CSotaMotion motion = new CSotaMotion(mem);
		assertTrue(motion.InitRobot_Sota());
		CRobotPose pose = new CRobotPose();
		pose.SetLed(EYE, new Short[] {10, 20, 30});
		motion.play(pose, 50);
		waitOutput(mem, 10, 30);
		// The pointer the pose left on channel 8; every later restore, on channel 8 and on channel
		// 9 alike, is expected to land on this same address.
		short own = mem.InterpLEDTriggerPointer.get(8);

		LEDColorTask task = LEDColorTask.createInstance(motion);
		task.setLED(EYE, new Short[] {1, 2, 3});
		waitOutput(mem, 8, 1);
		// setLED has to move the channel onto a pointer of its own, not only change the output
		// under the pose's pointer.
		assertNotEquals(own, (short) mem.InterpLEDTriggerPointer.get(8));
		task.resetLED(EYE, new Short[] {0, 0, 0});
		// The zeros passed to resetLED never appear: the channels go back to the pose's 10 and 30,
		// so reset restores the earlier state instead of writing its arguments.
		waitOutput(mem, 8, 10);
		waitOutput(mem, 10, 30);
		waitPointer(mem, 8, own);

		AtomicBoolean flashed = new AtomicBoolean();
		// The watcher starts before flashLED is called so the short-lived 99 on channel 9 can be
		// caught; it polls every 5 ms for up to 300 tries and stops at the first hit.
		Thread watch = new Thread(() -> {
			for (int i = 0; i < 300 && !flashed.get(); i++) {
				flashed.set(Short.valueOf((short) 99).equals(mem.InterpLEDOutput.get(9)));
				CRobotUtil.wait(5);
			}
		});
		watch.start();
		task.flashLED(EYE, new Short[] {99, 99, 99});
		watch.join();
		assertTrue(flashed.get());
		// Once the flash ends channel 9 holds the pose's 20 again.
		waitOutput(mem, 9, 20);
		waitPointer(mem, 9, own);
	}

	@Test
	public void lockerGivesEachKeyItsSlotAndUnlocksBackDownTheStack() throws Exception {
		CRobotMem mem = TestRobot.connectedMem();
		InterpLocker locker = InterpLocker.createInstance(mem);
		Byte[] arms = {2, 4};
		// With the servo flag, locking a on ids 2 and 4 points both the position and the torque
		// trigger pointers at a's timer address.
		assertTrue(locker.LockHandleUtil(true, "a", arms, true));
		short a = locker.convLockKeytoTimerAddress("a");
		assertEquals(a, (short) mem.InterpServoPosTriggerPointer.get(2));
		assertEquals(a, (short) mem.InterpServoTorqeTriggerPointer.get(4));
		assertTrue(locker.LockHandleUtil(true, "b", new Byte[] {2}, true));
		short b = locker.convLockKeytoTimerAddress("b");
		assertNotEquals(a, b);
		// Each key's address lies an even distance from the start of the target time list.
		assertEquals(0, (b - mem.InterpTargetTimeList.address) % 2);
		assertEquals(b, (short) mem.InterpServoPosTriggerPointer.get(2));
		// Locking the same key on the same id a second time is still accepted.
		assertTrue(locker.LockHandleUtil(true, "b", new Byte[] {2}, true));

		// unlocking while the servo follows the top of its stack goes back one step
		assertTrue(locker.LockHandleUtil(false, "b", new Byte[] {2}, true));
		assertEquals(a, (short) mem.InterpServoPosTriggerPointer.get(2));
		// a servo that no longer follows the top keeps its pointer and only drops the address
		assertTrue(locker.LockHandleUtil(true, "b", new Byte[] {4}, true));
		// Writing 1234 by hand means id 4 no longer follows b, the top of its stack.
		mem.InterpServoPosTriggerPointer.set(1234, 4);
		assertTrue(locker.LockHandleUtil(false, "b", new Byte[] {4}, true));
		assertEquals(1234, (short) mem.InterpServoPosTriggerPointer.get(4));
		// Puts id 4 back on a so that the unlock of a below sees both ids following the top.
		mem.InterpServoPosTriggerPointer.set(a, 4);
		assertTrue(locker.LockHandleUtil(false, "a", arms, true));
		// With every key gone each pointer falls back to the base address of the target time list.
		assertEquals(mem.InterpTargetTimeList.address, (short) mem.InterpServoPosTriggerPointer.get(2));
		assertEquals(mem.InterpTargetTimeList.address, (short) mem.InterpServoPosTriggerPointer.get(4));

		// unlocking an earlier key leaves the later key's lock in place
		for (boolean servo : new boolean[] {true, false}) {
			CMemDefArrayS16 pointer = servo ? mem.InterpServoPosTriggerPointer : mem.InterpLEDTriggerPointer;
			locker.LockHandleUtil(true, "a", new Byte[] {3}, servo);
			locker.LockHandleUtil(true, "b", new Byte[] {3}, servo);
			short later = locker.convLockKeytoTimerAddress("b");
			locker.LockHandleUtil(false, "a", new Byte[] {3}, servo);
			assertEquals(later, (short) pointer.get(3));
			locker.LockHandleUtil(false, "b", new Byte[] {3}, servo);
			assertEquals(mem.InterpTargetTimeList.address, (short) pointer.get(3));
		}

		// An unknown key or a null id array makes the call return false, and a null key converts
		// to address 0.
		assertFalse(locker.LockHandleUtil(false, "unknown", arms, true));
		assertFalse(locker.LockHandleUtil(false, "a", null, true));
		assertEquals(0, (short) locker.convLockKeytoTimerAddress(null));
		assertTrue(locker.LockHandleUtil(true, "led", EYE, false));
		// With the flag false the LED trigger pointers, not the servo ones, take the key's
		// address.
		assertEquals(locker.convLockKeytoTimerAddress("led"), mem.InterpLEDTriggerPointer.get(10));
		locker.LockHandleUtil(false, "led", EYE, false);
	}
}
