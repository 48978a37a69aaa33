package jp.pux.lib;

/**
 * Stand-in for the vendor's age and sex library: estimates from the eye distance and the gray
 * level between the eyes.
 */
public class PFAGRLibrary {
	public static class PFAGR_FACE_POSITION {
		public int eye_lx, eye_ly, eye_rx, eye_ry;
	}

	public static class PFAGR_AGE_RESULT {
		public int age;
	}

	public static class PFAGR_GEN_RESULT {
		public int gen;
	}

	public static class PFAGR_ETH_RESULT {
		public int eth;
	}

	public static class AgeSexResult implements Cloneable {
		public int age;
		public int sex;

		public boolean isMale() {
			return sex == 0;
		}

		public boolean isFemale() {
			return sex == 1;
		}

		@Override
		public Object clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Age 10 to 80 by the eye distance against the image width; sex 1 when the skin is light. */
	public static int recognize(byte[] image, int w, int h, PFAGR_FACE_POSITION face, PFAGR_AGE_RESULT age,
			PFAGR_GEN_RESULT gen, PFAGR_ETH_RESULT eth) {
		int d = face.eye_rx - face.eye_lx;
		if (d <= 0) return -1;
		age.age = 10 + Math.min(70, d * 70 * 4 / w);
		int between = image[((face.eye_ly + face.eye_ry) / 2) * w + (face.eye_lx + face.eye_rx) / 2] & 0xff;
		gen.gen = between > 160 ? 1 : 0;
		eth.eth = 0;
		return 0;
	}
}
