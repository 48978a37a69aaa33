/*
 * Drives a native camera library through JNA to open a video device, capture frames into one
 * shared byte buffer, and turn that buffer into images or files. A constructor fixes the pixel
 * format, and setsize checks the frame size against CAP_IMAGE_SIZE and allocates imagedata for
 * that format. openDevice must run before snap, which fills imagedata in place and starts a
 * SaveCap thread that writes the frame as JPEG under /dev/shm/stream. snap's native fill and
 * RawtoBufferedImage both lock this instance, so the saver thread never converts a frame that is
 * half written. changeFormt restarts an open device with new parameters, and close releases it.
 */
package jp.galbevel.camera;

import com.sun.jna.Native;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import jp.galbevel.RobotLib.CRobotUtil;

public class CameraCapture {

	private static final String TAG = CameraCapture.class.getSimpleName();
	public static class OperationLogTag {
		/**
		 * Logged by onThrowCamError just before every camera IOException is thrown.
		 */
		public final static String CAMERAERR = "[sotalib][camera_open_error]";
	}


	/**
	 * Pixel format codes 0..3; the first constructor accepts only this range, and setsize and
	 * RawtoBufferedImage switch on them.
	 */
	public final static int CAP_FORMAT_YUV2 = 0;
	public final static int CAP_FORMAT_MJPG = 1;
	public final static int CAP_FORMAT_3BYTE_BGR = 2;
	public final static int CAP_FORMAT_BYTE_GRAY = 3;


	/**
	 * Row indices into CAP_IMAGE_SIZE, so their order must match the rows of that table.
	 */
	public final static int CAP_IMAGE_SIZE_QVGA = 0;
	public final static int CAP_IMAGE_SIZE_VGA = 1;
	public final static int CAP_IMAGE_SIZE_SVGA = 2;
	public final static int CAP_IMAGE_SIZE_XGA = 3;
	public final static int CAP_IMAGE_SIZE_HD_720 = 4;
	public final static int CAP_IMAGE_SIZE_SXGA = 5;
	public final static int CAP_IMAGE_SIZE_UXGA = 6;
	public final static int CAP_IMAGE_SIZE_HD_1080 = 7;
	public final static int CAP_IMAGE_SIZE_QXGA = 8;
	public final static int CAP_IMAGE_SIZE_5Mpixel = 9;

	/**
	 * Each row is {width, height}; setsize accepts only these exact pairs, so 1280x720 passes
	 * while 1280x800 throws IllegalArgumentException.
	 */
	public final static int[][] CAP_IMAGE_SIZE = new int[][]{
		{320,240}, /*CAP_IMAGE_SIZE_QVGA*/
		{640,480}, /*CAP_IMAGE_SIZE_VGA*/
		{800,600}, /*CAP_IMAGE_SIZE_SVGA*/
		{1024,768}, /*CAP_IMAGE_SIZE_XGA*/
		{1280,720}, /*CAP_IMAGE_SIZE_HD_720*/
		{1280,1024},/*CAP_IMAGE_SIZE_SXGA*/
		{1600,1200},/*CAP_IMAGE_SIZE_UXGA*/
		{1920,1080},/*CAP_IMAGE_SIZE_HD_1080*/
		{2048,1536},/*CAP_IMAGE_SIZE_QXGA*/
		{2592,1944} /*CAP_IMAGE_SIZE_5Mpixel*/
	};


	LibCameraV4L2 snapcamera;
	/**
	 * Volatile because the SaveCap thread reads format, width, height and imagedata through
	 * RawtoBufferedImage.
	 */
	private volatile int format = 0;
	private volatile int fd = 0;
	private volatile int width = 0;
	private volatile int height = 0;
	/**
	 * Set only after openDevice finishes all three native steps; changeFormt reopens the device
	 * only while this is true.
	 */
	private boolean b_capturing = false;
	/**
	 * Native get_capturing writes each frame into this array in place; setsize replaces it
	 * whenever the size or format changes.
	 */
	private volatile byte[] imagedata;
	String device;
	Thread streamthread;


	/**
	 * format is stored before setsize runs, because setsize sizes the buffer from it; fd stays -1
	 * until openDevice.
	 */
	public CameraCapture(int w, int h,int fmt) {
		CRobotUtil.setDebugOut(TAG,  false);
		CRobotUtil.Debug(TAG, "SotaCameraStill");
		if(fmt > CAP_FORMAT_BYTE_GRAY || fmt < CAP_FORMAT_YUV2){
			throw new IllegalArgumentException(
					"Illegal argument fmt");
		}
		this.format = fmt;
		snapcamera = Native.loadLibrary("libsotacamv4l2.so", LibCameraV4L2.class);
		this.fd = -1;
		setsize(w, h);

	}

