/*
 * Drives CRobotMem, CRobotSock, CSotaMotion and CCommUMotion against the robot that TestRobot
 * connects. The tests cover register encodings, pose playback, per-key slot locks, LED targets,
 * buttons, battery and charger readings, and collision detection. Before each test a new
 * connection and an initialized CSotaMotion are set up, yet register values persist, so a test
 * that changes one such as FirmwareRev restores it. Results are checked by reading back through
 * the same memory object or TestRobot.controller().
 */
package jp.galbevel.RobotLib;

import static org.junit.Assert.*;

import java.awt.Color;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

public class RobotLibTest {
	CRobotMem mem;
	CSotaMotion motion;

	@Before
	public void init() throws Exception {
		mem = TestRobot.connectedMem();
		motion = new CSotaMotion(mem);
		// Every test relies on this initialization succeeding first.
		assertTrue(motion.InitRobot_Sota());
	}

	@Test
	public void connectReadsAndWritesRegisters() {
		assertTrue(mem.isConected());
		assertEquals(20, (int) mem.FirmwareRev.get());
		assertEquals(16666L, (long) mem.MasterCtrlPeriod.get());
		mem.AudioVol.set(-5);
		// The signed register keeps a negative value through the round trip.
		assertEquals(-5, (short) mem.AudioVol.get());
		assertArrayEquals(new Byte[] {1, 2, 3, 4, 5, 6, 7, 8}, java.util.Arrays.copyOf(mem.ServoBusIDs.get(), 8));
		mem.Disconnect();
		assertFalse(mem.isConected());
		// After Disconnect, register reads give null instead of a value.
		assertNull(mem.FirmwareRev.get());
	}

	@Test
	public void registerEncodings() {
		CRobotSock sock = mem.getSock();
		sock.writeS16(0x0300, -2);
		// -2 as a 16-bit value is stored low byte first: 0xfe then 0xff.
		assertArrayEquals(new Byte[] {(byte) 0xfe, (byte) 0xff}, sock.readU8(0x0300, 2));
		// The same bytes read unsigned give 65536 - 2 = 65534.
		assertEquals(65534, (int) sock.readU16(0x0300));
		sock.writeS32(0x0304, -1);
		assertEquals(4294967295L, (long) sock.readU32(0x0304));
		// 0x100000000 is 2^32, one past the U32 range, so the write is refused.
		assertFalse(sock.writeU32(0x0304, 0x100000000L));
		assertFalse(sock.writeU16(0x0300, 70000));
		// The refused 70000 (above 65535) left the earlier -2 in place.
		assertEquals(-2, (short) sock.readS16(0x0300));
		assertTrue(sock.writeU32(0x0304, 3000000000L));
		assertEquals(3000000000L, (long) sock.readU32(0x0304));
		assertTrue(sock.writeU16(0x0300, 40000));
		assertEquals(40000, (int) sock.readU16(0x0300));

		// a shorter array writes its own values and leaves the rest of the registers
		CMemDefArrayS16 targets = mem.InterpServoPosTarget;
		targets.set(new short[] {7, 7, 7, 7});
		assertTrue(targets.set(new short[] {1, 2}));
		assertArrayEquals(new Short[] {1, 2, 7, 7}, java.util.Arrays.copyOf(targets.get(), 4));
	}

	@Test
	public void commUInitRefusesOldFirmware() {
		CCommUMotion commu = new CCommUMotion(mem);
		assertTrue(commu.InitRobot_CommU());
		// CCommUMotion initialization must pass while the firmware revision is 20.
		assertEquals(276, commu.LEDDriverDefineB.address);
		mem.FirmwareRev.set(19);
		try {
			// Revision 19 makes a fresh CCommUMotion refuse to initialize.
			assertFalse(new CCommUMotion(mem).InitRobot_CommU());
		} finally {
			mem.FirmwareRev.set(20);
			// read back on this connection, so the write is applied before another connection reads
			assertEquals(20, (int) mem.FirmwareRev.get());
		}
		CRobotPose init = CCommUMotion.getInitPose();
		// The initial pose mirrors the shoulders at +1450 and -1450 and sets no LEDs.
		assertEquals(1450, (short) init.getPose().get(CCommUMotion.SV_L_SHOULDER_P));
		assertEquals(-1450, (short) init.getPose().get(CCommUMotion.SV_R_SHOULDER_P));
		assertNull(init.getLed());
	}

