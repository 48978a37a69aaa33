/*
 * Wraps a native face-analysis engine behind one object. Construction picks a frame size (VGA or
 * FULLHD) and an engine variant, initialises the engine and loads stored users from disk. Each
 * feature (detection, parts, feature vectors, smile, blink, age/sex) has an init method that has
 * to run before its matching call, and every call passes raw frame bytes at the configured width
 * and height. FaceDetect fills a FaceDetectResult whose face positions feed FacePartsDetect, and
 * its 83 part points feed the later calls, which read points 4 and 5 as the eyes. Detection,
 * parts, smile, blink and age/sex outcomes are also pushed to registered FaceDetectUpdateListener
 * objects, and users live in memory as FaceUser records saved one JSON file per id.
 */
package jp.galbevel.camera;

import com.google.gson.Gson;
import com.sun.jna.Pointer;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.event.EventListenerList;

import jp.pux.lib.BlinkLibrary;
import jp.pux.lib.PFAGRLibrary;
import jp.pux.lib.PFDRLibrary;
import jp.pux.lib.PFIDLibrary;
import jp.pux.lib.SMILELibrary;
import jp.galbevel.RobotLib.CRobotUtil;

public class FaceDetectLib {
	static final String TAG = "CFaceDetectThread";
	static final boolean D = false;

	/**
	 * Set true by doDetect on every dispatch and never reset anywhere in this class.
	 */
	boolean result_detect = false;

	/**
	 * Set by init to 40 for VGA or 150 for FULLHD. It is handed to the engine as a value inside
	 * initFaceDetect, so changing it later has no effect until initFaceDetect runs again.
	 */
	public int min_face_size = 40;
	/**
	 * 0 for VGA or 1 for FULLHD. It is passed to each native init call that loads a dictionary.
	 */
	int imagesize = 0;

	private short pfid_option = 1;

	private short pfid_parts_option = 2;
	private short pfid_feature_option = 2;

	/**
	 * These start at VGA values and are overwritten by init. Every native call and the PNG raster
	 * in saveUserList use this frame size.
	 */
	private short width = 640, height = 480;

	/**
	 * The engine variant chosen by MODE. It supplies the native instance and the ROM file names
	 * for detection and features. A MODE other than 0, 1 or 2 leaves it null, so init then fails
	 * at getINSTANCE with a NullPointerException.
	 */
	private FaceDetectLibBase Facelib;

	private CInterfaceFaceDetect libinstance;

	public static final int FACE_DETECT_MODE_SPEED = 0;
	public static final int FACE_DETECT_MODE_ACCURACY = 1;
	public static final int FACE_DETECT_MODE_MONITORING = 2;

	protected EventListenerList listenerList = new EventListenerList();

	public void addFaceDetectListener(FaceDetectUpdateListener listener) {
		listenerList.add(FaceDetectUpdateListener.class, listener);
	}

	public void removeFaceDetectListener(FaceDetectUpdateListener listener) {
		listenerList.remove(FaceDetectUpdateListener.class, listener);
	}

