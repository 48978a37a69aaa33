package jp.galbevel.camera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import jp.galbevel.tool.Robot;

/** Images for the camera stand-in, which serves the file named in $ROBOT_STUB_STATE/camera. */
public class Frames {
	public static final int W = 640, H = 480;

	/** A white VGA frame, with a textured dark face box when face is set (l, t, r, b). */
	public static byte[] face(int[] face) {
		byte[] gray = new byte[W * H];
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				boolean in = face != null && x >= face[0] && x < face[2] && y >= face[1] && y < face[3];
				gray[y * W + x] = (byte) (in ? ((x / 4 + y / 4) % 2 == 0 ? 10 : 70) : 230);
			}
		}
		return gray;
	}

	/** A white VGA frame holding a QR code of the text. */
	public static byte[] qr(String text) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
		byte[] gray = new byte[W * H];
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				int qx = x - 120, qy = y - 40;
				boolean dark = qx >= 0 && qy >= 0 && qx < 400 && qy < 400 && m.get(qx, qy);
				gray[y * W + x] = (byte) (dark ? 0 : 255);
			}
		}
		return gray;
	}

	/** Points the camera stand-in at the frame (as PGM, and as JPEG for MJPG captures). */
	public static File show(byte[] gray) throws Exception {
		File pgm = File.createTempFile("frame", ".pgm");
		try (FileOutputStream out = new FileOutputStream(pgm)) {
			out.write(("P5\n" + W + " " + H + "\n255\n").getBytes());
			out.write(gray);
		}
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_GRAY);
		image.getRaster().setDataElements(0, 0, W, H, gray);
		File jpg = new File(pgm.getPath() + ".jpg");
		ImageIO.write(image, "jpeg", jpg);
		Robot.setting("camera", pgm.getPath() + "\n" + jpg.getPath() + "\n");
		return pgm;
	}

	public static void noCamera() {
		new File(Robot.STATE, "camera").delete();
	}

	public static void deleteFaceImages() throws Exception {
		for (File f : new File(".").listFiles((d, n) -> n.endsWith("_faceimage.jpg"))) Files.delete(f.toPath());
	}
}