	/**
	 * image_size is used directly as a row of CAP_IMAGE_SIZE, so a value outside 0..9 ends in
	 * ArrayIndexOutOfBoundsException.
	 */
	public CameraCapture( int image_size,int fmt) {
		CRobotUtil.setDebugOut(TAG, false);
		CRobotUtil.Debug(TAG, "SotaCameraStill");
		if(fmt > CAP_IMAGE_SIZE_5Mpixel || fmt < CAP_IMAGE_SIZE_QVGA){
			throw new IllegalArgumentException(
					"Illegal argument image size");
		}
		this.format = fmt;
		snapcamera = Native.loadLibrary("libsotacamv4l2.so", LibCameraV4L2.class);
		this.fd = -1;

		this.setsize(
				CAP_IMAGE_SIZE[image_size][0],
				CAP_IMAGE_SIZE[image_size][1]
				);


	}



	/**
	 * Sizes the buffer at bytes per pixel times width*height: VGA gives 614400 bytes for YUV2 or
	 * MJPG (2 per pixel), 921600 for BGR (3) and 307200 for GRAY (1).
	 */
	private void setsize(int w, int h) {
		CRobotUtil.Debug(TAG, "setsize");

		boolean b_check_err = true;
		for(int[] size: CAP_IMAGE_SIZE){
			if(w == size[0] && h == size[1]){
				b_check_err = false;
				break;
			}
		}
		if(b_check_err){
			throw new IllegalArgumentException(
					"Illegal argument image size");

		}

		this.width = w;
		this.height = h;
		int bufsize = width * height ;
		switch (this.format) {
		case CAP_FORMAT_YUV2:
		case CAP_FORMAT_MJPG:
			bufsize = bufsize * 2;
			break;
		case CAP_FORMAT_3BYTE_BGR:
			bufsize = bufsize * 3;
			break;
		case CAP_FORMAT_BYTE_GRAY:
			break;

		}
		imagedata = new byte[bufsize];
	}

	/**
	 * Runs open, init and start in that order; onThrowCamError always throws, so a failing step
	 * aborts the rest and b_capturing stays false.
	 */
	public int openDevice(String dev) throws IOException {

		int ret = 0;
		CRobotUtil.Debug(TAG, "openDevice " + dev);
		// The device path is kept so changeFormt can open it again later.
		this.device = dev;
		CRobotUtil.Debug(TAG, "openDevice");
		fd = snapcamera.open_device(dev);
		if (fd < 0) {
			CRobotUtil.Err(TAG, "open_device error " + fd);
			onThrowCamError("can not open video device");
		}
		CRobotUtil.Debug(TAG, "init_device");
		ret = snapcamera.init_device(fd, format, width, height);
		if (ret < 0) {
			CRobotUtil.Err(TAG, "init_device error " + ret);
			onThrowCamError("can not init video device");
		}
		CRobotUtil.Debug(TAG, "start_capturing");
		ret = snapcamera.start_capturing(fd, format);
		if (ret < 0) {
			CRobotUtil.Err(TAG, "start_capturing error " + ret);
			onThrowCamError("can not start capturing video device");
		}
		b_capturing = true;
		CRobotUtil.Debug(TAG, "fd " + fd);
		return fd;
	}

	/**
	 * The format is set before setsize so the new buffer matches it; when the device is not
	 * capturing, the new values only take effect at the next openDevice.
	 */
	public void changeFormt(
			int width,int height,
			int format) throws IOException {
		CRobotUtil.Debug(TAG, "changeFormt");
		this.format = format;
		this.setsize(
				width, height
				);
		if(b_capturing){
			snapcamera.stop_capturing(fd);
			snapcamera.close_device(fd);
			snapcamera.uninit_device(fd);
			// the device was closed above: it is opened again for the new format
			fd = snapcamera.open_device(device);
			CRobotUtil.Debug(TAG, "init_device");
			if(snapcamera.init_device(fd, format, width, height) < 0){
				onThrowCamError("can not init video device");
			}
			CRobotUtil.Debug( TAG, "start_capturing");
			if(snapcamera.start_capturing(fd, format) < 0){
				onThrowCamError("can not start capturing video device");
			}

		}

	}


