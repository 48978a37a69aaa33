package jp.galbevel.RobotLib;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

/**Microphone recorder class: records from the sound device that CPlayWave plays on.
 *
 */
public class CRecordMic {
	static final String TAG = "CRecordMic";
	/** 16 kHz, 16 bit, mono. */
	static final AudioFormat FORMAT = new AudioFormat(16000, 16, 1, true, false);
	Thread recorder = null;

	/**Start recording into a wave file.
	 * 
	 * @param wavPath wave file to write
	 * @param msec recording time
	 * @return false when no microphone could be opened
	 */
	public boolean startRecording(String wavPath, int msec) {
		CRobotUtil.Log(TAG, "Recording " + wavPath);
		try {
			TargetDataLine line = (TargetDataLine) CPlayWave.findMixer().getLine(new DataLine.Info(TargetDataLine.class, FORMAT));
			line.open(FORMAT);
			line.start();
			recorder = new Thread(() -> {
				byte[] data = new byte[(int) (FORMAT.getFrameRate() * msec / 1000) * FORMAT.getFrameSize()];
				int len = 0;
				while (len < data.length) {
					int n = line.read(data, len, data.length - len);
					if (n <= 0) break;
					len += n;
				}
				line.stop();
				line.close();
				try {
					AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data, 0, len), FORMAT, len / FORMAT.getFrameSize()),
							AudioFileFormat.Type.WAVE, new File(wavPath));
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			recorder.start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**Wait until the recording is written.
	 */
	public void waitend() {
		try {
			if (recorder != null) recorder.join();
		} catch (InterruptedException e) {
		}
	}
}
