/*
 * Runs one speech recognition at a time: getRecognition starts voice detection, streams the
 * captured audio to a recognition server through a RecVoiceSender, and blocks until a completion
 * flag arrives or the timeout passes. Callbacks registered with VADManager in setVadListener push
 * audio chunks to the current sender and, when recording ends, fetch the server result, play a
 * prompt for certain response codes, store the result and signal completion. The voiceSender field
 * is shared between the calling thread and the callback threads. start creates it, and the record
 * callback, cancel, stop and release close it and clear it. Configuration is read as JSON at
 * construction, and only when a serial code is available.
 */
package jp.galbevel.talk;

import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.galbevel.RobotLib.CPlayWave;
import jp.galbevel.RobotLib.CRobotMem;
import jp.galbevel.RobotLib.CRobotMotion;
import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.hwctl.LEDColorTask;
import jp.galbevel.sotatalk.SpeechRecog;
import jp.galbevel.tool.ConfigUtils;

public class SpeechRecogHost {

	private static final String TAG = "SpeechRecogHost";
	RecVoiceSender.SpeechRecogConf recconf;
	/**
	 * Not final: on Windows the constructor replaces it with the user home folder plus
	 * CONFIG_FILE_ONPRE_WIN before init reads it.
	 */
	public static String CONFIG_FILE_ONPRE = "/home/galbevel/sotavoice/asr.ini";
	public static final String CONFIG_FILE_ONPRE_WIN = "\\GalbevelMagicData\\asr.ini";
	/**
	 * getRecognition replaces this queue before each wait. didComplete offers true and stopRecog
	 * offers false, and either one ends the wait.
	 */
	private BlockingQueue<Boolean> workStateQueue = new LinkedBlockingQueue<Boolean>();

	Thread serverTh = null;

	HashMap<Byte, Short> LED_MAP = null;
	CRobotMotion motion;
	CRobotMem mem;
	LEDColorTask ledcolortask;

	SpeechRecog.RecogResult recogResult ;

	// recognize time
	private long LastRecogDateTime = 0;
	/**
	 * Minimum gap in milliseconds between the end of one recognition, stored in LastRecogDateTime,
	 * and the start of the next.
	 */
	private static final long RestartWaittime = 1500;
	
	// 判定中の待機音フォルダ
	public static String DIR_WAIT_SOUND = "/home/galbevel/sotavoice/waitsound";
	String[] WaitSoundList = null;

	/**
	 * Set by didReady when the eyes show the listening color and cleared by the record callback
	 * after it resets them. getRecognition's finally block resets the LED again while it is still
	 * set.
	 */
	boolean setLED = false;
	// Constructor
	
	public SpeechRecogHost(LEDColorTask colortask) {
		this.ledcolortask = colortask;
		
		CRobotUtil.setDebugOut(TAG, true);
		CRobotUtil.Log(TAG, "SpeechRecog");

		// Registers Shutdown so that cancel, stop and release run when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Shutdown());
		// インスタンス生成

		mem = new CRobotMem();
		// モーションシーケンス処理クラスの準備
		motion = new CRobotMotion(mem) {
			// 実行時処理（SpeechRecog専用の処理はなし）
			public HashMap<Byte, Short> getSpeechRecogLEDColor() {

				return null;
			}

		};

		mem.Connect();
		if(CRobotUtil.isWindows()){
			String userProfile = System.getProperty("user.home");
			CONFIG_FILE_ONPRE = userProfile + CONFIG_FILE_ONPRE_WIN;
		}

		// init loads the config, listeners, server sender and wait sounds, and it only runs when a
		// serial code is returned. Otherwise the constructor only logs an error.
		String code = CRobotUtil.getSerialCode();
		if(code==null){
			
			CRobotUtil.Log(TAG,"ERROR:Invalid Sota SerealCode");
		}else{
	        init();
		}
	}
	
