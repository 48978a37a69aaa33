package jp.galbevel.tool;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioSystem;

import stub.WebServices;

/**
 * The robot's OS stand-in for tests: lays the robot's files once with stubs/robot-setup.sh and
 * reads what the stand-ins recorded (commands run, sounds played).
 */
public class Robot {
	public static final File STATE = new File(System.getenv("ROBOT_STUB_STATE"));
	static final File PLAYED = new File(System.getProperty("stub.sound.out"));
	/** Where the sound stand-in writes in the factory test jar's JVM: its default, under the jar's folder. */
	public static final File JAR_PLAYED = new File("/home/galbevel/vstonemagic/operation_test/target/sound-out");
	static boolean laid = false;
	static WebServices web;

	/** Starts the web services stand-in once for the run. */
	public static synchronized void web() throws Exception {
		if (web == null) web = new WebServices().start();
	}

	/** Lays the robot's files and clears what the stand-ins recorded. */
	public static synchronized void reset() throws Exception {
		if (!laid) {
			Process p = new ProcessBuilder("bash", "stubs/robot-setup.sh").inheritIO().start();
			if (p.waitFor() != 0) throw new IllegalStateException("robot-setup.sh failed");
			laid = true;
		}
		for (String f : new String[] {"commands.log", "offline", "upgradable", "installed", "web.log", "web-down", "hwcode"}) {
			new File(STATE, f).delete();
		}
		Files.write(new File(STATE, "interfaces").toPath(), "eth0\nwlan0 192.0.2.23\n".getBytes());
		for (File dir : new File[] {PLAYED, JAR_PLAYED}) {
			File[] played = dir.listFiles();
			if (played != null) for (File f : played) f.delete();
		}
	}

	public static void setting(String name, String text) throws Exception {
		Files.write(new File(STATE, name).toPath(), text.getBytes());
	}

	public static String commands() throws Exception {
		File log = new File(STATE, "commands.log");
		return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
	}

	/** What the web services received, a request a line. */
	public static String webLog() throws Exception {
		File log = new File(STATE, "web.log");
		return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
	}

	/** Frame counts of the sounds played so far, in the order they were opened. */
	public static List<Long> played() throws Exception {
		return played(PLAYED);
	}

	/** The same for a sound stand-in that wrote into another folder. */
	public static List<Long> played(File dir) throws Exception {
		File[] files = dir.listFiles();
		List<Long> ret = new ArrayList<>();
		if (files == null) return ret;
		Arrays.sort(files, (a, b) -> Long.compare(seq(a), seq(b)));
		for (File f : files) ret.add(frames(f.getPath()));
		return ret;
	}

	static long seq(File f) {
		String n = f.getName();
		return Long.parseLong(n.substring(n.lastIndexOf('-') + 1, n.length() - 4));
	}

	/** Frame count of a wav file: the placeholders of the robot's sounds each have their own. */
	public static long frames(String wav) throws Exception {
		return AudioSystem.getAudioFileFormat(new File(wav)).getFrameLength();
	}

	public static List<Long> sounds(String... wavs) throws Exception {
		List<Long> ret = new ArrayList<>();
		for (String w : wavs) ret.add(frames(w));
		return ret;
	}
}
