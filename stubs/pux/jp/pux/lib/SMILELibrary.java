package jp.pux.lib;

/**
 * Stand-in for the vendor's smile library: the smile level from the dark pixels below the eyes.
 */
public class SMILELibrary {
	public static class SD_FACE_INFO {
		public byte[] image;
		public int imgWidth, imgHeight, eyeLPosX, eyeLPosY, eyeRPosX, eyeRPosY;

		public SD_FACE_INFO(byte[] image) {
			this.image = image;
		}
	}

	/** 0 to 100: the share of dark pixels in the mouth area, an eye distance below the eyes. */
	public static int smileLevel(SD_FACE_INFO face) {
		int d = face.eyeRPosX - face.eyeLPosX;
		if (d <= 0) return -1;
		int eyes = (face.eyeLPosY + face.eyeRPosY) / 2;
		int dark = 0, n = 0;
		for (int y = Math.max(0, eyes + d / 2); y < Math.min(face.imgHeight, eyes + d * 3 / 2); y++) {
			for (int x = Math.max(0, face.eyeLPosX); x < Math.min(face.imgWidth, face.eyeRPosX); x++) {
				if ((face.image[y * face.imgWidth + x] & 0xff) < PFIDLibrary.DARK) dark++;
				n++;
			}
		}
		return n == 0 ? 0 : dark * 100 / n;
	}
}
