/*
 * Holds a clip, a file name and an index, all left at their defaults.
 */
package jp.galbevel.RobotLib;

import javax.sound.sampled.Clip;

/**Wavファイルplayer class.
 * 
 */
public class CRobotClip {
	public CRobotClip(Clip defaultClip, String string) {
	
}
	Clip clip = null;
	String filename = null;
	int index = 0;
	

}
