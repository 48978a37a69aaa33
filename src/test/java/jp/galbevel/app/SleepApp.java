package jp.galbevel.app;

import java.io.File;
import java.io.FileWriter;

/** A robot app for tests: logs its start and stop (named by its folder) and runs until killed. */
public class SleepApp {
	static void log(String what) {
		try (FileWriter w = new FileWriter(new File(System.getenv("ROBOT_STUB_STATE"), "apps.log"), true)) {
			w.write(new File(System.getProperty("user.dir")).getName() + " " + what + "\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws Exception {
		log("started");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> log("stopped")));
		Thread.sleep(Long.MAX_VALUE);
	}
}
