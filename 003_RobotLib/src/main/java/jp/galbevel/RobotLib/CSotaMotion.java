package jp.galbevel.RobotLib;

import java.awt.Color;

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

		// Cleared first so that calling this again does not add the servos twice.
		ServoSetting.clear();

		ServoSetting.add(new CServoSetting(0x01, true, 3));		// SV_BODY_Y			0x01
		ServoSetting.add(new CServoSetting(0x02, true, 0));		// SV_L_SHOULDER		0x02
		ServoSetting.add(new CServoSetting(0x03, true, 1));		// SV_L_ELBOW			0x03
		ServoSetting.add(new CServoSetting(0x04, true, 0));		// SV_R_SHOULDER		0x04
		ServoSetting.add(new CServoSetting(0x05, true, 1));		// SV_R_ELBOW			0x05
		ServoSetting.add(new CServoSetting(0x06, true, 3));		// SV_HEAD_Y			0x06
		ServoSetting.add(new CServoSetting(0x07, true, 2));		// SV_HEAD_P			0x07
		ServoSetting.add(new CServoSetting(0x08, true, 2));		// SV_HEAD_R			0x08
		
		// Built in the same order as ServoSetting, so ids[i] is the id of entry i. With these
		// eight entries it is 0x01 to 0x08.
		ids = new Byte[ServoSetting.size()];
		for( int i=0; i<ServoSetting.size(); i++ )
			ids[i] = (byte)ServoSetting.get(i).id;
		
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
		Short[] ledblight = new Short[ledid.length];
		ledblight[0] = (short)powerbtn.getRed();
		// The power button's green channel is sent inverted: green 255 sends 0, and green 0 sends
		// 255.
		ledblight[1] = (short)(255-powerbtn.getGreen());
		ledblight[2] = (short)powerbtn.getBlue();
		ledblight[3] = (short)eye_L.getRed();
		ledblight[4] = (short)eye_L.getGreen();
		ledblight[5] = (short)eye_L.getBlue();
		ledblight[6] = (short)eye_R.getRed();
		ledblight[7] = (short)eye_R.getGreen();
		ledblight[8] = (short)eye_R.getBlue();
		ledblight[9] = (short)mouth;
		
		SetLed(ledid, ledblight);
	}
	
	/**
	* [音量+]ボタン押下判定
	* 
	* @return true=[音量+]ボタン押下中
	*/
	public boolean isButton_VolUp(){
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
		// Counts as pressed only when the value is exactly 0x01.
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
		if(robomem.SwitchStatus4.get ()==(short)0x01)
			return true;
		else
			return false;
	}
}
