/*
 * Tests the size limit of the TTS cache, the reload of its saved list, and a folder path given
 * without its slash. Each test writes tts.conf before building a cache, since the limit is read
 * from there, and deletes it in finally.
 */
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
		// Each entry is 400000 bytes, so two fit under the 1 MB limit set below and three, at 1.2
		// MB, do not.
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
			// Reading one after two makes it the later read, yet one is still evicted when three
			// arrives, so the eldest write goes first, not the least recently read.
			String one = cache.getCache("one");
			cache.writeCache("three", speech.getPath());
			assertNull("1.2 MB is past 1 MB: the eldest goes", cache.getCache("one"));
			assertFalse(new File(one).exists());
			assertEquals(two, cache.getCache("two"));
			assertNotNull(cache.getCache("three"));

			File stray = new File(dir, "999.wav");
			// A file in the folder that the saved list doesn't name is deleted when a cache is
			// built over it.
			stray.createNewFile();
			TextToSpeechCashe reloaded = new TextToSpeechCashe(path);
			assertEquals(two, reloaded.getCache("two"));
			assertNotNull(reloaded.getCache("three"));
			assertNull(reloaded.getCache("one"));
			assertFalse("files not in the list are deleted", stray.exists());
			assertNull(reloaded.getCache("never said"));

			// a path without its slash, and a text of two lines, which is not kept in the list
			TextToSpeechCashe noSlash = new TextToSpeechCashe(dir.getPath());
			// The two-line text is written but left out of the saved list, so a cache built afresh
			// on the folder doesn't find it.
			noSlash.writeCache("Line one\nTwo, three", speech.getPath());
			Thread.sleep(5);
			noSlash.writeCache("four", speech.getPath());
			TextToSpeechCashe again = new TextToSpeechCashe(dir.getPath());
			assertNotNull(again.getCache("four"));
			assertNull(again.getCache("Line one\nTwo, three"));
		} finally {
			CONF.delete();
		}
	}

	@Test
	public void withoutItsSettingTheCacheKeepsTheDefaultSize() throws Exception {
		String path = Files.createTempDirectory("tts").toFile().getPath() + "/";
		File speech = File.createTempFile("speech", ".wav");
		// 17 MB each, so two make 34 MB.
		Files.write(speech.toPath(), new byte[17000000]);
		CONF.getParentFile().mkdirs();
		Files.write(CONF.toPath(), "cacheMaxSize=32\n".getBytes());
		// This first cache reads the setting of 32; the one built after the setting is removed
		// must still evict at 32 MB.
		new TextToSpeechCashe(path);
		Files.write(CONF.toPath(), "other=1\n".getBytes());
		try {
			TextToSpeechCashe cache = new TextToSpeechCashe(path);
			cache.writeCache("one", speech.getPath());
			Thread.sleep(5);
			cache.writeCache("two", speech.getPath());
			assertNull("34 MB is past the 32 MB default", cache.getCache("one"));
		} finally {
			CONF.delete();
			speech.delete();
			for (File f : new File(path).listFiles()) f.delete();
		}
	}
}
