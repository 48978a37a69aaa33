package jp.galbevel.io;

import java.nio.charset.StandardCharsets;

import jp.galbevel.tool.FileUtil;

/**
 * Writes a whole UTF-8 text file, replacing what was there.
 */
public class TextWriter {
	public boolean write(String text, String path) {
		return FileUtil.SaveFile(path, text.getBytes(StandardCharsets.UTF_8));
	}
}
