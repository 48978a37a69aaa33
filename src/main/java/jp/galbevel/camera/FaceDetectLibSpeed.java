/*
 * Names the speed dictionaries, PFID for detection and PFFE for features, and inherits every call
 * from FaceDetectLibBase.
 */
package jp.galbevel.camera;

/**
 * Face detection tuned for speed.
 */
public class FaceDetectLibSpeed extends FaceDetectLibBase {
	@Override
	public String getPfdeRomName() {
		return "PFID_dict_speed.bin";
	}

	@Override
	public String getPfceRomName() {
		return "PFFE_dict_speed.bin";
	}
}