	/**
	 * Each listener gets its own clone of the frame, so one listener can change its copy without
	 * affecting the others or the caller. The try wraps the whole loop, so an exception from one
	 * listener, or a null image, stops delivery to the rest.
	 */
	public void doDetect(FaceDetectResult result, byte[] image) {
		try {
			result_detect = true;
			for (FaceDetectUpdateListener listener : listenerList.getListeners(FaceDetectUpdateListener.class)) {
				listener.DetectFinish(result, image.clone());
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * Like doDetect, a listener that throws ends delivery for the listeners after it.
	 */
	public void doSmile(boolean success, int smile) {
		try {
			for (FaceDetectUpdateListener listener : listenerList.getListeners(FaceDetectUpdateListener.class)) {
				listener.SmileFinish(success, smile);
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	public void doBlink(boolean success, int left, int right) {
		try {
			for (FaceDetectUpdateListener listener : listenerList.getListeners(FaceDetectUpdateListener.class)) {
				listener.BlinkFinish(success, left, right);
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	public void doAgeandSex(boolean success, int age, int sex) {
		try {
			for (FaceDetectUpdateListener listener : listenerList.getListeners(FaceDetectUpdateListener.class)) {
				listener.AgeandSexFinish(success, age, sex);
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * On failure points and faceangle are both null. On success every listener receives the same
	 * list and angle objects, which are also the ones stored in the result.
	 */
	public void doPartsDetect(boolean success, ArrayList<PFIDLibrary.PFID_POINT> points,
			PFDRLibrary.PFDR_FACE_ANGLE faceangle) {
		try {
			for (FaceDetectUpdateListener listener : listenerList.getListeners(FaceDetectUpdateListener.class)) {

				listener.PartsDetectFinish(success, points, faceangle);
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * コンストラクタ インスタンス生成、初期化
	 * 
	 * @param _imagesize  VGA or FULLHD
	 * @throws IllegalArgumentException
	 */
	public FaceDetectLib(int _imagesize) throws IllegalArgumentException {
		// Uses mode 0, the speed engine.
		init(_imagesize, 0);
	}

	public FaceDetectLib(int _imagesize, int MODE) throws IllegalArgumentException {
		init(_imagesize, MODE);
	}

	/**
	 * The order matters: size check, engine choice, native init, then loadUserList. A bad size
	 * throws before any native engine is created.
	 */
	private void init(int _imagesize, int MODE) throws IllegalArgumentException {

		CRobotUtil.setDebugOut(TAG, true);
		// 0: VGA, 1: FULLHD
		switch (_imagesize) {
		case 0:
			this.width = 640;
			this.height = 480;
			this.min_face_size = 40;
			break;
		case 1:
			this.width = 1920;
			this.height = 1080;
			this.min_face_size = 150;
			break;
		default:
			throw new java.lang.IllegalArgumentException("not support Image size. Please set VGA or FULLHD");
		}

		switch (MODE) {
		case FACE_DETECT_MODE_SPEED:
			Facelib = new FaceDetectLibSpeed();
			break;
		case FACE_DETECT_MODE_ACCURACY:
			Facelib = new FaceDetectLibAccuracy();
			break;
		case FACE_DETECT_MODE_MONITORING:
			Facelib = new FaceDetectLibMonitoring();
			break;
		default:
			break;
		}

		CRobotUtil.Debug(TAG, "facelib.init");
		this.libinstance = Facelib.getINSTANCE();

		this.libinstance.init();
		CRobotUtil.Debug(TAG, "facelib.init end");
		// Stored only after native init returns, because the later init calls pass it on.
		this.imagesize = _imagesize;
		// ユーザー情報読み込み
		loadUserList();
	}

	/**
	 * Releases only the native engine. In-memory users are not written to disk, so saveUserList
	 * has to be called separately.
	 */
	public void uninit() {
		if (this.libinstance != null) {
			this.libinstance.uninit();
		}
	}

	/*
	 * ************************************************ 顔認識
	 */
	public void initFaceDetect() {
		// The detection dictionary file depends on the engine variant. This must run before
		// FaceDetect, and it fixes the minimum face size current at this moment.
		this.libinstance.initPfid("/home/galbevel/pux_faceu/bin/ROMfiles/" + Facelib.getPfdeRomName(), this.imagesize);
		this.libinstance.setPfidOptison((short) 1, (short) this.min_face_size);
	}

	/**
	 * 顔検出
	 * 
	 * @param image
	 * @return
	 */
	public FaceDetectResult FaceDetect(final byte[] image) {
		CRobotUtil.setDebugOut(TAG, true);
		FaceDetectResult result = new FaceDetectResult();

		// The engine writes its hits into result.faces. Any nonzero return, including -2, which
		// takes an identical branch, still notifies listeners with detect=false and an FPS value,
		// but the caller gets null.
		short ret = (short) libinstance.pfid_detect(image, this.width, this.height, this.pfid_option, result.faces);

		if (ret == -2) {
			result.setFps(getFPS());
			result.setDetect(false);

			doDetect(result, image);

			return null;
		} else if (ret != 0) {
			result.setFps(getFPS());
			result.setDetect(false);
			doDetect(result, image);
			return null;
		}

		// Converts left/top/right/bottom edges to a Rectangle. For example l=100, t=50, r=180,
		// b=150 gives x=100, y=50, width=80, height=100.
		for (int i = 0; i < result.faces.num; i++) {
			Rectangle rect = new Rectangle();
			rect.x = result.faces.pos[i].rect_l;
			rect.y = result.faces.pos[i].rect_t;
			rect.width = result.faces.pos[i].rect_r - result.faces.pos[i].rect_l;
			rect.height = result.faces.pos[i].rect_b - result.faces.pos[i].rect_t;
			result.rect_list.add(rect);
		}

		// getFPS runs once per FaceDetect call whatever the outcome, so the rate measures the time
		// between calls, not between successful detections.
		result.setFps(getFPS());
		result.setDetect(true);

		doDetect(result, image);
		return result;
	}

	private long oldtime = 0;

	/**
	 * Returns 1000 divided by the milliseconds since the previous call. Two calls 40 ms apart give
	 * 25.0. The first call measures from oldtime 0, so it yields a near-zero value, and two calls
	 * in the same millisecond give Infinity.
	 */
	private double getFPS() {
		// 1フレームの時間
		long now = java.util.Calendar.getInstance().getTimeInMillis();

		double ret = 1000.0 / (now - oldtime);
		oldtime = now;
		return ret;
	}

	/*
	 * ************************************************ パーツ検出の初期化
	 */
	public void initPartsDetect() {
		// Loads the parts dictionary and the face-angle engine. Both are needed before
		// FacePartsDetect, the angle engine only for the b_angleDetect path.
		this.libinstance.initPfidParts("/home/galbevel/pux_faceu/bin/ROMfiles/PFID_dict_parts.bin", this.imagesize);

		this.libinstance.initPfdr();
	}

	/**
	 * Rolling windows of the last MaxSize angles. They are shared across every FacePartsDetect
	 * call and every face on this object, not kept per face.
	 */
	ArrayList<Integer> log_Pitch = new ArrayList<Integer>();
	ArrayList<Integer> log_Roll = new ArrayList<Integer>();
	ArrayList<Integer> log_Yaw = new ArrayList<Integer>();

	int MaxSize = 10;

	/**
	 * パーツ検出の処理 PartsDetect
	 * 
	 * @param result
	 * @param facenum
	 * @return
	 */
	public boolean FacePartsDetect(byte[] image, FaceDetectResult result, int facenum, boolean b_angleDetect) {
		// Filled by the native call only on the angle path. Otherwise it stays a fresh, empty
		// structure that is still stored in the result.
		PFDRLibrary.PFDR_FACE_ANGLE faceangle = new PFDRLibrary.PFDR_FACE_ANGLE();

		// パーツ取得
		ArrayList<PFIDLibrary.PFID_POINT> face_parts_pos = null;
		face_parts_pos = PFIDLibrary.PFID_POINT.makeArray(83);

		// The engine writes into this native buffer, not into the Java list, which is why the list
		// is rebuilt from the pointer after a successful call.
		Pointer pt = PFIDLibrary.PFID_POINT.List2Pointer(face_parts_pos);

		short ret;
		if (b_angleDetect) {
			ret = (short) libinstance.pfid_parts_detect_with_PFDR(image, this.width, this.height, this.pfid_parts_option,
					result.getFacePosition(facenum), pt, faceangle);
		} else {

			ret = (short) libinstance.pfid_parts_detect(image, this.width, this.height, this.pfid_parts_option,
					result.getFacePosition(facenum), pt);
		}

		// On failure the result is left untouched and listeners get nulls.
		if (ret != 0) {
			doPartsDetect(false, null, null);

			CRobotUtil.Err(TAG, "FacePartsDetect Error ");
			return false;
		}

		face_parts_pos = PFIDLibrary.PFID_POINT.Pointer2List(pt, 83);

		result.setFaceparts(face_parts_pos);
		result.setFaceangle(faceangle);

		if (b_angleDetect) {
			CRobotUtil.setDebugOut(TAG, true);
			// Each window grows by one and is then trimmed from the front to MaxSize. After 12
			// calls it holds the angles from calls 3 to 12.
			log_Pitch.add(result.getAnglePitch());
			log_Roll.add(result.getAngleRoll());
			log_Yaw.add(result.getAngleYaw());
			if (log_Pitch.size() > MaxSize) {
				log_Pitch.remove(0);
			}
			if (log_Roll.size() > MaxSize) {
				log_Roll.remove(0);
			}
			if (log_Yaw.size() > MaxSize) {
				log_Yaw.remove(0);
			}
			// Copies the windows into arrays, so the result keeps a snapshot that later calls do
			// not alter.
			result.log_Pitch = log_Pitch.toArray(new Integer[0]);
			result.log_Roll = log_Roll.toArray(new Integer[0]);
			result.log_Yaw = log_Yaw.toArray(new Integer[0]);

		}
		doPartsDetect(true, face_parts_pos, faceangle);

		return true;
	}

	/*
	 * ************************************************ ここから先はFacefeatures
	 **/

	/**
	 * ユーザー情報
	 */
	private ArrayList<FaceUser> userList = new ArrayList<FaceUser>();

	static final String FACEFEATURE_LIST_DIR = "/var/sota/userlist/";
	static final String FACEFEATURE_LIST_CONF_PATH = FACEFEATURE_LIST_DIR + "userlist.conf";
	static final String FACEFEATURE_LIST_DAT_FILE_PATH = FACEFEATURE_LIST_DIR + "userlist";

	/**
	 * ユーザ情報構造体
	 */
	public static class FaceUser implements Serializable {

		private static final long serialVersionUID = -3302668983286353146L;

		/**
		 * Serialized to JSON by Gson in saveUserList. Dates are kept as strings in
		 * yyyy-MM-dd'T'HH:mm:ssZ form, in the robot time zone, so they round-trip as text.
		 */
		long id = 0;
		byte[] facefeature, image;
		int age = 0;
		int sex = 0;
		int score = 0;

		String name = null;
		String BirthDay = null;// Date
		String address = null;
		int realSex = 0;

		/**
		 * 0:が0:00時　23:が23:00時
		 */
		long[] CountMeet_Morning = new long[24];
		String LastTime_Found = null;// Date
		String LastTime_Bye = null;// Date
		String LastTime_ComeHome = null;// Date
		String LastTime_GoodMorning = null;// Date
		String LastTime_GoodNight = null;// Date
		String LastTime_Hello = null;// Date

		FaceDetectResult result = null;

		/**
		 * HOUR_OF_DAY is always 0 to 23, so every call bumps one bucket and also stamps
		 * LastTime_Found with the same instant.
		 */
		public void incrementCountMeet() {
			Calendar now = Calendar.getInstance(CRobotUtil.getTimeZone());
			int hour = now.get(Calendar.HOUR_OF_DAY);
			if (hour >= 0 && hour < 24) {
				CountMeet_Morning[hour]++;
			}
			this.setLastTime_Found(now.getTime());
		}

		/**
		 * An hour outside 0 to 23 returns -1 instead of throwing.
		 */
		public long getCountMeet_Morning(int hour) {
			if (hour >= 0 && hour < 24) {
				return CountMeet_Morning[hour];
			} else {
				return -1;
			}
		}

		/**
		 * Sums all 24 hourly buckets.
		 */
		public long getCountMeet_All() {
			long sum = 0;
			for (long l : CountMeet_Morning) {
				sum += l;
			}
			return sum;

		}

		public void setLastTime_Bye(Date lastTime_Bye) {
			LastTime_Bye = Date2String(lastTime_Bye);
		}

		public void setLastTime_ComeHome(Date lastTime_ComeHome) {
			LastTime_ComeHome = Date2String(lastTime_ComeHome);
		}

		public void setLastTime_Found(Date lastTime_Found) {
			LastTime_Found = Date2String(lastTime_Found);
		}

		public void setLastTime_GoodMorning(Date lastTime_GoodMorning) {
			LastTime_GoodMorning = Date2String(lastTime_GoodMorning);
		}

		public void setLastTime_GoodNight(Date lastTime_GoodNight) {
			LastTime_GoodNight = Date2String(lastTime_GoodNight);
		}

		public void setLastTime_Hello(Date lastTime_Hello) {
			LastTime_Hello = Date2String(lastTime_Hello);
		}

		public Date getLastTime_Bye() {
			return String2Date(LastTime_Bye);
		}

		public Date getLastTime_ComeHome() {
			return String2Date(LastTime_ComeHome);
		}

		public Date getLastTime_Found() {
			return String2Date(LastTime_Found);
		}

		public Date getLastTime_GoodMorning() {
			return String2Date(LastTime_GoodMorning);
		}

		public Date getLastTime_GoodNight() {
			return String2Date(LastTime_GoodNight);
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getBirthDay() {
			return String2Date(BirthDay);
		}

		public void setBirthDay(Date birthday) {
			this.BirthDay = Date2String(birthday);
		}

		/**
		 * A new formatter is built per call. A null date is stored as null, and the Z pattern
		 * writes a numeric offset such as +0900.
		 */
		private String Date2String(Date date) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			sdf.setTimeZone(CRobotUtil.getTimeZone());
			if (date != null) {
				return sdf.format(date);
			} else {
				return null;
			}
		}

		/**
		 * A string that fails to parse prints a stack trace and returns null, so a malformed
		 * stored value reads back the same as an absent one.
		 */
		private Date String2Date(String str) {
			if (str == null) {
				return null;
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			sdf.setTimeZone(CRobotUtil.getTimeZone());
			Date date = null;

			try {
				date = sdf.parse(str);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			return date;
		}

		/**
		 * Age and sex of -1 mark unknown values, and a null name makes isNewUser true. The id
		 * stays 0 here; file names are built from the id, so users sharing an id overwrite each
		 * other's files.
		 */
		public FaceUser() {
			this.name = null;
			this.age = -1;
			this.sex = -1;
			this.facefeature = null;
		}

		public long getId() {
			return id;
		}

		public int getScore() {
			return score;
		}

		public void setScore(int score) {
			this.score = score;
		}

		public boolean isNewUser() {
			if (this.name == null) {
				return true;
			} else {
				return false;
			}
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getAge() {
			return age;
		}

		public void setAge(int age) {
			this.age = age;
		}

		public int getSex() {
			return sex;
		}

		public void setSex(int sex) {
			this.sex = sex;
		}
	}

	/**
	 * 顔認証の初期化
	 */
	public void initFaceFeature() {
		// Uses the feature dictionary of the chosen engine variant. It must run before any feature
		// or score call.
		this.libinstance.initPffe("/home/galbevel/pux_faceu/bin/ROMfiles/" + Facelib.getPfceRomName(), this.imagesize);
	}

	/**
	 * 顔の特徴情報を取得する
	 * 
	 * @param image
	 * @param result
	 * @param facenum
	 * @return
	 */
	byte[] getFaceFeature(byte[] image, FaceDetectResult result, int facenum) {

		// The feature length is asked of the engine on each call. The buffer is filled in place,
		// and a nonzero return gives null with no listener notice.
		int size = this.libinstance.pffe_get_feature_size();
		byte[] data = new byte[size];
		int ret = this.libinstance.pffe_get_feature(image, this.width, this.height, this.pfid_feature_option,
				result.getFacePosition(facenum), data);

		if (ret != 0) {
			CRobotUtil.Err(TAG, "getFaceFeature Error : " + ret);
			return null;
		}

		return data;

	}

	/**
	 * 顔の特徴情報をパーツ座標から取得する
	 * 
	 * @param image
	 * @param result
	 * @param facenum
	 * @return
	 */
	public byte[] getFaceFeatureParts(byte[] image, FaceDetectResult result, int facenum) {
		// Needs part points from a successful FacePartsDetect on the same result.
		if (result.faceparts == null) {
			CRobotUtil.Err(TAG, "getFaceFeatureParts Error : result.faceparts is null");
			return null;
		}

		int size = libinstance.pffe_get_feature_size();
		byte[] data = new byte[size];
		// 83 points stored as interleaved x,y pairs make 166 shorts. Point i goes to send[2i] and
		// send[2i+1], so point 4 fills indexes 8 and 9.
		short[] send = new short[166];
		for (int i = 0; i < 83; i++) {
			send[i * 2] = result.getFaceparts().get(i).x;
			send[i * 2 + 1] = result.getFaceparts().get(i).y;
		}

		int ret = libinstance.pffe_get_feature_from_parts_B(image, this.width, this.height, this.pfid_feature_option,
				send, data);

		if (ret != 0) {
			CRobotUtil.Err(TAG, "getFaceFeatureParts Error : " + ret);
			return null;
		}

		return data;

	}

	/**
	 * 顔の比較をしてスコアを出す
	 * 
	 * @param data_a
	 * @param data_b
	 * @return
	 */
	public int getFaceFeatureScore(byte[] data_a, byte[] data_b) {
		// The engine's raw comparison value is returned unchanged.
		int ret = libinstance.pffe_getScore(data_a, data_b);
		return ret;
	}

	/**
	 * Adds to memory only. Nothing reaches disk until saveUserList.
	 */
	public void addUser(FaceUser user) {
		if (user == null) {
			CRobotUtil.Err(TAG, "addUser arg is null");
			return;
		}
		userList.add(user);
	}

	public void removeUser(String name) {
		if (userList == null) {
			return;
		}

		if (name == null) {
			CRobotUtil.Err(TAG, "removeUser arg is null");
			return;
		}

		CRobotUtil.Debug(TAG, "removeUser arg " + name);
		// The field is swapped for a new list, so a list obtained earlier from getUsers keeps the
		// removed users.
		ArrayList<FaceUser> newlist = new ArrayList<>();
		for (int i = 0; i < userList.size(); i++) {

			try {
				// Matching is by suffix, so removing "bc" also removes a user named "abc".
				// Matching users are left out and their userlist_<id>.user file is deleted. An
				// entry that throws is also left out of the new list.
				if (userList.get(i).getName() != null && userList.get(i).getName().endsWith(name)) {
					// 削除した場合リストに移さない
					new File(getFaceUserDataFileName(userList.get(i))).delete();
					CRobotUtil.Debug(TAG, "remove name " + userList.get(i).name);
				} else {
					newlist.add(userList.get(i));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		userList = newlist;

	}

	/**
	 * Deletes every user's .user file but leaves any .png written by saveUserList, then swaps in
	 * an empty list.
	 */
	public void clearUser() {
		CRobotUtil.Debug(TAG, "clearUser ");
		for (int cnt = 0; cnt < userList.size(); cnt++) {
			FaceUser u = userList.get(cnt);
			new File(getFaceUserDataFileName(u)).delete();
		}

		userList = new ArrayList<FaceUser>();
	}

	/**
	 * Returns the live list, so edits by callers are what saveUserList writes. It is only valid
	 * until remove, clear or load replaces the field.
	 */
	public ArrayList<FaceUser> getUsers() {
		return userList;
	}

	private String getFaceUserDataFileName(FaceUser faceuser) {
		// For example id 7 gives /var/sota/userlist/userlist_7.user.
		return FACEFEATURE_LIST_DIR + "userlist_" + faceuser.getId() + ".user";
	}

	/***************************************
	 * ユーザリスト保存・読み込み
	 ****************************************/
	/**
	 * ユーザー情報読み込み
	 */
	public void loadUserList() {

		// Existing in-memory users are dropped before reading, even if the directory turns out
		// missing.
		userList = new ArrayList<FaceUser>();

		File dir = new File(FACEFEATURE_LIST_DIR);

		String[] files = dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Compares the text after the last dot, ignoring case: "userlist_7.USER" is
				// accepted and "userlist_7.png" is skipped. A name with no dot is compared whole,
				// so a file named "user" is accepted too.
				int index = name.lastIndexOf(".");
				String ext = name.substring(index + 1).toLowerCase();
				if (ext.equals("user"))
					return true;
				else
					return false;
			}
		});
		// The directory listing is null when the directory is absent or unreadable, which leaves
		// an empty user list.
		if (files == null) {
			return;
		}

		Gson gson = new Gson();
		for (String filename : files) {
			byte[] dat = null;
			try {
				// A file that cannot be read, or whose JSON fails to parse, is skipped and the
				// rest still load.
				dat = Files.readAllBytes(new File(FACEFEATURE_LIST_DIR + filename).toPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (dat != null) {
				String json = null;
				try {
					json = new String(dat, "UTF-8");

					FaceUser user = gson.fromJson(json, FaceUser.class);
					if (user != null) {
						userList.add(user);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	public boolean saveUserList() {
		if (userList == null) {
			return false;
		}
		CRobotUtil.Debug(TAG, "saveUserList " + userList.size());
		Gson gson = new Gson();

		try {
			for (int cnt = 0; cnt < userList.size(); cnt++) {
				FaceUser u = userList.get(cnt);

				// A user saved or loaded before has no image left: its .png is already written.
				if (u.image != null) {
					BufferedImage image = new BufferedImage(this.width, this.height, BufferedImage.TYPE_BYTE_GRAY);
					byte[] imgData = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
					// Copies u.image into a width×height 8-bit gray raster, so it must hold no more
					// than width*height bytes (307200 for VGA, 2073600 for FULLHD). A longer image
					// throws, which ends the loop and returns false, with the users before it
					// already written.
					System.arraycopy(u.image, 0, imgData, 0, u.image.length);

					ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
					// The PNG uses the same id-based name as the .user file.
					ImageOutputStream out = ImageIO.createImageOutputStream(new File(FACEFEATURE_LIST_DIR + "userlist_" + u.getId() + ".png"));
					writer.setOutput(out);
					writer.write(image);
					writer.dispose();
					out.close();
				}

				// 書き込む前にバイト配列削除
				u.image = null;
				String json = gson.toJson(u);

				// Overwrites any existing file for this id. Users removed from memory by other
				// means keep their old files on disk.
				BufferedWriter bw = new BufferedWriter(new FileWriter(FACEFEATURE_LIST_DIR + "userlist_" + u.getId() + ".user"));
				bw.write(json);
				bw.flush();
				bw.close();
			}
			return true;
		} catch (Exception e) {
			CRobotUtil.Err(TAG, "saveUserList Error");
			e.printStackTrace();
			return false;
		}

	}

	/***************************************
	 * 笑顔対応
	 ****************************************/
	public void initSmile() {
		this.libinstance.initSmile();
	}

	/**
	 * 笑顔判定
	 * 
	 * @param image
	 * @param face_parts
	 * @return
	 */
	public int getSmile(byte[] image, ArrayList<PFIDLibrary.PFID_POINT> face_parts) {
		int ret = 0;
		// The eye positions come from part points 4 and 5. Any non-negative level counts as
		// success, and a negative value goes unchanged to both the listeners and the caller.
		SMILELibrary.SD_FACE_INFO sd_face_info = new SMILELibrary.SD_FACE_INFO(image);
		sd_face_info.imgWidth = this.width;
		sd_face_info.imgHeight = this.height;
		sd_face_info.eyeLPosX = face_parts.get(4).x;
		sd_face_info.eyeLPosY = face_parts.get(4).y;

		sd_face_info.eyeRPosX = face_parts.get(5).x;
		sd_face_info.eyeRPosY = face_parts.get(5).y;

		ret = this.libinstance.get_smile_level(sd_face_info);
		if (ret >= 0) {
			doSmile(true, ret);
		} else {
			doSmile(false, ret);
		}
		return ret;
	}

	public void initBlinkDetect() {
		this.libinstance.initBD();
	}

	public BlinkLibrary.Blink_Score getBlink(byte[] image, ArrayList<PFIDLibrary.PFID_POINT> face_parts) {

		BlinkLibrary.BD_EYE_INFO eyeinfo = new BlinkLibrary.BD_EYE_INFO();
		BlinkLibrary.Blink_Score score = new BlinkLibrary.Blink_Score();
		eyeinfo.elx = face_parts.get(4).x;
		eyeinfo.ely = face_parts.get(4).y;
		eyeinfo.erx = face_parts.get(5).x;
		eyeinfo.ery = face_parts.get(5).y;

		// On failure listeners get -1 for both eyes and the caller gets null.
		if (this.libinstance.get_blink(image, this.width, this.height, eyeinfo, score) >= 0) {
			doBlink(true, score.socre_left, score.socre_right);
			return score;
		} else {
			doBlink(false, -1, -1);
			return null;
		}

	}

	public void initAgeandSex() {
		this.libinstance.initPfagr();
	}

	public PFAGRLibrary.AgeSexResult getAgeandSex(byte[] image, ArrayList<PFIDLibrary.PFID_POINT> face_parts) {
		PFAGRLibrary.PFAGR_FACE_POSITION faceinfo = new PFAGRLibrary.PFAGR_FACE_POSITION();
		faceinfo.eye_lx = face_parts.get(4).x;
		faceinfo.eye_ly = face_parts.get(4).y;
		faceinfo.eye_rx = face_parts.get(5).x;
		faceinfo.eye_ry = face_parts.get(5).y;

		PFAGRLibrary.PFAGR_AGE_RESULT age_result = new PFAGRLibrary.PFAGR_AGE_RESULT();
		PFAGRLibrary.PFAGR_GEN_RESULT gen_result = new PFAGRLibrary.PFAGR_GEN_RESULT();
		PFAGRLibrary.PFAGR_ETH_RESULT eth_result = new PFAGRLibrary.PFAGR_ETH_RESULT();

		// Only the age and gender results are copied out. On failure listeners get -1 for both and
		// the caller gets null.
		int ret = this.libinstance.get_PFAGR_Recog(image, this.width, this.height, faceinfo, age_result, gen_result,
				eth_result);

		if (ret >= 0) {
			PFAGRLibrary.AgeSexResult result = new PFAGRLibrary.AgeSexResult();
			result.age = age_result.age;
			result.sex = gen_result.gen;
			doAgeandSex(true, age_result.age, gen_result.gen);
			return result;
		} else {
			doAgeandSex(false, -1, -1);

			return null;
		}

	}

}
