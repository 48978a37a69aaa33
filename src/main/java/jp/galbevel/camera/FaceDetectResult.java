/*
 * Holds one frame's face recognition output (face rectangles, landmark points, head angles, blink,
 * smile, age and sex results, frame rate and the raw image), filled in through the setters and
 * read through the getters. The index-based accessors read rect_list, while getFacePosition reads
 * the separate faces structure, so the two match only if whoever sets them keeps them aligned.
 * Optional results (blink, age/sex, angle) stay null until set; the is...Detect methods report
 * that, and the angle and blink getters need their value set first. clone builds new arrays and
 * lists, so replacing or editing those containers in the copy leaves the original's alone.
 */
package jp.galbevel.camera;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import jp.pux.lib.BlinkLibrary;
import jp.pux.lib.PFAGRLibrary;
import jp.pux.lib.PFDRLibrary;
import jp.pux.lib.PFIDLibrary;

public class FaceDetectResult {

	boolean detect = false;
	private double fps = 0;
	private int smile = 0;
	private PFDRLibrary.PFDR_FACE_ANGLE faceangle = null;
	private BlinkLibrary.Blink_Score blinkscore = null;
	private PFAGRLibrary.AgeSexResult ageresult = null;
	/**
	 * Raw pixel bytes; OpenCVHelper.getFocusScore(FaceDetectResult) reads this package-private
	 * field as a 640x480 buffer with one byte per gray pixel.
	 */
	byte[] image = null;
	byte[] facefuture = null;

	public byte[] getFacefuture() {
		return facefuture;
	}
	ArrayList<Rectangle> rect_list = null;
	ArrayList<PFIDLibrary.PFID_POINT> faceparts = null;
	PFIDLibrary.PFID_FACE_DETECT faces = null;

	/**
	 * Per-axis angle histories read by getAngleMoveScore; this class has no setter for them, and
	 * while they are null every move score is 0.
	 */
	Integer[] log_Pitch = null;
	Integer[] log_Roll = null;
	Integer[] log_Yaw = null;

	@Override
	public FaceDetectResult clone() {
		FaceDetectResult ret = new FaceDetectResult();
		ret.detect = detect;
		ret.fps = fps;
		ret.smile = smile;

		if(image != null) {
			ret.image = image.clone();
		}
		if(facefuture != null) {
			ret.facefuture = facefuture.clone();
		}
		if (log_Pitch != null) {
			ret.log_Pitch = log_Pitch.clone();
		}
		if (log_Roll != null) {
			ret.log_Roll = log_Roll.clone();
		}
		if (log_Yaw != null) {
			ret.log_Yaw = log_Yaw.clone();
		}
		if (rect_list != null) {
			// The ArrayList copy constructor makes a new list, but its Rectangle and PFID_POINT
			// elements are the same objects as in the original.
			ret.rect_list = new ArrayList<Rectangle>(rect_list);
		}
		if (faceparts != null) {
			ret.faceparts = new ArrayList<PFIDLibrary.PFID_POINT>(faceparts);
		}
		if (faces != null) {
			ret.faces = faces.clone();
		}
		if(faceangle != null) {
			ret.faceangle = (PFDRLibrary.PFDR_FACE_ANGLE) faceangle.clone();
		}
		if(blinkscore != null) {
			ret.blinkscore = (BlinkLibrary.Blink_Score) blinkscore.clone();
		}
		if(ageresult != null) {
			ret.ageresult = (PFAGRLibrary.AgeSexResult) ageresult.clone();
		}

		return ret;
	}
	
	/**
	 * faces and rect_list start non-null and empty, so getFaceNum returns 0 and getFaceList
	 * returns an empty array before any setter runs; faceparts and the optional results stay null.
	 */
	public FaceDetectResult() {
		faces = new PFIDLibrary.PFID_FACE_DETECT();
		rect_list = new ArrayList<Rectangle>();
	}
	
	/**
	 * 顔の中心を返す
	 * @return
	 */
	public Point getCenterPoint(int num) {
		// Integer centre: x=100 and width=51 give 100+25=125, so odd sizes round down.
		return 	new Point(rect_list.get(num).x + rect_list.get(num).width/2, rect_list.get(num).y+rect_list.get(num).height/2);
	}
	
	public Rectangle getRect(int num){
		return rect_list.get(num);
	}
	
	public int getWidth(int num) {
		return rect_list.get(num).width;
	}
	
	public int getHeight(int num) {
		return rect_list.get(num).height;
	}
	
	public int getFaceNum() {
		return rect_list.size();
	}
	
	public Rectangle[] getFaceList() {
		return rect_list.toArray(new Rectangle[0]);
	}
	
	public PFIDLibrary.FacePosition getFacePosition(int num) {
		// The bounds check uses faces, not rect_list; a num at or past faces.size() returns null
		// instead of throwing.
		if(faces.size() <= num) {
			return null;
		}
		return faces.pos[num];
	}
	
	public double getFPS() {
		return fps;
	}
	
	public boolean isDetect() {
		return detect;
	}
	
