/*
 * Builds JSON command messages: each subclass names its command through getCmd, and getJsonRequest
 * serializes the subclass's public fields into a JSON string, then wraps that string with the
 * command in an outer JsonRequest object.
 */
package jp.galbevel.network;

import com.google.gson.Gson;

public class AppMngRequest {
	public static final String RECOG_START = "RECOG_START";
	public static final String TTS_GET_CACHE = "TTS_GET_CACHE";
	public static final String TTS_PUT_CACHE = "TTS_PUT_CACHE";
	public static final String VAD_STOP_DETECT = "VAD_STOP_DETECT";
	public static final String SYSTEM_UPDATE = "SYSTEM_UPDATE";
	public static final String INTERP_LOCK = "INTERP_LOCK";
	public static final String INTERP_UNLOCK = "INTERP_UNLOCK";
	public static final String INTERP_CNV_KEY_2_ADDR = "INTERP_CNV_KEY_2_ADDR";
	public static final String BTN_LOCK = "BTN_LOCK";
	public static final String BTN_UNLOCK = "BTN_UNLOCK";

	/**
	 * One shared Gson instance serializes every request in this file.
	 */
	static Gson gson = new Gson();

	public static class ASRRequest extends SubRequestBase {
		public int timeout;

		@Override
		String getCmd() {
			return RECOG_START;
		}

	}

	public static class TTSGetCacheRequest extends SubRequestBase {
		public String text;
		public String file;

		public TTSGetCacheRequest() {

		}

		@Override
		String getCmd() {
			return TTS_GET_CACHE;
		}
	}

	public static class TTSPutCacheRequest extends SubRequestBase {
		public String text;
		public String file;

		public TTSPutCacheRequest() {

		}

		@Override
		String getCmd() {
			return TTS_PUT_CACHE;
		}
	}

	public static class InterpLockRequest extends SubRequestBase {

		public String key;
		public Byte[] ids;
		public boolean isServo;

		public InterpLockRequest() {

		}

		@Override
		String getCmd() {
			return INTERP_LOCK;
		}

	}

	public static class InterpUnLockRequest extends SubRequestBase {

		public String key;
		public Byte[] ids;
		public boolean isServo;

		public InterpUnLockRequest() {
		}

		@Override
		String getCmd() {
			return INTERP_UNLOCK;
		}

	}

	public static class InterpConvKey2Addr extends SubRequestBase {
		public String key;

		public InterpConvKey2Addr() {
		}

		@Override
		String getCmd() {
			return INTERP_CNV_KEY_2_ADDR;
		}
	}

	public static class ButtonLockRequest extends SubRequestBase {

		public ButtonLockRequest() {

		}

		@Override
		String getCmd() {
			return BTN_LOCK;
		}

	}

	public static class ButtonUnLockRequest extends SubRequestBase {

		public ButtonUnLockRequest() {
		}

		@Override
		String getCmd() {
			return BTN_UNLOCK;
		}
	}

	/**
	 * subjson holds JSON as a string, so its quotes appear escaped inside the outer message.
	 */
	public static class JsonRequest {
		public String cmd;
		public String subjson;
	}

	public static abstract class SubRequestBase {
		abstract String getCmd();

		/**
		 * gson.toJson(this) serializes the runtime subclass. An ASRRequest with timeout 5 gives
		 * {"cmd":"RECOG_START","subjson":"{\"timeout\":5}"}, and a request with no fields gives
		 * subjson "{}".
		 */
		public String getJsonRequest() {
			JsonRequest rq = new JsonRequest();
			rq.cmd = getCmd();
			rq.subjson = gson.toJson(this);
			return gson.toJson(rq);
		}
	}
	
}
