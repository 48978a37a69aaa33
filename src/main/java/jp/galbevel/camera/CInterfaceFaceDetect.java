/*
 * Declares the face-analysis operations as init calls paired with the calls they prepare. The
 * areas are face detection, facial parts with an optional face angle, feature extraction and
 * comparison, smile level, blink scores, and age, gender and ethnicity estimation. Results are
 * written into the structures and arrays passed in.
 */
package jp.galbevel.camera;

import com.sun.jna.Pointer;

import jp.pux.lib.BlinkLibrary;
import jp.pux.lib.PFAGRLibrary;
import jp.pux.lib.PFDRLibrary;
import jp.pux.lib.PFIDLibrary;
import jp.pux.lib.SMILELibrary;

/**
 * The face library's calls as FaceDetectLib makes them. Images are 8-bit gray; the calls that
 * detect return 0 (or, for levels, a value of 0 or more) on success and a negative value on
 * failure.
 */
public interface CInterfaceFaceDetect {
	void init();

	void uninit();

	void initPfid(String romfile, int imagesize);

	/**
	 * In FaceDetectLibBase only minFaceSize is kept; option is not stored.
	 */
	void setPfidOptison(short option, short minFaceSize);

	int pfid_detect(byte[] image, short width, short height, short option, PFIDLibrary.PFID_FACE_DETECT faces);

	void initPfidParts(String romfile, int imagesize);

	void initPfdr();

	int pfid_parts_detect(byte[] image, short width, short height, short option, PFIDLibrary.FacePosition face, Pointer parts);

	/**
	 * Adds a face angle computed from the parts, so the parts must be found first.
	 */
	int pfid_parts_detect_with_PFDR(byte[] image, short width, short height, short option, PFIDLibrary.FacePosition face,
			Pointer parts, PFDRLibrary.PFDR_FACE_ANGLE angle);

	void initPffe(String romfile, int imagesize);

	int pffe_get_feature_size();

	int pffe_get_feature(byte[] image, short width, short height, short option, PFIDLibrary.FacePosition face, byte[] feature);

	/**
	 * parts holds points as x,y pairs, the same layout pffe_get_feature builds from a face
	 * rectangle.
	 */
	int pffe_get_feature_from_parts_B(byte[] image, short width, short height, short option, short[] parts, byte[] feature);

	/**
	 * Takes two features made by pffe_get_feature or pffe_get_feature_from_parts_B.
	 */
	int pffe_getScore(byte[] feature_a, byte[] feature_b);

	void initSmile();

	int get_smile_level(SMILELibrary.SD_FACE_INFO face);

	void initBD();

	int get_blink(byte[] image, short width, short height, BlinkLibrary.BD_EYE_INFO eyes, BlinkLibrary.Blink_Score score);

	void initPfagr();

	int get_PFAGR_Recog(byte[] image, short width, short height, PFAGRLibrary.PFAGR_FACE_POSITION face,
			PFAGRLibrary.PFAGR_AGE_RESULT age, PFAGRLibrary.PFAGR_GEN_RESULT gen, PFAGRLibrary.PFAGR_ETH_RESULT eth);
}
