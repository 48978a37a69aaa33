package jp.pux.lib;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

/**
 * Stand-in for the vendor's face detection library (not served by any registry): face
 * detection, face parts and face features, computed from the gray image it is given. The face is
 * the bounding box of the dark pixels (below DARK); its parts and features come from that box.
 */
public class PFIDLibrary {
	public static final int DARK = 80;
	public static final int PARTS = 83;
	public static final int FEATURE_SIZE = 64;

	public static class FacePosition implements Cloneable {
		public short rect_l, rect_t, rect_r, rect_b;

		public Rectangle getRect() {
			return new Rectangle(rect_l, rect_t, rect_r - rect_l, rect_b - rect_t);
		}

		public Point getCenterPoint() {
			return new Point((rect_l + rect_r) / 2, (rect_t + rect_b) / 2);
		}

		@Override
		public FacePosition clone() {
			try {
				return (FacePosition) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static class PFID_FACE_DETECT implements Cloneable {
		public int num = 0;
		public FacePosition[] pos = new FacePosition[0];

		public int size() {
			return num;
		}

		@Override
		public PFID_FACE_DETECT clone() {
			PFID_FACE_DETECT ret = new PFID_FACE_DETECT();
			ret.num = num;
			ret.pos = new FacePosition[pos.length];
			for (int i = 0; i < pos.length; i++) ret.pos[i] = pos[i].clone();
			return ret;
		}
	}

	public static class PFID_POINT {
		public short x, y;

		public PFID_POINT(int x, int y) {
			this.x = (short) x;
			this.y = (short) y;
		}

		public static ArrayList<PFID_POINT> makeArray(int n) {
			ArrayList<PFID_POINT> ret = new ArrayList<>();
			for (int i = 0; i < n; i++) ret.add(new PFID_POINT(0, 0));
			return ret;
		}

		/** Native memory holding x and y of each point, as the library's calls take them. */
		public static Pointer List2Pointer(ArrayList<PFID_POINT> list) {
			Memory mem = new Memory(list.size() * 4L);
			for (int i = 0; i < list.size(); i++) {
				mem.setShort(i * 4L, list.get(i).x);
				mem.setShort(i * 4L + 2, list.get(i).y);
			}
			return mem;
		}

		public static ArrayList<PFID_POINT> Pointer2List(Pointer pt, int n) {
			ArrayList<PFID_POINT> ret = new ArrayList<>();
			for (int i = 0; i < n; i++) ret.add(new PFID_POINT(pt.getShort(i * 4L), pt.getShort(i * 4L + 2)));
			return ret;
		}
	}

	static int gray(byte[] image, int w, int x, int y) {
		return image[y * w + x] & 0xff;
	}

	/**
	 * Finds the face: one when the dark pixels cover a box of at least minSize on each side.
	 * @return 0 with the face in out, or -2 when there is none
	 */
	public static int detect(byte[] image, int w, int h, int minSize, PFID_FACE_DETECT out) {
		int l = w, t = h, r = -1, b = -1;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (gray(image, w, x, y) < DARK) {
					l = Math.min(l, x);
					r = Math.max(r, x);
					t = Math.min(t, y);
					b = Math.max(b, y);
				}
			}
		}
		if (r - l + 1 < minSize || b - t + 1 < minSize) {
			out.num = 0;
			out.pos = new FacePosition[0];
			return -2;
		}
		FacePosition face = new FacePosition();
		face.rect_l = (short) l;
		face.rect_t = (short) t;
		face.rect_r = (short) (r + 1);
		face.rect_b = (short) (b + 1);
		out.num = 1;
		out.pos = new FacePosition[] {face};
		return 0;
	}

	/** Centroid of the dark pixels in a part of the image, or its centre when it has none. */
	static Point darkCentroid(byte[] image, int w, Rectangle area) {
		long sx = 0, sy = 0, n = 0;
		for (int y = area.y; y < area.y + area.height; y++) {
			for (int x = area.x; x < area.x + area.width; x++) {
				if (gray(image, w, x, y) < DARK) {
					sx += x;
					sy += y;
					n++;
				}
			}
		}
		if (n == 0) return new Point(area.x + area.width / 2, area.y + area.height / 2);
		return new Point((int) (sx / n), (int) (sy / n));
	}