	private void init(){
		CRobotUtil.Log(TAG, "init");
		
		// コンフィグファイル読み込み
		Gson gson = new Gson();
		// Listeners are registered before the config is read because they do not use recconf.
		setVadListener();
		// An existing file is parsed as JSON, and a read failure falls back to defaults. When the
		// file is missing, the defaults are printed as JSON to standard output.
		if (new File(CONFIG_FILE_ONPRE).exists()) {
			
			try {
				byte[] data = Files.readAllBytes(new File(CONFIG_FILE_ONPRE).toPath());
				recconf = gson.fromJson(new String(data), RecVoiceSender.SpeechRecogConf.class);
			} catch (IOException e) {
				e.printStackTrace();
				recconf = new RecVoiceSender.SpeechRecogConf();
			}
		} else {
			recconf = new RecVoiceSender.SpeechRecogConf();
			System.out.println(gson.toJson(recconf));
		}
		// Fills UserAgent and SerialCode only when the config left them null. Any exception leaves
		// them null.
		if(recconf.UserAgent==null){
			try{
				recconf.UserAgent = ConfigUtils.getHwCode();
			}catch(Exception e){
				
			}
		}
		if(recconf.SerialCode==null){
			try{
				recconf.SerialCode = CRobotUtil.getSerialCode();
			}catch(Exception e){				
			}
		}
		vadinit(recconf);
		loadWaitSoundList();
		
	}
	Random waitSoundRandom =null;
	private void  loadWaitSoundList(){
		File dir = new File(DIR_WAIT_SOUND);
		 // Keeps names whose text after the last dot, lowercased, is "wav". For example,
		 // "bell.WAV" is accepted and "memo.txt" is rejected. list returns null when the directory
		 // is missing, and playWaitSound checks for that.
		 String[] wabfiles = dir.list(new FilenameFilter(){

			@Override
			public boolean accept(File dir, String name) {
				try{
				int index = name.lastIndexOf(".");
				String ext = name.substring(index+1).toLowerCase();
				if(!ext.equals("wav")){
					return false;
				}
				return true;
				}catch(Exception e){
				}
				return false;
			}
			 
		 });
		 WaitSoundList = wabfiles;
		 waitSoundRandom = new Random();
	}
	private void playWaitSound(){
		
		if(WaitSoundList==null)return;
		if(WaitSoundList.length<=0)return;
		
		// Picks a file uniformly at random. For example, with three files nextInt(3) yields 0, 1
		// or 2.
		String filename = WaitSoundList[waitSoundRandom.nextInt(WaitSoundList.length)];
		CPlayWave.PlayWave(DIR_WAIT_SOUND +"/"+filename);
		
	}

	// 音声認識中フラグ
	boolean isRecording = false;

	// 音声認識中取得
	public boolean isRecording() {
		return isRecording;
	}