	/**
	 * Tries the native read up to three times, 1500 ms apart; after the third failure it stops and
	 * releases the device, clears b_capturing and throws.
	 */
	public void snap() throws IOException {
		CRobotUtil.Debug(TAG, "snap");
		int length = -1;
		int retrycnt = 0;
		while (true) {
			if (snapcamera == null) {
				onThrowCamError("invalid snap camera.");
			}
			// the saver thread copies the frame under the same lock
			synchronized (this) {
				length = snapcamera.get_capturing(fd, format, width, height,
						imagedata);
			}
			// A negative length marks a failed read; zero or more counts as a frame.
			if (length >= 0) {
				break;
			}
			// Retry
			retrycnt++;
			CRobotUtil.Debug(TAG, "retrycnt " + retrycnt);
			if (retrycnt >= 3) {
				b_capturing = false;
				snapcamera.stop_capturing(fd);
				snapcamera.close_device(fd);
				snapcamera.uninit_device(fd);
				onThrowCamError("can not snap video device:" + length);
			}
			CRobotUtil.Debug(TAG,"Retry  openDevice"+retrycnt);
			CRobotUtil.wait(1500);
		}
		retrycnt = 0;
		
		// Starts a saver only when none is running, so a frame captured while the previous one is
		// still being written is not saved separately.
		if(streamthread == null) {
			streamthread = new Thread(new SaveCap());
			streamthread.start();
		}
		else if(!streamthread.isAlive()) {
			streamthread = new Thread(new SaveCap());
			streamthread.start();
		}
	}
	
	/**
	 * Encodes the current frame as JPEG into image_stream_b.jpg and only then copies it over
	 * image_stream.jpg. Any failure is printed and ends the thread, for example the
	 * IllegalArgumentException that RawtoBufferedImage throws for YUV2.
	 */
	class SaveCap implements Runnable {
		@Override
		public void run() {
			try{
				File ramdir = new File("/dev/shm/stream");
				if (!ramdir.exists() ) {
					ramdir.mkdir();
				}
				
					BufferedImage writeImage = RawtoBufferedImage();
					ImageIO.write(writeImage, "jpeg", new File(ramdir.getPath() + "/image_stream_b.jpg"));
					Files.copy(new File(ramdir.getPath() + "/image_stream_b.jpg").toPath(), new File(ramdir.getPath() + "/image_stream.jpg").toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
				

			}catch(Exception e){
				e.printStackTrace();
			}

		}


	}

	/**
	 * The native call writes a frame straight to fname, leaving imagedata untouched; a negative
	 * size becomes an IOException.
	 */
	public void snapGetFile(String fname) throws IOException {
		CRobotUtil.Debug(TAG,"snapGetFile");
		int size = snapcamera.getfile_capturing(fd, format, width, height,fname);
		if(size < 0){
			onThrowCamError("can not snap file video device");
		}
	}

	/**
	 * fd and streamthread keep their values; openDevice obtains a fresh descriptor.
	 */
	public void close() {
		CRobotUtil.Debug(TAG,"close");
		snapcamera.stop_capturing(fd);
		snapcamera.close_device(fd);
		snapcamera.uninit_device(fd);
		b_capturing = false;

	}

	/**
	 * Logs the camera error tag and records the exception before throwing it, so callers never
	 * continue past it.
	 */
	private void onThrowCamError(String comment) throws IOException {
		CRobotUtil.Log(TAG, OperationLogTag.CAMERAERR);
		IOException ex = new IOException(comment);
		CRobotUtil.PutErrorLogFile(ex);
		throw ex;
	}

