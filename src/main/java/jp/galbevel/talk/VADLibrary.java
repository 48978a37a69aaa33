/*
 * JNA binding to the native library "vad", loaded when INSTANCE is first used. vad_main takes a
 * settings path and the five callbacks, and runs the native loop on its caller's thread, calling
 * them back from native code. The void functions start, stop or cancel work in that running loop,
 * or ask it to exit.
 */
package jp.galbevel.talk;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.PointerByReference;

/*
	@file    VADLibrary.java
	C Lib VAD for JRE
 */
public interface VADLibrary extends Library {

	VADLibrary INSTANCE = Native.loadLibrary("vad", VADLibrary.class);


	public static interface ReleasedDevice extends Callback {
		void invoke();

	}

	public static interface AcceptedCommand extends Callback {
		void invoke();
	}

	public static interface DetectVoice extends Callback {
		void invoke(float precision);
	}

	public static interface RecordVoice extends Callback {
		void invoke();
	}

	public static interface StreamVoice extends Callback {
		/**
		 * data points at len bytes of audio, which are valid to read during the call.
		 */
		void invoke(PointerByReference data, long len);
	}



	void exit_vad_main();
	void cancel_proc();
	void start_vad();
	void stop_vad();
	void start_record();
	void start_stream();
	int vad_main(String path, DetectVoice dv1, RecordVoice rv1, StreamVoice sv1, AcceptedCommand ac1, ReleasedDevice rd1);
}
