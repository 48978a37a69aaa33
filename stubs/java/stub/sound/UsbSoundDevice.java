package stub.sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the robot's USB sound device (speaker and microphone), as a Java Sound mixer whose
 * description contains "USB". Each opened speaker line writes what it was given, at the pace of
 * real playback, into its own wav file (play-TIME-N.wav) in the folder named by the system property
 * stub.sound.out (target/sound-out by default). The microphone reads the wav file named by
 * stub.sound.in at the pace of real recording, then silence.
 */
public class UsbSoundDevice extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("USB Audio stand-in", "stubs", "USB Audio Device stand-in", "1") {};
	static final AtomicInteger files = new AtomicInteger();

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {INFO};
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		// Any info, even one this provider did not list, gives a new mixer here; the MixerProvider
		// contract throws IllegalArgumentException for an info it does not support.
		return new UsbMixer();
	}

	static class UsbMixer implements Mixer {
		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] {new Line.Info(SourceDataLine.class)}; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[] {new Line.Info(TargetDataLine.class)}; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return getSourceLineInfo(); }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return getTargetLineInfo(); }
		public boolean isLineSupported(Line.Info info) {
			return SourceDataLine.class.isAssignableFrom(info.getLineClass()) || TargetDataLine.class.isAssignableFrom(info.getLineClass());
		}
		public Line getLine(Line.Info info) {
			if (SourceDataLine.class.isAssignableFrom(info.getLineClass())) return new Speaker();
			if (TargetDataLine.class.isAssignableFrom(info.getLineClass())) return new Microphone();
			throw new IllegalArgumentException("not supported: " + info);
		}
		public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
		/**
		 * Always empty in this stub, while a real Mixer returns the lines that are open on it.
		 */
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) {}
		public void unsynchronize(Line[] lines) {}
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		public void open() {}
		public void close() {}
		public boolean isOpen() { return true; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
		/**
		 * Listeners are ignored, so no OPEN, START, STOP or CLOSE LineEvents are ever sent, unlike
		 * Java Sound lines.
		 */
		public void addLineListener(LineListener listener) {}
		public void removeLineListener(LineListener listener) {}
	}

	/** A line that moves its bytes at the pace of its format. */
	abstract static class PacedLine implements DataLine {
		AudioFormat format;
		volatile boolean open, running;
		long startNanos;
		long bytes;
		final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6f, 0.01f, -1, 0f, "dB") {};

		/**
		 * The requested buffer size is ignored; the buffer is always a fifth of a second of audio.
		 */
		public void open(AudioFormat format, int bufferSize) { open(format); }
		public void open(AudioFormat format) {
			this.format = format;
			open = true;
		}
		public void open() { open(new AudioFormat(16000, 16, 1, true, false)); }
		public void start() {
			if (!running) startNanos = System.nanoTime() - nanosOf(bytes);
			running = true;
		}
		public void stop() { running = false; }
		public boolean isRunning() { return running; }
		public boolean isActive() { return running; }
		public boolean isOpen() { return open; }
		public void flush() {}
		public void drain() {}
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return (int) format.getFrameRate() * format.getFrameSize() / 5; }
		/**
		 * Always reports a full buffer, while a real line reports how many bytes can move without
		 * blocking; here write and read block by pacing instead.
		 */
		public int available() { return getBufferSize(); }
		public int getFramePosition() { return (int) getLongFramePosition(); }
		public long getLongFramePosition() { return bytes / format.getFrameSize(); }
		public long getMicrosecondPosition() { return nanosOf(bytes) / 1000; }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		public Line.Info getLineInfo() { return new Line.Info(getClass()); }
		public Control[] getControls() { return new Control[] {gain}; }
		public boolean isControlSupported(Control.Type control) { return control == FloatControl.Type.MASTER_GAIN; }
		public Control getControl(Control.Type control) {
			if (!isControlSupported(control)) throw new IllegalArgumentException("not supported: " + control);
			return gain;
		}
		public void addLineListener(LineListener listener) {}
		public void removeLineListener(LineListener listener) {}

		long nanosOf(long n) {
			return (long) (n / (format.getFrameRate() * format.getFrameSize()) * 1e9);
		}

		/** Moves up to len bytes, waiting until real time has caught up; fewer when stopped. */
		int pace(int len, Mover move) {
			int chunk = format.getFrameSize() * Math.max(1, (int) format.getFrameRate() / 50);
			int done = 0;
			while (done < len && running && open) {
				int n = Math.min(chunk, len - done);
				move.move(done, n);
				done += n;
				bytes += n;
				long ahead = nanosOf(bytes) - (System.nanoTime() - startNanos);
				if (ahead > 0) {
					try {
						Thread.sleep(ahead / 1000000, (int) (ahead % 1000000));
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			return done;
		}
	}

	interface Mover {
		void move(int at, int n);
	}

	static class Speaker extends PacedLine implements SourceDataLine {
		final ByteArrayOutputStream played = new ByteArrayOutputStream();

		/**
		 * No check that len is a whole number of frames, where SourceDataLine.write throws
		 * IllegalArgumentException; the bytes are also kept in memory and saved as a wav file only
		 * on close.
		 */
		public int write(byte[] b, int off, int len) {
			return pace(len, (at, n) -> played.write(b, off + at, n));
		}

		public void drain() {
			long left = nanosOf(bytes) - (System.nanoTime() - startNanos);
			while (left > 0 && running && open) {
				try {
					Thread.sleep(Math.min(left / 1000000 + 1, 20));
				} catch (InterruptedException e) {
					return;
				}
				left = nanosOf(bytes) - (System.nanoTime() - startNanos);
			}
		}

		public synchronized void close() {
			if (!open) return;
			open = false;
			running = false;
			File dir = new File(System.getProperty("stub.sound.out", "target/sound-out"));
			dir.mkdirs();
			byte[] data = played.toByteArray();
			try {
				// written beside the folder, then moved in whole, so a reader never sees half a file
				String name = "play-" + System.currentTimeMillis() + "-" + files.incrementAndGet() + ".wav";
				File part = new File(dir.getAbsoluteFile().getParentFile(), name + ".part");
				AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length / format.getFrameSize()),
						AudioFileFormat.Type.WAVE, part);
				Files.move(part.toPath(), new File(dir, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static class Microphone extends PacedLine implements TargetDataLine {
		AudioInputStream in;

		public void open(AudioFormat format) {
			super.open(format);
			String file = System.getProperty("stub.sound.in");
			try {
				if (file != null) in = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(file)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public int read(byte[] b, int off, int len) {
			return pace(len, (at, n) -> {
				int got = 0;
				try {
					while (in != null && got < n) {
						int r = in.read(b, off + at + got, n - got);
						if (r <= 0) break;
						got += r;
					}
				} catch (Exception e) {
				}
				java.util.Arrays.fill(b, off + at + got, off + at + n, (byte) 0);
			});
		}

		public void close() {
			open = false;
			running = false;
		}
	}
}
