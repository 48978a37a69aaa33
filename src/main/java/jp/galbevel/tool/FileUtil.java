/*
 * Wraps java.nio.file.Files, turning an IOException into null or false. An unknown charset name
 * throws unchecked from Charset.forName.
 */
package jp.galbevel.tool;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Whole-file reads and writes; the reads give null when the file cannot be read.
 */
public class FileUtil {
	public static String[] ReadAllLines(String path, String charset) {
		try {
			// Lines come without terminators, and malformed input for the charset throws
			// MalformedInputException, an IOException, so the result is null.
			List<String> lines = Files.readAllLines(Paths.get(path), Charset.forName(charset));
			return lines.toArray(new String[0]);
		} catch (IOException e) {
			return null;
		}
	}

	public static String ReadAllString(String path, String charset) {
		try {
			// Unlike ReadAllLines, new String replaces malformed bytes instead of failing.
			return new String(Files.readAllBytes(Paths.get(path)), Charset.forName(charset));
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean SaveFile(String path, byte[] data) {
		try {
			// With no options, Files.write creates the file or truncates an existing one.
			Files.write(Paths.get(path), data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
