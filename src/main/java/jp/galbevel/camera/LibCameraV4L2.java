package jp.galbevel.camera;

import com.sun.jna.Library;

/**
 * The native camera library libsotacamv4l2.so (V4L2 capture), loaded through JNA. The calls
 * return a negative value on error.
 */
public interface LibCameraV4L2 extends Library {
	int open_device(String dev);
	int init_device(int fd, int format, int width, int height);
	int start_capturing(int fd, int format);
	/** Copies one frame into buf and returns its length. */
	int get_capturing(int fd, int format, int width, int height, byte[] buf);
	/** Writes one frame into the file and returns its size. */
	int getfile_capturing(int fd, int format, int width, int height, String fname);
	int stop_capturing(int fd);
	int uninit_device(int fd);
	int close_device(int fd);
}
