/*
 * Tests wave playback, volume, microphone recording and the external player by writing sine-tone
 * WAV files, running the player classes on them and comparing the audio bytes that appear as files
 * in the directory named by the stub.sound.out property. tone writes a file and returns its raw
 * samples. played takes a snapshot of the output directory's file names, and newPlayed polls for a
 * name missing from that snapshot, so each test must take the snapshot before it starts playback.
 */
package jp.galbevel.RobotLib;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;

import org.junit.Test;

public class SoundTest {
	/**
	 * 16 kHz, 16-bit signed, mono, little-endian: one millisecond is 16 frames of 2 bytes, which
	 * tone and the length checks rely on.
	 */
	static final AudioFormat FORMAT = new AudioFormat(16000, 16, 1, true, false);
	/**
	 * If the property is unset, new File(null) throws NullPointerException as each test instance
	 * is built.
	 */
	final File out = new File(System.getProperty("stub.sound.out"));

	/** A tone of the given length, written as a wav file; returns its audio bytes. */
	public static byte[] tone(File file, int msec) throws Exception {
		// 16 frames per millisecond times 2 bytes each, so 500 ms gives 16000 bytes.
		byte[] data = new byte[16 * msec * 2];
		for (int i = 0; i < data.length / 2; i++) {
			// A 440 Hz sine of amplitude 8000 sampled at 16000 Hz, where i is the frame index.
			short v = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
			// Low byte first, matching the little-endian FORMAT.
			data[i * 2] = (byte) v;
			data[i * 2 + 1] = (byte) (v >> 8);
		}
		// The stream length is counted in frames, which is half the byte count.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), FORMAT, data.length / 2), AudioFileFormat.Type.WAVE, file);
		return data;
	}

	/**
	 * Decodes the WAV header and returns only the sample bytes, so results compare directly with
	 * what tone returned.
	 */
	static byte[] audio(File wav) throws Exception {
		try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
			return in.readAllBytes();
		}
	}

	Set<String> played() {
		String[] names = out.list();
		// list returns null when the directory is missing or unreadable, which is treated as
		// nothing played.
		return new HashSet<>(Arrays.asList(names == null ? new String[0] : names));
	}

	/** The file the speaker wrote since before, waiting for its line to close. */
	File newPlayed(Set<String> before) throws Exception {
		// Up to 100 polls 50 ms apart, about five seconds in all; if several new files appear, any
		// one of them is returned.
		for (int i = 0; i < 100; i++) {
			Set<String> now = played();
			now.removeAll(before);
			if (!now.isEmpty()) return new File(out, now.iterator().next());
			Thread.sleep(50);
		}
		fail("nothing was played");
		// Never reached, since fail throws; it only satisfies the compiler.
		return null;
	}

	@Test
	public void playWaitReturnsWhenPlayed() throws Exception {
		File wav = File.createTempFile("tone", ".wav");
		byte[] data = tone(wav, 500);
		Set<String> before = played();
		long start = System.currentTimeMillis();
		CPlayWave.PlayWave_wait(wav.getPath());
		// The tone lasts 500 ms, so a blocking call must take about that long; 50 ms is left for
		// timer slack.
		assertTrue(System.currentTimeMillis() - start >= 450);
		assertArrayEquals(data, audio(newPlayed(before)));
	}

	@Test
	public void playReturnsAtOnceAndStopCutsTheSound() throws Exception {
		File wav = File.createTempFile("tone", ".wav");
		tone(wav, 3000);
		Set<String> before = played();
		long start = System.currentTimeMillis();
		CPlayWave p = CPlayWave.PlayWave(wav.getPath());
		assertNotNull(p);
		assertTrue(System.currentTimeMillis() - start < 1000);
		Thread.sleep(300);
		assertTrue(p.stop());
		byte[] got = audio(newPlayed(before));
		// Stopped after about 300 ms, so some bytes but fewer than one second's worth (16000
		// frames times 2 bytes) of the 3 s tone may be written.
		assertTrue(got.length > 0 && got.length < 16000 * 2);
	}

	@Test
	public void volumeSetsTheGain() throws Exception {
		File wav = File.createTempFile("tone", ".wav");
		tone(wav, 100);
		CPlayWave p = CPlayWave.CreatePlayWave(wav.getPath());
		FloatControl gain = (FloatControl) p.line.getControl(FloatControl.Type.MASTER_GAIN);
		p.setVolume(0.5);
		// 20 times log10(0.5) is about -6.02 dB.
		assertEquals(-6.02, gain.getValue(), 0.01);
		p.volume_up();
		assertEquals(-20, gain.getValue(), 0.01);
		p.volume_down();
		assertEquals(gain.getMinimum(), gain.getValue(), 0.01);
		p.setVolume(3);
		// A value above 1 is expected to give 0 dB, and a negative one the control's minimum.
		assertEquals(0, gain.getValue(), 0.01);
		p.setVolume(-0.5);
		assertEquals(gain.getMinimum(), gain.getValue(), 0.01);
	}

	@Test
	public void playAloneReleasesTheLineAndSetFilePlaysTheNewFile() throws Exception {
		File first = File.createTempFile("tone", ".wav");
		tone(first, 200);
		File second = File.createTempFile("tone", ".wav");
		byte[] data = tone(second, 400);
		CPlayWave p = CPlayWave.CreatePlayWave(first.getPath());
		// The player was created on the first file, but the bytes played must match the second
		// tone.
		p.setFile(second.getPath());
		Set<String> before = played();
		assertTrue(p.play());
		assertArrayEquals(data, audio(newPlayed(before)));
	}

	@Test
	public void recordFromMicrophoneThenPlayBack() throws Exception {
		File in = File.createTempFile("mic", ".wav");
		byte[] data = tone(in, 2000);
		System.setProperty("stub.sound.in", in.getPath());
		File rec = File.createTempFile("rec", ".wav");
		CRecordMic mic = new CRecordMic();
		assertTrue(mic.startRecording(rec.getPath(), 1000));
		mic.waitend();
		byte[] recorded = audio(rec);
		// One second at 16000 frames of 2 bytes is 32000 bytes, so the recording must equal the
		// first second of the 2 s input.
		assertArrayEquals(Arrays.copyOf(data, 32000), recorded);
		Set<String> before = played();
		CPlayWave.PlayWave_wait(rec.getPath());
		assertArrayEquals(recorded, audio(newPlayed(before)));
	}

	@Test
	public void missingFilePlaysNothing() throws Exception {
		Set<String> before = played();
		CPlayWave.PlayWave_wait("/nonexistent/none.wav");
		assertNull(CPlayWave.CreatePlayWave("/nonexistent/none.wav"));
		Thread.sleep(200);
		// Neither call may create an output file; the 200 ms wait lets a late write show up.
		assertEquals(before, played());
	}

	@Test
	public void mplayerPlaysWaitsAndStops() throws Exception {
		File wav = File.createTempFile("tone", ".wav");
		byte[] data = tone(wav, 500);
		// Deleted first, so a file from an earlier run cannot pass the check.
		File result = new File("target/mplayer-out.wav");
		result.delete();
		CMPlayer player = new CMPlayer(wav.getPath());
		assertTrue(player.play_wait());
		// The 500 ms tone has 8000 frames, half its 16000 bytes.
		assertEquals(data.length / 2, AudioSystem.getAudioInputStream(result).getFrameLength());
		assertTrue(player.play());
		player.stop();
		// Passes if the process has already ended, or if it ends within five seconds of stop.
		assertFalse(player.process.isAlive() && !player.process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS));
		Files.deleteIfExists(result.toPath());
	}
}
