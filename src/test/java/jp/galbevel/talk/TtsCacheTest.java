package jp.galbevel.talk;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class TtsCacheTest {
	static final File CONF = new File("/home/galbevel/sotavoice/tts.conf");

	@Test
	public void cacheEvictsTheEldestPastItsSizeAndReloadsItsList() throws Exception {
		File dir = Files.createTempDirectory("tts").toFile();
		String path = dir.getPath() + "/";
		File speech = File.createTempFile("speech", ".wav");
		Files.write(speech.toPath(), new byte[400000]);
		CONF.getParentFile().mkdirs();
		Files.write(CONF.toPath(), "cacheMaxSize=1\n".getBytes());
		try {
			TextToSpeechCashe cache = new TextToSpeechCashe(path);
			cache.writeCache("one", speech.getPath());
			Thread.sleep(5);
			cache.writeCache("two", speech.getPath());
			String two = cache.getCache("two");
			Thread.sleep(5);
			String one = cache.getCache("one");
			cache.writeCache("three", speech.getPath());
			assertNull("1.2 MB is past 1 MB: the eldest goes", cache.getCache("one"));
			assertFalse(new File(one).exists());
			assertEquals(two, cache.getCache("two"));
			assertNotNull(cache.getCache("three"));

			File stray = new File(dir, "999.wav");
			stray.createNewFile();
			TextToSpeechCashe reloaded = new TextToSpeechCashe(path);
			assertEquals(two, reloaded.getCache("two"));
			assertNotNull(reloaded.getCache("three"));
			assertNull(reloaded.getCache("one"));
			assertFalse("files not in the list are deleted", stray.exists());
			assertNull(reloaded.getCache("never said"));
		} finally {
			CONF.delete();
		}
	}
}
