/*
 * Checks that unzip inflates a whole deflate stream to its text, gives back a prefix of it for a
 * cut stream, and returns on bytes that are not deflate data; the ten-second timeout is what fails
 * a call that never returns.
 */
package jp.galbevel.talk;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;

public class RecVoiceSenderTest {
	@Test(timeout = 10000)
	public void aCutOrBrokenAnswerEndsItsUnzip() {
		RecVoiceSender sender = new RecVoiceSender(new RecVoiceSender.SpeechRecogConf(), 1000);
		byte[] zipped = new byte[100];
		Deflater deflater = new Deflater();
		deflater.setInput("{\"result\":\"hello\"}".getBytes());
		deflater.finish();
		int n = deflater.deflate(zipped);
		assertEquals("{\"result\":\"hello\"}", sender.unzip(Arrays.copyOf(zipped, n)));
		assertTrue("{\"result\":\"hello\"}".startsWith(sender.unzip(Arrays.copyOf(zipped, 4))));
		sender.unzip(new byte[] {1, 2, 3});
		sender.close();
	}
}