	@Test
	public void playWaitAndReadBack() throws Exception {
		CRobotPose pose = new CRobotPose();
		pose.SetPose(new Byte[] {CSotaMotion.SV_HEAD_Y, CSotaMotion.SV_BODY_Y}, new Short[] {300, -120});
		pose.setLED_Sota(Color.BLUE, Color.GREEN, 200, Color.RED);
		assertTrue(motion.play(pose, 25));
		assertEquals("25 ms is 1.5 ticks, truncated", 1, TestRobot.controller().lastTicks);
		motion.waitEndinterpAll();
		assertTrue(motion.isEndInterpAll());
		Short[] read = motion.getReadpos();
		// getReadpos is indexed from 0, with body Y at 0 and head Y at 5. The register arrays
		// checked at 1117 put head Y at 6.
		assertEquals(-120, (short) read[0]);
		assertEquals(300, (short) read[5]);
		assertEquals(300, (short) motion.getReadPose().getPose().get(CSotaMotion.SV_HEAD_Y));
		CRobotPose target = motion.getTargetPose();
		assertEquals(-120, (short) target.getPose().get(CSotaMotion.SV_BODY_Y));
		// The pose set no torque, yet the target reports 100 for the servo.
		assertEquals(100, (short) target.getTorque().get(CSotaMotion.SV_BODY_Y));
		HashMap<Byte, Short> led = target.getLed();
		assertEquals(255, (short) led.get((byte) 10));
		assertEquals(255, (short) led.get((byte) 12));
		assertEquals(200, (short) led.get((byte) 14));
		// The power color is RED, whose green is 0, so the inverted value is 255.
		assertEquals("power green is sent inverted", 255, (short) led.get((byte) 1));
		assertEquals(300, (short) mem.InterpServoPosOutput.get(6));
		assertTrue(motion.play(pose, 2000));
		assertEquals(119, TestRobot.controller().lastTicks);
	}

	@Test
	public void lockSlotsByKeyAndByThread() throws Exception {
		// Slot pointers are checked relative to the InterpTargetTimeList address.
		short base = (short) motion.robomem.InterpTargetTimeList.address;
		Byte[] head = {CSotaMotion.SV_HEAD_Y};
		short own = mem.InterpServoPosTriggerPointer.get(6);
		assertTrue(motion.LockServoHandle("k1", head));
		short k1 = mem.InterpServoPosTriggerPointer.get(6);
		assertNotEquals(own, k1);
		assertEquals(k1, (short) mem.InterpServoTorqeTriggerPointer.get(6));
		// The locked slot must lie an even number of bytes from base.
		assertEquals(0, (k1 - base) % 2);

		// a pose played under another key leaves the locked servo alone
		CRobotPose pose = new CRobotPose();
		pose.SetPose(new Byte[] {CSotaMotion.SV_HEAD_Y, CSotaMotion.SV_HEAD_P}, new Short[] {500, 400});
		assertTrue(motion.play(pose, 50));
		// Head P, which is not locked, reaches 400 while the locked head Y does not reach 500.
		assertEquals(400, (short) mem.ServoReadPos.get(7));
		assertNotEquals(500, (short) mem.ServoReadPos.get(6));
		assertTrue(motion.play(pose, 50, "k1"));
		assertEquals(500, (short) mem.ServoReadPos.get(6));
		assertFalse("a key without a slot does not play", motion.play(pose, 50, "nobody"));

		// a second key stacks on top; unlocking it returns to k1, unlocking k1 to the thread's slot
		motion.LockServoHandle("k2", head);
		short k2 = mem.InterpServoPosTriggerPointer.get(6);
		assertNotEquals(k1, k2);
		motion.UnLockServoHandle("k2");
		assertEquals(k1, (short) mem.InterpServoPosTriggerPointer.get(6));
		motion.UnLockServoHandle("k1");
		assertEquals(own, (short) mem.InterpServoPosTriggerPointer.get(6));

		Byte[] eyes = {8, 9, 10};
		short ledOwn = mem.InterpLEDTriggerPointer.get(8);
		motion.LockLEDHandle("cam", eyes);
		assertNotEquals(ledOwn, (short) mem.InterpLEDTriggerPointer.get(8));
		motion.UnLockLEDHandle("cam");
		assertEquals(ledOwn, (short) mem.InterpLEDTriggerPointer.get(8));

		// a lock under the thread's key, then its release by id, falls back to the base slot
		motion.UnLockLEDHandle();
		motion.LockLEDHandle(eyes);
		assertEquals(ledOwn, (short) mem.InterpLEDTriggerPointer.get(9));
		motion.UnLockLEDHandle(eyes);
		// Releasing by id drops the slot to base rather than back to ledOwn.
		assertEquals(base, (short) mem.InterpLEDTriggerPointer.get(9));
	}

