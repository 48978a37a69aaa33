package jp.galbevel.sotatalk;

import java.io.Serializable;

/**
 * Speech recognition as the system's control server offers it to apps.
 */
public class SpeechRecog {
	/**
	 * The recognition server's answer, read from its JSON and sent to apps through an
	 * ObjectOutputStream.
	 */
	public static class RecogResult implements Serializable {
		private static final long serialVersionUID = 1L;
	}
}
