package jp.pux.lib;

/**
 * Stand-in for the vendor's blink library: how open each eye is, from the dark pixels around it.
 */
public class BlinkLibrary {
	public static class BD_EYE_INFO {
		public int elx, ely, erx, ery;
	}

	public static class Blink_Score implements Cloneable {
		public int socre_left, socre_right;

		@Override
		public Object clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static int open(byte[] image, int w, int h, int cx, int cy, int r) {
		int dark = 0, n = 0;
		for (int y = Math.max(0, cy - r); y < Math.min(h, cy + r); y++) {
			for (int x = Math.max(0, cx - r); x < Math.min(w, cx + r); x++) {
				if ((image[y * w + x] & 0xff) < PFIDLibrary.DARK) dark++;
				n++;
			}
		}
		return n == 0 ? 0 : dark * 100 / n;
	}

	/** 0 (closed) to 100 (open) for each eye, in a square of a quarter eye distance around it. */
	public static int blink(byte[] image, int w, int h, BD_EYE_INFO eyes, Blink_Score out) {
		if (eyes.erx <= eyes.elx) return -1;
		int r = Math.max(1, (eyes.erx - eyes.elx) / 4);
		out.socre_left = open(image, w, h, eyes.elx, eyes.ely, r);
		out.socre_right = open(image, w, h, eyes.erx, eyes.ery, r);
		return 0;
	}
}
