package jp.galbevel.io;

import jp.galbevel.tool.FileUtil;

/**
 * Reads a whole UTF-8 text file.
 */
public class TextReader {
	/**
	 * @return the text, or null when the file cannot be read
	 */
	public String read(String path) {
		return FileUtil.ReadAllString(path, "UTF-8");
	}
}
