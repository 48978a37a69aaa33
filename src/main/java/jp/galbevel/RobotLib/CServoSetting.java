/*
 * Holds one servo's settings: its ID, whether its current angle is read back and into which bank,
 * and its angle limits, which the shorter constructor leaves at 0.
 */
package jp.galbevel.RobotLib;

public class CServoSetting {

	/**
	 * サーボID
	 */
	public int id=0;
	/**
	 * サーボ現在角のリードを有効にするか指定します.
	 */
	public boolean readAngleEn=false;
	/**
	 * サーボの現在角データを保持する配列の指定.
	 */
	public int readAngleBank=-1;
	/**
	 * サーボ角度の上限と下限.
	 */
	public int max=0;
	public int min=0;

	public CServoSetting(int id, boolean readAngleEn, int readAngleBank) {
		this.id = id;
		this.readAngleEn = readAngleEn;
		this.readAngleBank = readAngleBank;
	}

	public CServoSetting(int id, boolean readAngleEn, int readAngleBank, int max, int min) {
		this(id, readAngleEn, readAngleBank);
		this.max = max;
		this.min = min;
	}
	
}
