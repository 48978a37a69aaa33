package jp.pux.lib;

import java.util.List;

/**
 * Stand-in for the vendor's face direction library: the face's angles from its parts.
 */
public class PFDRLibrary {
	public static class PFDR_FACE_ANGLE implements Cloneable {
		public int pitch, roll, yaw;
		public int vector_front_x, vector_front_y, vector_gaze_x, vector_gaze_y;

		@Override
		public Object clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Roll is the slope of the line between the eyes; yaw and pitch are how far the eyes' middle
	 * lies from the middle of the face and from its upper quarter, up to 45 degrees.
	 */
	public static int angle(List<PFIDLibrary.PFID_POINT> parts, PFDR_FACE_ANGLE out) {
		PFIDLibrary.PFID_POINT tl = parts.get(0), br = parts.get(3), el = parts.get(4), er = parts.get(5);
		double w = br.x - tl.x, h = br.y - tl.y;
		if (w <= 0 || h <= 0) return -1;
		out.roll = (int) Math.round(Math.toDegrees(Math.atan2(er.y - el.y, er.x - el.x)));
		out.yaw = (int) Math.round(((el.x + er.x) / 2.0 - (tl.x + w / 2)) / (w / 2) * 45);
		out.pitch = (int) Math.round(((el.y + er.y) / 2.0 - (tl.y + h / 4)) / (h / 4) * 45);
		out.vector_front_x = out.vector_gaze_x = out.yaw;
		out.vector_front_y = out.vector_gaze_y = out.pitch;
		return 0;
	}
}