	// ---------------------------------------------------------------------------
	// 音声認識処理
	// ---------------------------------------------------------------------------
	public synchronized SpeechRecog.RecogResult  getRecognition(int vad_timeout) {

		CRobotUtil.Debug(TAG, "[run()] start.-----------------------------------------");

		// Cleared first so that a null return means no result. Because the method is synchronized,
		// callers cannot overlap recognitions on one host.
		recogResult=null;
		this.isRecording = true;
		try {
			// SpeechRecogの初期化
			cancel();

			// タイムアウト時間の下限
			int timeout = 10000;

			// 認識タイムアウトを指定
			if (vad_timeout < timeout) {
				// Raises the timeout to at least 10000 ms, so 5000 becomes 10000 and 15000 stays.
				// The same value is used for the sender and for the queue wait.
				vad_timeout = timeout;
			}
			// Polls every 100 ms until 1500 ms have passed since the last finish. For example, a
			// finish at t=1000 holds the next start until after t=2500.
			while ((LastRecogDateTime + RestartWaittime) > Calendar.getInstance().getTimeInMillis()) {
				CRobotUtil.wait(100);
			}
			start(vad_timeout );
			System.out.println("helper start");

			// 音声認識の結果が返るまで待機-----------------------------------------

			// 結果を待って処理----------------------------
			workStateQueue = new LinkedBlockingQueue<Boolean>();
			// poll returns null on timeout, true from didComplete and false from stopRecog.
			Boolean isComplete =  workStateQueue.poll(vad_timeout, TimeUnit.MILLISECONDS) ;
			// On timeout, or on completion without a result, stop releases the microphone and
			// closes the sender.
			if (isComplete==null) {
				CRobotUtil.Debug(TAG, "[run()] Warning: wait complete timeout.");
				this.stop();
				CRobotUtil.Debug(TAG, "[run()] Stoped");
			} else if (this.recogResult == null) {
				this.stop();
				CRobotUtil.Debug(TAG, "[run()] error: result null");
			} else {
				CRobotUtil.Debug(TAG, "[run()] OK:");
			}

		} catch (Exception e) {

			CRobotUtil.Debug(TAG, String.format("[run()] Exception : %s", e.getMessage()));

			e.printStackTrace();

			// キャンセル処理
			try {
				// After an exception, everything is released and init runs again to reload the
				// config and re-register the listeners.
				this.release();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			init();

		} finally {
			if(setLED){
				this.ledcolortask.resetEyesLED(1);
			}
			// Stamped in finally, so the restart gap applies after failures as well as successes.
			this.LastRecogDateTime=Calendar.getInstance().getTimeInMillis();
			Gson gson = new Gson();
			CRobotUtil.Debug(TAG, gson.toJson(this.recogResult));
			this.isRecording = false;
		}
		CRobotUtil.Debug(TAG, "[run()] finish.---------------------------------------");
		// 音声認識結果を返す
		return this.recogResult;

	}


	// 音声認識準備完了、もしくは、音声検出時に呼び出される
	private void didReady() {

		CRobotUtil.Log(TAG, "[didReady()]");
		// Switches the eyes to the recognition color and records that the LED needs resetting.
		this.ledcolortask.setSpeechrecLED();
		setLED= true;
	
	}


	// 音声検出後
	private void didStartStream() {
	}

	// 音声データ（array）返す
	private void didRecord(short[] samples) {
		CRobotUtil.Debug(TAG, String.format("[didRecord()] Samples: %d", samples.length));

	}

	// 発話終了
	private void didSentenceEnd() {
		CRobotUtil.Debug(TAG, "[didSentenceEnd()]");

	}

	// 認識処理後に呼びだされる
	private void didRecognize(SpeechRecog.RecogResult result) {
		CRobotUtil.Debug(TAG, "[didRecognize()]");
		// Stored before didComplete is called, so the result is in place when the waiting thread
		// wakes.
		recogResult = result;
	}

	// 認識完全に終わった後に呼びだされる
	private void didComplete(VADException exception) {

		if (exception == null) {
			CRobotUtil.Log(TAG, "[didComplete()] 認識成功");
		} else {
			CRobotUtil.Log(TAG, String.format("[didComplete()] 認識失敗: (%s)(%d)(%s)", exception.getType(),
					exception.getErrorNo(), exception.getErrorMessage()));
		}
		// Called on success, on failure, and by the stream listener when a push fails. This lets
		// the waiting getRecognition finish in each case.
		workStateQueue.add(true);
	}

	// --------------------------------------------------

	class Shutdown extends Thread {
		// コンストラクタ
		public Shutdown() {
		}

		// 実行処理
		@Override
		public void run() {

			// 音声認識関連の機能を閉じる
			try {
				// Cancels any recognition in progress, then releases the microphone and sender.
				cancel();
				stop();
				release();

			} catch (VADException e) {
				e.printStackTrace();
			}

		}
	}
	

	// client
	/** 認識サーバへの送信クライアント. */
	private RecVoiceSender voiceSender = null;
	/** 録音中か. */
	private boolean inRecording = false;
	/** 認識終了時はマイクを自身で開放するか. */
	private boolean releaseMic = true;
	/**
	 * When true, start opens last.pcm as checkFile and the stream listener copies every pushed
	 * chunk into it.
	 */
	private boolean debug = false;
	private OutputStream checkFile = null;

    /**
     * Response codes from getResult that sayError checks. Only LICENSE_OVER, LICENSE_LIMIT,
     * LICENSE_NOTING and HWCODE_NOTING play a prompt.
     */
    final static int ERRORCODE_ServerBusy = 492;
    final static int ERRORCODE_LICENSE_LIMIT = 493;
    final static int ERRORCODE_RecClientException = 494;
    final static int ERRORCODE_XMLParseException = 495;
    final static int ERRORCODE_NodeNotFoundException = 496;
    final static int ERRORCODE_HWCODE_NOTING = 497;
    final static int ERRORCODE_LICENSE_NOTING = 498;
    final static int ERRORCODE_LICENSE_OVER = 499;
    
	/**
	 * 音声認識機能に必要なオブジェクトを生成する.
	 */
	private void setVadListener() {

		vadRecordListener = new VADManager.RecordVoiceListener() {
			@Override
			public void didRecord() {

				// 録音を停止
				if (releaseMic) {
					// With releaseMic true, detection stops as soon as recording ends.
					VADManager.stopDetect(null);
				}

				if (checkFile != null) {
					try {
						checkFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				inRecording = false;

				// Taken once: a timed-out getRecognition may clear the field while this runs
				RecVoiceSender voiceSender = SpeechRecogHost.this.voiceSender;
				// When no sender is open, for example because connect failed in start, failure is
				// reported at once.
				if (voiceSender == null) {
					didComplete(new VADException("null client"));
					SpeechRecogHost.this.voiceSender = null;
					return;
				}

				SpeechRecog.RecogResult recogResult=null ;

				try {
					// The LED is reset after the stream ends and before the wait sound plays, so
					// the eyes stop showing the listening color while the server responds.
					voiceSender.endStream();
					ledcolortask.resetEyesLED(1);
					setLED = false;
				
					playWaitSound();
					long start = System.currentTimeMillis();
					int iResponseCode = voiceSender.getResult();
					long end = System.currentTimeMillis();
					CRobotUtil.Log(TAG, "Recclient getresult:" + String.valueOf(end - start));
					// For the license and hardware codes, sayError plays a prompt and throws
					// IOException. The finally block still parses a result and signals completion.
					sayError(iResponseCode);

				} catch (IOException e) {
					e.printStackTrace();

				} finally {
					// エラー時も結果の取得と完了通知を行う
					try {
						long start = System.currentTimeMillis();
						recogResult = voiceSender.getRecogResult();
						long end = System.currentTimeMillis();
						CRobotUtil.Log(TAG, "Recclient parse:" + String.valueOf(end - start));

						didRecognize(recogResult);
						if (recogResult != null) {
							didComplete(null);
						} else {
							didComplete(new VADException("exception", -2, "no result"));
						}
					} finally {
						// The inner finally closes and clears the sender even when parsing the
						// result throws.
						voiceSender.close();
						SpeechRecogHost.this.voiceSender = null;
					}
				}

			}

		};
		VADManager.setRecordCallback(vadRecordListener);

		vadStreamListener = new VADManager.StreamListener() {

			@Override
			public void streamVoice(byte[] data) {

				try {

					RecVoiceSender voiceSender = SpeechRecogHost.this.voiceSender;
					if (voiceSender != null) {
						// Locking on the listener serializes pushes and debug file writes across
						// stream callbacks.
						synchronized (vadStreamListener) {
							// A failed push signals completion, but later chunks are still pushed
							// to the same sender.
							if (voiceSender.pushStream(data) == false) {
								// connection error
								didComplete(new VADException("server error"));
							}

							if (checkFile != null) {
								checkFile.write(data, 0, data.length);
							}

						}
					}

				} catch (IOException e) {
					e.printStackTrace();
				}

			}

		};
		VADManager.setStreamVoiceCallback(vadStreamListener);
	}
	private VADManager.RecordVoiceListener vadRecordListener;
	private VADManager.DetectVoiceListener vadDetectListener;
	private VADManager.StreamListener vadStreamListener;
	private void sayError(int iResponseCode) throws IOException {

		if(iResponseCode==ERRORCODE_LICENSE_OVER){
			CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/menu/voicelicense_error_over.wav");
			throw new IOException();
			
		}else 
		if(iResponseCode==ERRORCODE_LICENSE_LIMIT){
			// A recognition-specific prompt is preferred when its file exists, and the general
			// limit prompt is the fallback.
			String recogErrorWaveFilePath = "/home/galbevel/vstonemagic/menu/voicelicense_error_uselimit_recog.wav";
			String defaultErroWaveFilePath = "/home/galbevel/vstonemagic/menu/voicelicense_error_uselimit.wav";
			File file = new File(recogErrorWaveFilePath);
			if(file.exists()){
				CRobotUtil.Log(TAG,"play recogErrorWaveFilePath");
				CPlayWave.PlayWave_wait(recogErrorWaveFilePath);
			}
			else{
				CRobotUtil.Log(TAG,"play defaultErroWaveFilePath");
				CPlayWave.PlayWave_wait(defaultErroWaveFilePath);
			}
			throw new IOException();
		}else 
		if(iResponseCode==ERRORCODE_LICENSE_NOTING){
			CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/menu/voicelicense_error_noting.wav");
			throw new IOException();	
		}else if(iResponseCode==ERRORCODE_HWCODE_NOTING){
			CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/menu/voicelicense_error_code.wav");
			throw new IOException();	
		}

	}

	/**
	 * 必須. 音声認識用の初期化
	 * 
	 * @param conf
	 *            設定
	 */
	public void vadinit(RecVoiceSender.SpeechRecogConf conf) {

		CRobotUtil.Log(TAG, "Recclient init");
		recconf = conf;
		
		// Opens and closes one connection with a 1000 ms timeout as a startup check. Failure is
		// only logged.
		voiceSender = new RecVoiceSender(conf, 1000);
		try {
			voiceSender.connect();
			voiceSender.close();
			CRobotUtil.Log(TAG, "dummy connected");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 音声認識開始.
	 * 
	 * @param timeout
	 *            タイムアウト時間(ミリ秒)
	 * @throws VADException
	 *             エラー
	 */
	public void start(int timeout) throws VADException {
		long start = System.currentTimeMillis();
		// A sender with the caller's timeout is created for each recognition. If connect fails,
		// the field is null and the record callback later reports "null client".
		voiceSender = new RecVoiceSender(recconf, timeout);
		try {
			voiceSender.connect();
		} catch (IOException e) {
			e.printStackTrace();
			voiceSender = null;
		}

		long end = System.currentTimeMillis();
		if (debug) {
			try {
				checkFile = new BufferedOutputStream(new FileOutputStream("/home/galbevel/sotavoice/last.pcm"));
			} catch (FileNotFoundException e) {
				checkFile = null;
				e.printStackTrace();
			}
		}

		CRobotUtil.Log(TAG, "Recclient open:" + String.valueOf(end - start));

		// 認識実行準備の合図(起動音)を受け取ったら通知させる
		VADManager.setAcceptCommandCallback(new VADManager.AcceptedListener() {
			boolean started = false;

			@Override
			public void acceptedCommand() {
				if (started) {
					didReady();
					VADManager.removeAcceptCommandCallback();
				} else {
					started = true;
					VADManager.startStream();
				}
			}
		});

		// 音声検出を受け取ったら通知させる設定をする
		VADManager.setDetectCallback(new VADManager.DetectVoiceListener() {
			boolean detected = false;

			@Override
			public void detectVoice(float precision) {

				if (!detected) {
					detected = true;

					didStartStream();
					VADManager.removeDetectCallback();
				}

			}
		});

		// 音声検出を開始、音声認識の起動音が流れて認識タイムアウト時間後、録音コンバックが実行される
		VADManager.startDetect();
		// Set only after detection starts, and cleared by the record callback.
		inRecording = true;
	}

	public void stopRecog() {
		// Ends the wait in getRecognition early with false.
		workStateQueue.add(false);
	}
	
	/**
	 * 音声認識ストップ.
	 * 
	 * @throws VADException
	 *             [引数]
	 */
	public void stop() throws VADException {
		// マイク解放する
		VADManager.stopDetect(null);
		if (voiceSender != null) {
			voiceSender.close();
			voiceSender = null;
		}
		if(checkFile !=null){
			try {
				checkFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 音声認識を途中キャンセルする.
	 * @throws VADException 
	 */
	public void cancel() throws  VADException {
		// Unlike stop and release, which call stopDetect, this aborts processing through
		// cancelProc before closing the sender and the debug file.
		VADManager.cancelProc();
		if (voiceSender != null) {
			voiceSender.close();
			voiceSender = null;
		}
		if(checkFile !=null){
			try {
				checkFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 音声認識解放.
	 * 
	 * @throws VADException
	 *             エラー
	 */
	public void release() throws VADException {
		VADManager.stopDetect(null);
		if (voiceSender != null) {
			voiceSender.close();
			voiceSender = null;
		}
		if(checkFile !=null){
			try {
				checkFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	
}
