/*
 * Sets up a robot's eight servos, drives its LEDs and reports button states on top of CRobotMotion
 * and the shared CRobotMem. InitRobot_Sota rebuilds ServoSetting, fills ids in the same order,
 * then passes the list to the base initialiser.
 */
package jp.galbevel.RobotLib;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class CSotaMotion extends CRobotMotion {
	//サーボIDは初期化時に取得したもの
	public static final byte  SV_BODY_Y = 0x01;
	public static final byte  SV_L_SHOULDER = 0x02;
	public static final byte  SV_L_ELBOW = 0x03;
	public static final byte  SV_R_SHOULDER = 0x04;
	public static final byte  SV_R_ELBOW = 0x05;
	public static final byte  SV_HEAD_Y = 0x06;
	public static final byte  SV_HEAD_P = 0x07;
	public static final byte  SV_HEAD_R = 0x08;
	
	public CSotaMotion(CRobotMem mem) {
		super(mem);
	}
	
	public boolean InitRobot_Sota() {

		// Clearing first keeps repeated calls from piling up duplicate servo entries.
		ServoSetting.clear();

		ServoSetting.add(new CServoSetting(SV_BODY_Y, true, 3));
		ServoSetting.add(new CServoSetting(SV_L_SHOULDER, true, 0));
		ServoSetting.add(new CServoSetting(SV_L_ELBOW, true, 1));
		ServoSetting.add(new CServoSetting(SV_R_SHOULDER, true, 0));
		ServoSetting.add(new CServoSetting(SV_R_ELBOW, true, 1));
		ServoSetting.add(new CServoSetting(SV_HEAD_Y, true, 3));
		ServoSetting.add(new CServoSetting(SV_HEAD_P, true, 2));
		ServoSetting.add(new CServoSetting(SV_HEAD_R, true, 2));
		
		// ids follows list order, so ids[i] matches ServoSetting.get(i); for example ids[0] is
		// SV_BODY_Y (1) and ids[7] is SV_HEAD_R (8).
		ids = new Byte[ServoSetting.size()];
		for( int i=0; i<ServoSetting.size(); i++ )
			ids[i] = (byte)ServoSetting.get(i).id;
		
		// The result is whatever the inherited initialiser reports.
		return super.InitRobot(ServoSetting);
	}
	/**
	* そたのLEDを制御します。
	* 
	* @param eye_L:
	* 			左目のLED色
	* @param eye_R:
	* 			右目のLED色
	* @param mouth:
	* 			口LEDの明るさ(0-255)
	* @param powerbtn:
	* 			パワーボタンLEDの色
	*/
	public void setLED_Sota(Color eye_L, Color eye_R, int mouth, Color powerbtn) {
		// The pose is built only to turn the colours and brightness into an id-to-value LED map.
		CRobotPose pose = new CRobotPose();
		pose.setLED_Sota(eye_L, eye_R, mouth, powerbtn);
		Map<Byte,Short> led = pose.getLed();
		// Keys and values come from the same unchanged map, so index i of both arrays is meant to
		// form one pair.
		SetLed(led.keySet().toArray(new Byte[0]), led.values().toArray(new Short[0]));
	}

	/**
	 * Eye colours while speech is recognised, on both eyes.
	 */
	@Override
	public HashMap<Byte, Short> getSpeechRecogLEDColor() {
		// A new map is built on each call, so a caller changing it affects no later call.
		HashMap<Byte,Short> map = new HashMap<Byte,Short>();
		map.put((byte)0x08, (short)60);
		map.put((byte)0x09, (short)255);
		map.put((byte)0x0A, (short)200);
		map.put((byte)0x0B, (short)60);
		map.put((byte)0x0C, (short)255);
		map.put((byte)0x0D, (short)200);
		return map;
	}

	/**
	 * Sets the read tables and position limits again, as InitRobot_Sota did, for other servo
	 * settings.
	 */
	public void setServoReadandLimit(CServoSetting[] settings) {
		// Calls the inherited two-argument overload with a fixed first argument of 1.
		setServoReadandLimit(1, settings);
	}
	
	/**
	* [音量+]ボタン押下判定
	* 
	* @return true=[音量+]ボタン押下中
	*/
	public boolean isButton_VolUp(){
		// Volume up reads SwitchStatus1; any value other than 1 counts as not pressed.
		if(robomem.SwitchStatus1.get ()==(short)0x01)
			return true;
		else
			return false;
	}
	
	/**
	* [音量-]ボタン押下判定
	* 
	* @return true=[音量-]ボタン押下中
	*/
	public boolean isButton_VolDown(){
		// Volume down reads SwitchStatus0, not SwitchStatus1.
		if(robomem.SwitchStatus0.get ()==(short)0x01)
			return true;
		else
			return false;
	}
	
	/**
	* [電源]ボタン押下判定
	* 
	* @return true=[電源]ボタン押下中
	*/
	public boolean isButton_Power(){
		// Power reads SwitchStatus4.
		if(robomem.SwitchStatus4.get ()==(short)0x01)
			return true;
		else
			return false;
	}
}
