package jp.galbevel.RobotLib;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Servo positions, torques and LED values by channel id, played by CRobotMotion.play. A map
 * that was never set stays null, and play leaves that kind of channel alone.
 */
public class CRobotPose {
	HashMap<Byte,Short> pose = null;
	HashMap<Byte,Short> torque = null;
	HashMap<Byte,Short> led = null;

	private static HashMap<Byte,Short> put(HashMap<Byte,Short> map, Byte[] ids, Short[] vals) {
		if(map == null) map = new HashMap<Byte,Short>();
		for(int i = 0; i < ids.length; i++){
			map.put(ids[i], vals[i]);
		}
		return map;
	}

	public void SetPose(Byte[] ids, Short[] pos) {
		pose = put(pose, ids, pos);
	}
	public void SetTorque(Byte[] ids, Short[] torq) {
		torque = put(torque, ids, torq);
	}
	public void SetLed(Byte[] ids, Short[] leds) {
		led = put(led, ids, leds);
	}
	public void SetLed(Map<Byte,Short> map) {
		led = map == null ? null : new HashMap<Byte,Short>(map);
	}

	public HashMap<Byte,Short> getPose() {
		return pose;
	}
	public HashMap<Byte,Short> getTorque() {
		return torque;
	}
	public HashMap<Byte,Short> getLed() {
		return led;
	}

	/**
	* そたのLEDの値をポーズに設定します。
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
		// Any null colour throws NullPointerException before anything is sent.
		Byte[] ledid = new Byte[] { (byte)0x00,		//ICR_LED_PowerR=0,
									(byte)0x01,		//ICR_LED_PowerG=1,
									(byte)0x02,		//ICR_LED_PowerB=2,
									(byte)0x08,		//ICR_LED_EyeLR=8,
									(byte)0x09,		//ICR_LED_EyeLG=9,
									(byte)0x0A,		//ICR_LED_EyeLB=10,
									(byte)0x0B,		//ICR_LED_EyeRR=11,
									(byte)0x0C,		//ICR_LED_EyeRG=12,
									(byte)0x0D,		//ICR_LED_EyeRB=13,
									(byte)0x0E,		//ICR_LED_Mouth=14,
									};
		
		// Each index here must match the same index in ledid, so reorder both arrays together.
		// Mouth goes out as given, without clamping.
		Short[] ledbright = new Short[ledid.length];
		ledbright[0] = (short)powerbtn.getRed();
		// The power button's green channel is sent inverted: green 255 sends 0, and green 0 sends
		// 255.
		ledbright[1] = (short)(255-powerbtn.getGreen());
		ledbright[2] = (short)powerbtn.getBlue();
		ledbright[3] = (short)eye_L.getRed();
		ledbright[4] = (short)eye_L.getGreen();
		ledbright[5] = (short)eye_L.getBlue();
		ledbright[6] = (short)eye_R.getRed();
		ledbright[7] = (short)eye_R.getGreen();
		ledbright[8] = (short)eye_R.getBlue();
		ledbright[9] = (short)mouth;
		
		SetLed(ledid, ledbright);
	}

	/**
	* Telenoid のLED(電源ボタンの赤,緑,青 = 0,1,2)の色をポーズに設定します。
	*/
	public void setLED_Telenoid(Color color) {
		SetLed(new Byte[] {0, 1, 2}, new Short[] {(short) color.getRed(), (short) color.getGreen(), (short) color.getBlue()});
	}
}
