/*
 * Sets up one robot's fourteen-servo layout on top of CRobotMotion. InitRobot_CommU builds a
 * setting for each servo id and an ids array in the same order, then runs the base InitRobot and
 * defines three I2C device regions on the robot memory socket. getInitPose gives a starting pose,
 * and getSpeechRecogLEDColor overrides a base hook with a map keyed by servo-id constants. The
 * three I2CDeviceDefine fields stay null until InitRobot_CommU has run.
 */
package jp.galbevel.RobotLib;

import java.util.HashMap;

public class CCommUMotion extends CRobotMotion {
	/**
	 * Servo ids 1 to 14 follow the default ID attachment table below; as bytes they box straight
	 * into the Byte keys used by poses and maps.
	 */
	static public final byte SV_BODY_P = 1;
	static public final byte SV_BODY_Y = 2;
	static public final byte SV_L_SHOULDER_P = 3;
	static public final byte SV_L_SHOULDER_R = 4;
	static public final byte SV_R_SHOULDER_P = 5;
	static public final byte SV_R_SHOULDER_R = 6;
	static public final byte SV_HEAD_P = 7;
	static public final byte SV_HEAD_R = 8;
	static public final byte SV_HEAD_Y = 9;
	static public final byte SV_EYE_P = 10;
	static public final byte SV_L_EYE_Y = 11;
	static public final byte SV_R_EYE_Y = 12;
	static public final byte SV_EYELIDs = 13;
	static public final byte SV_MOUTH = 14;
	/**
	 * Null until InitRobot_CommU assigns it.
	 */
	public CRobotMem.I2CDeviceDefine LEDDriverDefineA;
	public CRobotMem.I2CDeviceDefine LEDDriverDefineB;
	public CRobotMem.I2CDeviceDefine InterigentMicDefine;
	
	public CCommUMotion(CRobotMem mem) {
		super(mem);

	}

	/*
	 * Default ID attachment
	 * #1  <-->ServoID0x01 <-- Body Pitch
	 * #2  <-->ServoID0x02 <-- Body Yaw
	 * #3  <-->ServoID0x03 <-- LShoulder Pitch
	 * #4  <-->ServoID0x04 <-- LShoulder Roll
	 * #5  <-->ServoID0x05 <-- RShoulder Pitch
	 * #6  <-->ServoID0x06 <-- RShoulder Roll
	 * #7  <-->ServoID0x07 <-- Head Pitch
	 * #8  <-->ServoID0x08 <-- Head Roll
	 * #9  <-->ServoID0x09 <-- Head Yaw
	 * #10 <-->ServoID0x0A <-- Eye Pitch
	 * #11 <-->ServoID0x0B <-- Left Eye Yaw
	 * #12 <-->ServoID0x0C <-- Right Eye Yaw
	 * #13 <-->ServoID0x0D <-- eyelids
	 * #14 <-->ServoID0x0E <-- Mouth
	 * 
	 */

	public boolean InitRobot_CommU() {
		// Clearing first lets repeated calls rebuild the list instead of appending duplicates.
		ServoSetting.clear();

		// Every entry passes true and the pair 1500, -1500. Only the third argument varies: 0 for
		// body and left shoulder, 1 for right shoulder and head pitch/roll, 2 for head yaw and
		// eyes, 3 for eyelids and mouth.
		ServoSetting.add(new CServoSetting(SV_BODY_P, true, 0, 1500, -1500));		//BodyP
		ServoSetting.add(new CServoSetting(SV_BODY_Y, true, 0, 1500, -1500));		//BodyY
		ServoSetting.add(new CServoSetting(SV_L_SHOULDER_P, true, 0, 1500, -1500));		//LS/P
		ServoSetting.add(new CServoSetting(SV_L_SHOULDER_R, true, 0, 1500, -1500));		//LS/R
		ServoSetting.add(new CServoSetting(SV_R_SHOULDER_P, true, 1, 1500, -1500));		//RS/P
		ServoSetting.add(new CServoSetting(SV_R_SHOULDER_R, true, 1, 1500, -1500));		//RS/R
		ServoSetting.add(new CServoSetting(SV_HEAD_P, true, 1, 1500, -1500));		//HP
		ServoSetting.add(new CServoSetting(SV_HEAD_R, true, 1, 1500, -1500));		//HR
		ServoSetting.add(new CServoSetting(SV_HEAD_Y, true, 2, 1500, -1500));		//HY
		ServoSetting.add(new CServoSetting(SV_EYE_P, true, 2, 1500, -1500));		//EP
		ServoSetting.add(new CServoSetting(SV_L_EYE_Y, true, 2, 1500, -1500));		//LEY
		ServoSetting.add(new CServoSetting(SV_R_EYE_Y, true, 2, 1500, -1500));		//REY
		ServoSetting.add(new CServoSetting(SV_EYELIDs, true, 3, 1500, -1500));		//eyelid
		ServoSetting.add(new CServoSetting(SV_MOUTH, true, 3, 1500, -1500));		//Mouth

		// Filled after the list is built so ids[i] matches ServoSetting.get(i), e.g. ids[0] is 1
		// and ids[13] is 14.
		ids = new Byte[ServoSetting.size()];
		for (int i = 0; i < ServoSetting.size(); i++) {
			ids[i] = (byte) ServoSetting.get(i).id;
		}

		// The I2C regions below are defined whatever this returns; ret is only passed back.
		boolean ret = super.InitRobot(ServoSetting);
		// I2C device memory addresses and sizes
		LEDDriverDefineA = new CRobotMem.I2CDeviceDefine(robomem.getSock(), 256, 20);
		LEDDriverDefineB = new CRobotMem.I2CDeviceDefine(robomem.getSock(), 276, 20);
		InterigentMicDefine = new CRobotMem.I2CDeviceDefine(robomem.getSock(), 296, 6);

		return ret;
	}

	public static CRobotPose getInitPose() {
		CRobotPose pose = new CRobotPose();
		// Ids and values pair by position: left shoulder pitch 1450, right shoulder pitch -1450,
		// all others 0.
		pose.SetPose(new Byte[] { SV_BODY_P, SV_BODY_Y, SV_L_SHOULDER_P, SV_L_SHOULDER_R, SV_R_SHOULDER_P, SV_R_SHOULDER_R,
				SV_HEAD_P, SV_HEAD_R, SV_HEAD_Y, SV_EYE_P, SV_L_EYE_Y, SV_R_EYE_Y, SV_EYELIDs, SV_MOUTH }, new Short[] {(short) 0,(short) 0,
				(short) 1450, (short) 0, (short) -1450, (short) 0, (short) 0, (short) 0,(short) 0, (short) 0, (short) 0,(short) 0, (short) 0,(short) 0 });
		return pose;
	}

	@Override
	public HashMap<Byte, Short> getSpeechRecogLEDColor() {
		HashMap<Byte,Short>map=new HashMap<Byte,Short>();
		// Keys reuse servo ids 3, 4 and 5, and a new map is built on each call.
		map.put(SV_L_SHOULDER_P, (short)60);
		map.put(SV_L_SHOULDER_R, (short)255);
		map.put(SV_R_SHOULDER_P, (short)200);
		return map;
	}
	
	
	
	
}