	/**
	 * Synchronized with snap's native fill, so a frame is converted only between captures. YUV2 is
	 * rejected and MJPG is decoded. GRAY and BGR bytes are copied straight into a raster of the
	 * same size: GRAY VGA is 307200 bytes into 640*480 one-byte pixels.
	 */
	public synchronized BufferedImage RawtoBufferedImage()
			throws IllegalArgumentException {
		CRobotUtil.Debug(TAG,"RawtoBufferedImage");
		BufferedImage image ;
		int type = BufferedImage.TYPE_3BYTE_BGR;
		switch(this.format){
		case CAP_FORMAT_YUV2:
			throw new IllegalArgumentException(
					"Illegal format. not support YUV. Please select BGR");
		case CAP_FORMAT_BYTE_GRAY:
			type = BufferedImage.TYPE_BYTE_GRAY;
			break;
		case CAP_FORMAT_3BYTE_BGR:
			type = BufferedImage.TYPE_3BYTE_BGR;
			break;
		case CAP_FORMAT_MJPG:
			return RawJpegtoBufferedImage();
		}


		image = new BufferedImage(
				this.width, this.height,type);
		byte[] imgData = ((DataBufferByte) image.getRaster()
				.getDataBuffer()).getData();
		// Lengths match because setsize sized imagedata with the same bytes per pixel as the
		// raster type.
		System.arraycopy(this.imagedata, 0, imgData, 0, this.imagedata.length);
		return image;
	}

	/**
	 * Decodes the whole buffer as one JPEG; returns null when decoding throws or ImageIO finds no
	 * reader for the data.
	 */
	private BufferedImage RawJpegtoBufferedImage() {
		CRobotUtil.Debug(TAG, "RawJpegtoBufferedImage");
		ByteArrayInputStream bi = new ByteArrayInputStream(imagedata);
		try {
			BufferedImage image = ImageIO.read(bi);
			return image;
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public byte[] getResizedGrayImage(int _width, int _height) throws Exception {
		CRobotUtil.Debug(TAG, "getResizedGrayImage");
		BufferedImage image = RawtoBufferedImage();
		return getResizedGrayImage(image, _width, _height);
	}

	/**
	 * Scales the image into a one-byte-per-pixel gray raster and returns its backing array, so
	 * 160x120 yields 19200 bytes.
	 */
	public static byte[] getResizedGrayImage(BufferedImage image, int _width, int _height) throws Exception{
		CRobotUtil.Debug(TAG,"getResizedGrayImage");
		BufferedImage output = new BufferedImage(_width, _height, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g2d = output.createGraphics();
		g2d.drawImage(image, 0, 0, _width, _height, null);
		return ((DataBufferByte) output.getRaster().getDataBuffer()).getData();
	}

	/**
	 * filename gets no extension of its own: YUV2 writes the raw buffer to name.yuv, GRAY and BGR
	 * encode name.png, and MJPG re-encodes to name.jpg.
	 */
	public void saveImage(String filename)
			throws IOException {
		CRobotUtil.Debug(TAG,"saveImage");
		String str_type = "png";
		switch(this.format){
		case CAP_FORMAT_YUV2:
			str_type = "yuv";
			BufferedOutputStream fis = new BufferedOutputStream(
					new FileOutputStream(new File(filename + "." + str_type)));
			fis.write(imagedata, 0, imagedata.length);
			fis.close();
			return ;
		case CAP_FORMAT_BYTE_GRAY:
		case CAP_FORMAT_3BYTE_BGR:
			str_type = "png";
			break;
		case CAP_FORMAT_MJPG:
			str_type = "jpg";
			break;
		}

		if(str_type.equals("jpg")){
		}
		BufferedImage image = RawtoBufferedImage();
		ImageWriter writer;
		// Uses the first writer ImageIO registers for the chosen format.
		writer = ImageIO.getImageWritersByFormatName(str_type).next();
		ImageOutputStream out = ImageIO
				.createImageOutputStream(new File(filename + "." + str_type));
		writer.setOutput(out);
		writer.write(image);
		writer.dispose();
		out.close();
	}


	/**
	 * Returns the live buffer, not a copy, so the next snap overwrites what the caller holds.
	 */
	public byte[] getImageRawData() {
		CRobotUtil.Debug(TAG,"getImageRawData");
		return this.imagedata;
	}

	/**
	 * Draws the image into a gray image of the same size; getData copies the raster, so the
	 * returned array does not share storage with output.
	 */
	public static byte[] convBufferedImage2Y8(BufferedImage bufferdimage){
		int w = bufferdimage.getWidth();
		int h = bufferdimage.getHeight();
		BufferedImage output = new BufferedImage(w,h,BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g2d = output.createGraphics();
		g2d.drawImage(bufferdimage,0,0,w,h,null);
		return ((DataBufferByte) output.getData().getDataBuffer()).getData();
	}

	public int getWidth() {
		CRobotUtil.Debug(TAG,"getWidth");
		return this.width;
	}

	public int getHeight() {
		CRobotUtil.Debug(TAG,"getHeight");
		return this.height;
	}



}//CameraCapture
