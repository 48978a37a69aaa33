package jp.galbevel.RobotLib;

import java.io.IOException;

/**Control class for mplayer(linux command). This class calls the "mplayer" command.
 * Option of the mplayer command is not given as general devices. 
 *<br><br>
 * mp3音声プレイヤー再生クラスです。<br>
 */
public class CMPlayer {
	static final String  TAG = "CMPlayer";
	ProcessBuilder pb;
	Process process;
	String filename;
	
/** set play file.
 * @param filename mp3 play filename
 */
public CMPlayer(String filename){
	// The file name is fixed here; every play or play_wait starts a new mplayer process from this
	// same builder.
	pb = new ProcessBuilder("mplayer", filename);
	// nothing reads mplayer's output, so it must not fill a pipe and stall mplayer
	pb.redirectErrorStream(true);
	pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
	this.filename = filename;
}

	/** play
	 * @return boolean
	 */
	public boolean play() {
		CRobotUtil.Log(TAG, "Play " + filename );
		try {
			process = pb.start();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	 
/** play with wait.<br>wait until file close.
 * @return boolean
 */
public boolean play_wait() {
		CRobotUtil.Log(TAG, "Play " + filename );
		try {
			process = pb.start();
			// Blocks until mplayer exits; an interrupt while waiting makes the method return
			// false.
			process.waitFor();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**stop play
	 * @return boolean
	 */
	public boolean stop() {
		CRobotUtil.Log(TAG, "Stop");
		// Needs an earlier play or play_wait, because process is only assigned there. Only the
		// most recently started process is stopped.
		process.destroy();
		return false;
	}
}