	/**
	 * 瞬きを認識しているかどうか取得する
	 * @return  "true"：認識されている
	 */
	public boolean isBlinkDetect() {
		// getBlinkLeft and getBlinkRight dereference blinkscore directly, so check this first.
		if (blinkscore != null) {
			return true;
		}
		return false;
	}
	/**
	 * 左目瞬きスコアを取得する
	 * @return
	 */
	public int getBlinkLeft() {
		return blinkscore.socre_left;
	}

	/**
	 * 右目瞬きスコアを取得する
	 * @return
	 */
	public int getBlinkRight() {
		return blinkscore.socre_right;
	}

	/**
	 * 笑顔スコアを取得する
	 * @return
	 */
	public int getSmile() {
		return smile;
	}

	/**
	 * 年齢性別を認識したかどうか取得する
	 * @return
	 */
	public boolean isAgeSexDetect() {
		if (ageresult != null) {
			return true;
		}
		return false;
	}

	/**
	 * 年齢を取得する
	 * @return 年齢
	 */
	public int getAge() {
		// -1 marks that no age result has been set.
		if(ageresult == null){
			return -1;
		}
		return ageresult.age;
	}

	/**
	 * 性別が男性かどうかを取得する
	 * @return "true"：男性
	 */
	public Boolean isMale() {
		// Boxed Boolean so that null can mean no age/sex result, separate from false.
		if(ageresult == null) {
			return null;
		}
		return ageresult.isMale();
	}

	/**
	 * 性別が女性かどうかを取得する
	 * @return　"true"女性
	 */
	public Boolean isFemale() {
		if(ageresult == null){
			return null;
		}
		return ageresult.isFemale();
	}

	/**
	 * 顔のピッチ軸での角度を取得する
	 * @return
	 */
	public int getAnglePitch() {
		// faceangle must be set through setFaceangle before this getter, the other angle getters
		// or the vector getters are called.
		return faceangle.pitch;
	}

	/**
	 * 顔のロール軸での角度を取得する
	 * @return
	 */
	public int getAngleRoll() {
		return faceangle.roll;

	}

	/**
	 * 顔のヨー軸での角度を取得する
	 * @return
	 */
	public int getAngleYaw() {
		return faceangle.yaw;
	}

	/**
	 * ピッチ軸の変化量のスコアを取得する。
	 * 一定間隔で計測した値の差の２乗和を返す
	 * @return
	 */
	public int getAnglePitchMoveScore() {
		return getAngleMoveScore(log_Pitch);
	}

	/**
	 * ロール軸の変化量のスコアを取得する
	 * 一定間隔で計測した値の差の２乗和を返す
	 * @return
	 */
	public int getAngleRollMoveScore() {
		return getAngleMoveScore(log_Roll);
	}
	
	/**
	 * ヨー軸の変化量のスコアを取得する
	 * 一定間隔で計測した値の差の２乗和を返す
	 * @return
	 */
	public int getAngleYawMoveScore() {
		return getAngleMoveScore(log_Yaw);
	}
	
	/**
	 * Sum of squared differences between neighbouring entries: [10, 13, 9] gives (10-13)^2 +
	 * (13-9)^2 = 9 + 16 = 25. A null, empty or one-element array gives 0.
	 */
	private int getAngleMoveScore(Integer [] list) {
		if(list == null) {
			return 0;
		}
		int sum = 0;
		for(int i=0; i<list.length-1; i++) {
			sum += (list[i] - list[i+1])*(list[i] - list[i+1]);
		}
		return sum;
	}
	
	
	/**
	 * 顔の向きベクトルを取得する
	 * @return
	 */
	public Point getFaceVectoer() {
		return new Point(faceangle.vector_front_x,faceangle.vector_front_y);
	}
	
	/**
	 * 顔の視線向きベクトルを取得する
	 * @return
	 */
	public Point getGazeVectoer() {
		return new Point(faceangle.vector_gaze_x,faceangle.vector_gaze_y);
	}
	
	public void setDetect(boolean detect) {
		this.detect = detect;
	}

	public void setAgeresult(PFAGRLibrary.AgeSexResult ageresult) {
		this.ageresult = ageresult;
	}
	
	public void setBlinkscore(BlinkLibrary.Blink_Score blinkscore) {
		this.blinkscore = blinkscore;
	}
	
	public void setFaceangle(PFDRLibrary.PFDR_FACE_ANGLE faceangle) {
		this.faceangle = faceangle;
	}

	public void setFaceparts(ArrayList<PFIDLibrary.PFID_POINT> faceparts) {
		this.faceparts = faceparts;
	}
	
	public void setFaces(PFIDLibrary.PFID_FACE_DETECT faces) {
		this.faces = faces;
	}
	
	public void setFps(double fps) {
		this.fps = fps;
	}

	/**
	 * Stores the caller's list itself, so later changes the caller makes to it show through every
	 * rect_list accessor.
	 */
	public void setRect_list(ArrayList<Rectangle> rect_list) {
		this.rect_list = rect_list;
	}
	
	public void setSmile(int smile) {
		this.smile = smile;
	}

	public ArrayList<PFIDLibrary.PFID_POINT> getFaceparts() {
		return faceparts;
	}

	public byte [] getRawImage() {
		return image;
	}

	/* sex */
	public static final int SEX_MALE = 0;
	public static final int SEX_FEMALE = 1;
}
