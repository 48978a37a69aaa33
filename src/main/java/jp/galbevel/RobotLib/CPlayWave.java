package jp.galbevel.RobotLib;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**Wave file player class.
 *
 */
public class CPlayWave {
	static final String  TAG = "CPlaySound";
	AudioFormat format = null;
	DataLine.Info info = null;
	File audioFile = null;
	FloatControl volcontrol = null;
	SourceDataLine line = null;
	Mixer mixer = null;
	double volume = 0;

	/**Private constructor. Please use CreatePlayWave method.
	 * 
	 */
	private CPlayWave() {
		
	}
	
	/**Create class.
	 * 
	 * @param filePath Wave file path
	 * @return CPlayWave class instance, or null if no suitable sound output is found
	 */
	public static CPlayWave CreatePlayWave(String filePath){
		// Fields are filled one step at a time. If a step throws before the line is had, null is
		// returned; after it, the instance plays without a volume control.
		CPlayWave ret = new CPlayWave();
		try{
		       ret.load(new File(filePath));
		       
		       ret.mixer = findMixer();
		       // Returns null when no listed mixer matches, as documented for CreatePlayWave.
		       if(ret.mixer == null)
		    	   return null;
		       ret.line = (SourceDataLine) ret.mixer.getLine(ret.linfo);
		       ret.volcontrol = (FloatControl) ret.line.getControl(FloatControl.Type.MASTER_GAIN);
		       CRobotUtil.Log(TAG,"SoundOut " + ret.mixer.getMixerInfo().getDescription());
		       
		}catch(Exception e){
			e.printStackTrace();
			if(ret.line == null)
				return null;
		}
		return ret;
	}
	
	/**
	 * The sound device that plays and records, or null when there is none.
	 */
	static Mixer findMixer(){
		// Takes the first mixer, in AudioSystem's listing order, whose description contains
		// "USB" or "rpi_mbed".
		for(Mixer.Info info : AudioSystem.getMixerInfo()){
			if(info.getDescription().indexOf("USB") >= 0){
				return AudioSystem.getMixer(info);
			}
			if(info.getDescription().indexOf("rpi_mbed") >= 0){
				return AudioSystem.getMixer(info);
			}
		}
		return null;
	}

	/**Play a wave file without waiting.
	 * 
	 * @param filePath Wave file path
	 * @return the playing instance, or null if no suitable sound output is found
	 */
	public static CPlayWave PlayWave(String filePath){
		CPlayWave ret = CreatePlayWave(filePath);
		if(ret != null){
			new Thread(() -> ret.play()).start();
		}
		return ret;
	}

	/**Play a wave file and return when it has played.
	 * 
	 * @param filePath Wave file path
	 */
	public static void PlayWave_wait(String filePath){
		CPlayWave ret = CreatePlayWave(filePath);
		if(ret != null){
			ret.play();
		}
	}

	/**
	 * Reads the whole file into memory, with its format and the line info for it.
	 */
	private void load(File file) throws Exception {
		AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(file);
		data = audioInputStream.readAllBytes();
		audioInputStream.close();
		af = audioInputStream.getFormat();
		linfo = new DataLine.Info(SourceDataLine.class, af);
	}

	public void setFile(String filePath){
		
		File newSoundFile = new File(filePath);
		CRobotUtil.Log(TAG,newSoundFile.getAbsolutePath());
		try {
			load(newSoundFile);
			// the same line plays it: play opens it with the new format
			volume = Math.pow(10, volcontrol.getValue() / 20);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
		
	/**
	 * data, af and linfo are set by load and read by play.
	 */
	byte[] data;
	AudioFormat af; 
	DataLine.Info linfo;
	/** play sound
	 * @return boolean
	 */
	public boolean play() {
		CRobotUtil.Log(TAG, "Play");
		try {
			// The line is opened with the file's own format. SourceDataLine.write then blocks
			// until the whole buffer has been handed to the line.
			line.open(af);
		
			line.start();
			line.write(data, 0, data.length);
			// the line is held until it has played all the data
			line.drain();
			line.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;

	}

	/** stop sound.
	 * @return boolean
	 */
	public boolean stop() {
		CRobotUtil.Log(TAG, "Stop");
		if(line == null)
			return false;
		line.stop();
		line.flush();
		line.close();
		return true;
	}
	
	/**increment volume
	 */
	public void volume_up(){
		// Moves in steps of 0.1 and is clamped to the range 0 to 1.
		volume += 0.1;
		if( volume > 1)
			volume = 1;
		setVolume(volume);
		CRobotUtil.Log(TAG, "Vol " + volume);
	}	
	/**decrement volume
	 */
	public void volume_down(){
		volume -= 0.1;
		if( volume < 0)
			volume = 0;
		setVolume(volume);
		CRobotUtil.Log(TAG, "Vol " + volume);
	}
	/**setvolume
	 * 0 to 1.0
	 * @param vol 0 to 1.0
	 */
	public void setVolume(double vol){
		// Clamped to 0 to 1: below 0 there is no gain in decibels.
		if(vol > 1)
			vol = 1;
		if(vol < 0)
			vol = 0;
		// Converts linear gain to decibels: 1 gives 0 dB, 0.5 gives about -6.02 dB, and 0.1 gives
		// -20 dB. Volume 0 gives the control's minimum.
		volcontrol.setValue(Math.max(volcontrol.getMinimum(), (float) Math.log10(vol) * 20.0f));
	}
		

}
