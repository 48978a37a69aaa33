/*
 * Computes a focus score for an image given as a file, a JPEG buffer, a raw grayscale buffer or
 * the first face of a FaceDetectResult. Each entry point turns its input into a single-channel Mat
 * and passes it to getFocusScore(Mat), which runs Canny edge detection, traces contours and scales
 * the total contour length by the contour count. File and JPEG inputs are converted to gray and
 * resized to 640x480 first; empty or undecodable input yields 0.
 */
package jp.galbevel.camera;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * OpenCVを使って各種算出を行う関数
 *
 */
public class OpenCVHelper {
	/**
	 * 指定した画像のピントスコアを計算する。
	 * int 値が大きいほど認識されている可能性が高い
	 * @param filepath 画像ファイルのパス
	 * @param width 画像幅[pix]
	 * @param heght　画像高さ[pix]
	 * @return ピントスコア
	 */
	public static double getFocusScore(String filepath,int width,int heght) {
		Mat srcMat = Imgcodecs.imread(filepath, Imgcodecs.IMREAD_COLOR);
		if (srcMat.empty()) return 0.0d;
		Mat gsImage = new Mat();
		Imgproc.cvtColor(srcMat, gsImage, Imgproc.COLOR_BGR2GRAY);
		Imgproc.resize(gsImage, gsImage, new Size(640, 480));
		return getFocusScore(gsImage);
	}
	public static double getFocusScorefromJpegBuf(byte[] jpegdata, int width,int heght) {
		// imdecode needs the encoded bytes in a Mat, so they are placed in an 8-bit Mat with 1 row
		// and one column per byte.
		Mat rawData = Mat.zeros(1, jpegdata.length, CvType.CV_8UC1);
		rawData.put(0, 0, jpegdata);
		final Mat srcimg = Imgcodecs.imdecode(rawData, Imgcodecs.IMREAD_COLOR);
		if (srcimg.empty()) return 0.0d;
		Mat gsImage = new Mat();
		Imgproc.cvtColor(srcimg, gsImage, Imgproc.COLOR_BGR2GRAY);
		Imgproc.resize(gsImage, gsImage, new Size(640, 480));
		return getFocusScore(gsImage);
	}

	public static Mat TrimImage(Mat image, int top, int left, int width, int heght)
	{
		// The submatrix constructor shares pixel memory with image, so writes to the crop change
		// the source, and a roi outside image makes OpenCV throw.
		Rect roi = new Rect(top, left, width,heght);
		Mat croppedImage = new Mat(image, roi);
		return croppedImage;
	}
	/**
	 * 顔認識情報が入った{@linkplain FaceDetectResult}から顔画像を取得しピントスコアを計算する。
	 * int 値が大きいほど認識されている可能性が高い
	 * @param result	顔認識情報
	 * @return ピントスコア
	 */
	public static double getFocusScore(final FaceDetectResult result) {
		// Treats result.image as a 640x480 frame with one byte per gray pixel.
		Mat gsImage = Mat.zeros(new Size(640, 480), CvType.CV_8UC1);
		gsImage.put(0,0,result.image);

		Rectangle[] faces = result.getFaceList();
		if(faces.length <=0){
			return 0.0d;
		}
		// Only the first face rectangle is scored.
		Mat faceimage = TrimImage(gsImage, faces[0].x, faces[0].y, faces[0].width, faces[0].height);
		// On every call, writes the cropped face to a JPEG named after the current epoch
		// milliseconds, in the working directory.
		Imgcodecs.imwrite(System.currentTimeMillis()+"_faceimage.jpg", faceimage);
		return getFocusScore(faceimage);
	}
	/**
	 * 画像のピントスコアを計算する。
	 * int 値が大きいほど認識されている可能性が高い
	 * @param grayimage	グレースケール画像
	 * @param width 画像幅[pix]
	 * @param heght　画像高さ[pix]
	 * @return ピントスコア
	 */
	public static double getFocusScore(byte[] grayimage, int width,int heght) {
		Mat gsImage = Mat.zeros(new Size(width, heght), CvType.CV_8UC1);
		gsImage.put(0,0,grayimage);
		return getFocusScore(gsImage);
	}
	/**
	 * グレースケール画像の輪郭の長さと数からピントスコアを計算する。
	 * @param grayimage	グレースケール画像
	 * @return ピントスコア
	 */
	public static double getFocusScore(Mat grayimage) {
		if (!grayimage.empty()) {
			Mat hierarchy = Mat.zeros(new Size(5, 5), CvType.CV_8UC1);

			// Canny writes its edge map back into grayimage, so the caller's Mat is overwritten.
			Imgproc.Canny(grayimage, grayimage, 50, 200);
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Imgproc.findContours(grayimage, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_TC89_L1);


			Mat findContoursImage = Mat.zeros(new Size(grayimage.width(), grayimage.height()), CvType.CV_8UC1);
			double sum = 0;
			for(MatOfPoint matOfPoint : contours){
				Point[] points = matOfPoint.toArray();
				for(int i = 0; i < points.length - 1; i++)
				{
					Imgproc.line(findContoursImage, points[i], points[i+1], new Scalar(255));
					// Segment length: from (0,0) to (3,4) adds 5.
					sum += Math.sqrt(Math.pow(points[i+1].x - points[i].x, 2) + Math.pow(points[i+1].y - points[i].y, 2));
				}
			}
			
			// Four contours with a total length of 2500 give 2500*4/1000000 = 0.01; more and
			// longer edges raise the score.
			return (sum * contours.size()) / 1000000;
		}
		return 0.0d;
	}
}
