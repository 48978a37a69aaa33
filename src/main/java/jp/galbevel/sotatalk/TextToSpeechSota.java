package jp.galbevel.sotatalk;

import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.net.Socket;

import jp.galbevel.network.AppMngRequest;

/**
 * Speech files for text. The speech synthesis engine is a licensed product outside this project,
 * so the speech comes from the system's TTS cache, asked through the control server.
 */
public class TextToSpeechSota {
	static final String SERVER = "localhost";
	static final int PORT = 6495;

	/**
	 * @return the wav file of the text, or null when there is none
	 */
	public static String getTTSFile(String text) {
		AppMngRequest.TTSGetCacheRequest rq = new AppMngRequest.TTSGetCacheRequest();
		rq.text = text;
		try (Socket sock = new Socket(SERVER, PORT)) {
			PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
			out.println(rq.getJsonRequest());
			Object file = new ObjectInputStream(sock.getInputStream()).readObject();
			if (file instanceof String && !"NG".equals(file)) return (String) file;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
