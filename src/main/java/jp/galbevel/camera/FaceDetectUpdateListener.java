/*
 * DetectFinish carries a result and its image. The others carry a success flag plus the smile
 * level, the parts points and face angle, left and right blink values, or age and sex.
 */
package jp.galbevel.camera;

import java.util.ArrayList;
import java.util.EventListener;

import jp.pux.lib.PFDRLibrary;
import jp.pux.lib.PFIDLibrary;

/**
 * Told by FaceDetectLib when each of its detections has finished.
 */
public interface FaceDetectUpdateListener extends EventListener {
	void DetectFinish(FaceDetectResult result, byte[] image);

	void SmileFinish(boolean success, int smile);

	void PartsDetectFinish(boolean success, ArrayList<PFIDLibrary.PFID_POINT> points, PFDRLibrary.PFDR_FACE_ANGLE faceangle);

	void BlinkFinish(boolean success, int left, int right);

	void AgeandSexFinish(boolean success, int age, int sex);
}
