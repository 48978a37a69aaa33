/*
 * Names the monitoring dictionaries, PFID for detection and PFFE for features, and inherits every
 * call from FaceDetectLibBase.
 */
package jp.galbevel.camera;

/**
 * Face detection tuned for monitoring.
 */
public class FaceDetectLibMonitoring extends FaceDetectLibBase {
	@Override
	public String getPfdeRomName() {
		return "PFID_dict_monitoring.bin";
	}

	@Override
	public String getPfceRomName() {
		return "PFFE_dict_monitoring.bin";
	}
}