	/**
	 * The face's 83 parts into pt: 0-3 the corners, 4 and 5 the eyes (the dark centroids of the
	 * upper left and right quarters), 6 the nose, 7 the mouth, then points on the face's outline.
	 */
	public static int detectParts(byte[] image, int w, int h, FacePosition face, Pointer pt) {
		if (face == null) return -1;
		Rectangle r = face.getRect();
		ArrayList<PFID_POINT> p = new ArrayList<>();
		p.add(new PFID_POINT(r.x, r.y));
		p.add(new PFID_POINT(r.x + r.width, r.y));
		p.add(new PFID_POINT(r.x, r.y + r.height));
		p.add(new PFID_POINT(r.x + r.width, r.y + r.height));
		Point el = darkCentroid(image, w, new Rectangle(r.x, r.y, r.width / 2, r.height / 2));
		Point er = darkCentroid(image, w, new Rectangle(r.x + r.width / 2, r.y, r.width - r.width / 2, r.height / 2));
		p.add(new PFID_POINT(el.x, el.y));
		p.add(new PFID_POINT(er.x, er.y));
		p.add(new PFID_POINT(r.x + r.width / 2, r.y + r.height * 6 / 10));
		p.add(new PFID_POINT(r.x + r.width / 2, r.y + r.height * 8 / 10));
		for (int i = p.size(); i < PARTS; i++) {
			double a = 2 * Math.PI * i / PARTS;
			p.add(new PFID_POINT(r.x + (int) (r.width / 2.0 * (1 + Math.cos(a))), r.y + (int) (r.height / 2.0 * (1 + Math.sin(a)))));
		}
		for (int i = 0; i < PARTS; i++) {
			pt.setShort(i * 4L, p.get(i).x);
			pt.setShort(i * 4L + 2, p.get(i).y);
		}
		return 0;
	}

	/** The face as 8x8 mean gray levels of the box that the parts' corners span. */
	public static int feature(byte[] image, int w, int h, short[] parts, byte[] out) {
		int l = parts[0], t = parts[1], r = parts[6], b = parts[7];
		if (r <= l || b <= t) return -1;
		for (int i = 0; i < FEATURE_SIZE; i++) {
			int x0 = l + (r - l) * (i % 8) / 8, x1 = l + (r - l) * (i % 8 + 1) / 8;
			int y0 = t + (b - t) * (i / 8) / 8, y1 = t + (b - t) * (i / 8 + 1) / 8;
			long sum = 0, n = 0;
			for (int y = y0; y < Math.max(y1, y0 + 1); y++) {
				for (int x = x0; x < Math.max(x1, x0 + 1); x++) {
					sum += gray(image, w, x, y);
					n++;
				}
			}
			out[i] = (byte) (sum / n);
		}
		return 0;
	}

	/**
	 * Likeness of two features, 100 for the same face: their levels compared after taking out
	 * each one's mean and contrast (at least FLAT, so that faces without contrast stay alike).
	 */
	public static int score(byte[] a, byte[] b) {
		double[] za = normalized(a), zb = normalized(b);
		double diff = 0;
		for (int i = 0; i < FEATURE_SIZE; i++) diff += Math.abs(za[i] - zb[i]);
		return (int) Math.max(0, Math.round(100 - 100 * diff / FEATURE_SIZE));
	}

	public static final double FLAT = 8;

	static double[] normalized(byte[] f) {
		double mean = 0, var = 0;
		for (int i = 0; i < FEATURE_SIZE; i++) mean += (f[i] & 0xff) / (double) FEATURE_SIZE;
		for (int i = 0; i < FEATURE_SIZE; i++) var += Math.pow((f[i] & 0xff) - mean, 2) / FEATURE_SIZE;
		double scale = Math.max(Math.sqrt(var), FLAT);
		double[] ret = new double[FEATURE_SIZE];
		for (int i = 0; i < FEATURE_SIZE; i++) ret[i] = ((f[i] & 0xff) - mean) / scale;
		return ret;
	}
}