	@Test
	public void olderPlayAppliesFlaggedTargets() {
		assertTrue(motion.SetPose(new Byte[] {CSotaMotion.SV_L_ELBOW}, new Short[] {-700}));
		motion.play(100);
		assertEquals(-700, (short) mem.ServoReadPos.get(3));
		// Two ids with one value are rejected.
		assertFalse(motion.SetPose(new Byte[] {1, 2}, new Short[] {1}));

		motion.setLED_Sota(Color.RED, Color.BLACK, 9, Color.BLACK);
		assertEquals(255, (short) mem.InterpLEDTarget.get(8));
		assertEquals(9, (short) mem.InterpLEDTarget.get(14));
		assertEquals(1, (byte) mem.InterpLEDFlag.get(8));
		// Only the LEDs that setLED_Sota wrote get a flag. Index 3 stays 0.
		assertEquals(0, (byte) mem.InterpLEDFlag.get(3));
		motion.play(50);
		assertEquals(255, (short) mem.InterpLEDOutput.get(8));
		// The BLACK power color has green 0, which is sent inverted as 255.
		assertEquals(255, (short) mem.InterpLEDOutput.get(1));
	}

	@Test
	public void servoPowerButtonsBatteryAndCollision() {
		motion.ServoOn();
		assertEquals(1, (short) mem.ServoEN.get());
		motion.ServoOff();
		assertEquals(0, (short) mem.ServoEN.get());

		mem.SwitchStatus1.set(1);
		mem.SwitchStatus0.set(2);
		mem.SwitchStatus4.set(1);
		assertTrue(motion.isButton_VolUp());
		// The test expects SwitchStatus0 at 2 not to count as the volume-down button.
		assertFalse(motion.isButton_VolDown());
		assertTrue(motion.isButton_Power());
		mem.SwitchStatus1.set(0);
		mem.SwitchStatus4.set(0);

		mem.BatteryVoltage.set(1000);
		assertEquals(4028, motion.getBatteryVoltage());
		mem.ChargerStatus.set(399);
		mem.ChargerAdapterVoltage.set(2483);
		assertEquals(10002, motion.getChargerAdapterVoltage());
		assertTrue(motion.isCharging());
		mem.ChargerAdapterVoltage.set(2482);
		// With ChargerStatus 399, charging turns on between adapter readings 2482 and 2483.
		assertFalse(motion.isCharging());

		motion.DisableCollidionDetect();
		assertEquals(1, (byte) mem.CollidionDetectDisable.get());
		motion.EnableCollidionDetect();
		assertEquals(0, (byte) mem.CollidionDetectDisable.get());
	}
}
