/*
 * Implements the face calls by handing each to the matching static method of the PFID, PFDR,
 * SMILE, Blink or PFAGR library class. Every init and uninit call is empty. The only state is
 * minFaceSize, which setPfidOptison stores and pfid_detect passes on. Parts detection with angle
 * chains two library calls. Feature extraction turns a face rectangle into corner points, so one
 * feature call serves both rectangles and parts lists. Subclasses supply only the two ROM file
 * names.
 */
package jp.galbevel.camera;

import com.sun.jna.Pointer;

import jp.pux.lib.BlinkLibrary;
import jp.pux.lib.PFAGRLibrary;
import jp.pux.lib.PFDRLibrary;
import jp.pux.lib.PFIDLibrary;
import jp.pux.lib.SMILELibrary;

/**
 * The face library of one detection mode: its ROM files, and its calls on the vendor's
 * libraries. The kinds differ in the ROM files they load.
 */
public abstract class FaceDetectLibBase implements CInterfaceFaceDetect {
	/**
	 * Starts at 40 and is replaced by setPfidOptison. pfid_detect sends this value to the library,
	 * not its own option argument.
	 */
	short minFaceSize = 40;

	public abstract String getPfdeRomName();

	public abstract String getPfceRomName();

	public CInterfaceFaceDetect getINSTANCE() {
		return this;
	}

	public void init() {
	}

	public void uninit() {
	}

	public void initPfid(String romfile, int imagesize) {
	}

	public void setPfidOptison(short option, short minFaceSize) {
		this.minFaceSize = minFaceSize;
	}

	public int pfid_detect(byte[] image, short width, short height, short option, PFIDLibrary.PFID_FACE_DETECT faces) {
		return PFIDLibrary.detect(image, width, height, minFaceSize, faces);
	}

	public void initPfidParts(String romfile, int imagesize) {
	}

	public void initPfdr() {
	}

	public int pfid_parts_detect(byte[] image, short width, short height, short option, PFIDLibrary.FacePosition face, Pointer parts) {
		return PFIDLibrary.detectParts(image, width, height, face, parts);
	}

	public int pfid_parts_detect_with_PFDR(byte[] image, short width, short height, short option, PFIDLibrary.FacePosition face,
			Pointer parts, PFDRLibrary.PFDR_FACE_ANGLE angle) {
		// A nonzero result from parts detection is returned as is, so the angle call only runs on
		// found parts.
		int ret = pfid_parts_detect(image, width, height, option, face, parts);
		if (ret != 0) return ret;
		// Pointer2List reads PFIDLibrary.PARTS points out of the native parts buffer as the list
		// the angle call takes.
		return PFDRLibrary.angle(PFIDLibrary.PFID_POINT.Pointer2List(parts, PFIDLibrary.PARTS), angle);
	}

	public void initPffe(String romfile, int imagesize) {
	}

	public int pffe_get_feature_size() {
		return PFIDLibrary.FEATURE_SIZE;
	}

	public int pffe_get_feature(byte[] image, short width, short height, short option, PFIDLibrary.FacePosition face, byte[] feature) {
		if (face == null) return -1;
		// The rectangle becomes four corners as x,y pairs: top-left, top-right, bottom-left,
		// bottom-right. For example, l=10, t=20, r=50, b=60 gives {10,20,50,20,10,60,50,60}.
		return PFIDLibrary.feature(image, width, height,
				new short[] {face.rect_l, face.rect_t, face.rect_r, face.rect_t, face.rect_l, face.rect_b, face.rect_r, face.rect_b}, feature);
	}

	public int pffe_get_feature_from_parts_B(byte[] image, short width, short height, short option, short[] parts, byte[] feature) {
		return PFIDLibrary.feature(image, width, height, parts, feature);
	}

	public int pffe_getScore(byte[] feature_a, byte[] feature_b) {
		return PFIDLibrary.score(feature_a, feature_b);
	}

	public void initSmile() {
	}

	public int get_smile_level(SMILELibrary.SD_FACE_INFO face) {
		return SMILELibrary.smileLevel(face);
	}

	public void initBD() {
	}

	public int get_blink(byte[] image, short width, short height, BlinkLibrary.BD_EYE_INFO eyes, BlinkLibrary.Blink_Score score) {
		return BlinkLibrary.blink(image, width, height, eyes, score);
	}

	public void initPfagr() {
	}

	public int get_PFAGR_Recog(byte[] image, short width, short height, PFAGRLibrary.PFAGR_FACE_POSITION face,
			PFAGRLibrary.PFAGR_AGE_RESULT age, PFAGRLibrary.PFAGR_GEN_RESULT gen, PFAGRLibrary.PFAGR_ETH_RESULT eth) {
		return PFAGRLibrary.recognize(image, width, height, face, age, gen, eth);
	}
}
