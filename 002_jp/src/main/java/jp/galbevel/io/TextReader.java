package jp.galbevel.io;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads a whole UTF-8 text file.
 */
public class TextReader {
	/**
	 * @return the text, or null when the file cannot be read
	 */
	public String read(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}
}
