/*
 * Names the accuracy dictionaries, PFID for detection and PFFE for features, and inherits every
 * call from FaceDetectLibBase.
 */
package jp.galbevel.camera;

/**
 * Face detection tuned for accuracy.
 */
public class FaceDetectLibAccuracy extends FaceDetectLibBase {
	@Override
	public String getPfdeRomName() {
		return "PFID_dict_accuracy.bin";
	}

	@Override
	public String getPfceRomName() {
		return "PFFE_dict_accuracy.bin";
	}
}
