/*
 * Gives static access to the native voice activity detection library through a lazily built
 * singleton. The first call to any public method builds it, registers a shutdown hook and starts a
 * thread that blocks in vad_main with five inner callbacks. Control methods forward to the native
 * library, and user listeners are set or cleared under the instance lock. Native detect, record,
 * accepted and released events are each handed to a new thread that takes that same lock before
 * calling the user listener, while stream events are passed directly on the native thread. exit
 * asks the native loop to end, waits up to one second and clears the singleton.
 */
package jp.galbevel.talk;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

public class VADManager {

	/**
	 * Created by getInstance and set back to null by exit; the set and remove methods and the
	 * event threads all lock on it.
	 */
	static VADManager _instance = null;
	/**
	 * Settings path handed to vad_main.
	 */
	static String _iniFilePath = "/home/galbevel/sotavoice/vad.ini";

	 VADLibrary _vadlib;

	 /**
	  * Kept in fields so the callbacks passed to native code stay referenced, since JNA callbacks
	  * must not be garbage collected while native code may call them.
	  */
	 DetectVoiceInnerListener    _detectVoiceInnerListener;
	 RecordVoiceInnerListener    _recordVoiceInnerListener;
	 AcceptedCommandInnerListener _acceptedCommandInnerListener;
	 StreamVoiceInnerListener    _streamVoiceInnerListener;
	 ReleasedInnerListener       _releasedDeviceInnerListener;

	 VADThread _mainThread;

	/**
	 * Kept so exit can unregister the hook after tearing down by hand.
	 */
	VADShutdown _shutdown = null;

	/**
	 * User listeners; written under the instance lock and read by the inner callbacks.
	 */
	DetectVoiceListener _detectListener     = null;
	RecordVoiceListener _recordListener     = null;
	AcceptedListener    _acceptedListener   = null;
	StreamListener      _streamListener     = null;
	ReleasedDeviceListener _releasedListener = null;


	public static interface DetectVoiceListener {
		public void detectVoice(float precision);
	}

	public static interface RecordVoiceListener {
		public void didRecord();
	}


	public static interface AcceptedListener {
		public void acceptedCommand();
	}

	public static interface StreamListener {
		public void streamVoice(byte[] voice);
	}

	public static interface ReleasedDeviceListener {
		public void released();
	}


	

	private VADManager(){
		// Reading INSTANCE loads the native library on first use.
		_vadlib = VADLibrary.INSTANCE;



		_shutdown = new VADShutdown();
		Runtime.getRuntime().addShutdownHook(_shutdown);
	}




	/**
	 * getInstance never returns null here, so the result is true; the call exists to build the
	 * instance and start the native loop early.
	 */
	public static boolean prepare(){
		VADManager instance = getInstance();
		System.out.println("prepare :"+(instance != null));
		return (instance != null);
	}

	public static void exit(){
		if(_instance != null){


			// Teardown comes first; the hook is then removed so it does not tear down again at JVM
			// exit. A later call builds a new instance and thread.
			_instance.tearDown();
			Runtime.getRuntime().removeShutdownHook(_instance._shutdown);
			_instance = null;
		}
	}

	public static void startDetect(){
		VADManager instance = getInstance();
		instance._vadlib.start_vad();
		System.out.println("start detect");
	}

	public static void stopDetect(ReleasedDeviceListener callback){
		VADManager instance = getInstance();
		
		// The listener is set before stop_vad so it is already in place when the native release
		// event arrives.
		setReleasedCallback(callback);
		instance._vadlib.stop_vad();
		System.out.println("stop detect");
	}



	public static void startRecord(){
		VADManager instance = getInstance();
		instance._vadlib.start_record();
		System.out.println("start record");
	}

	public static void startStream(){
		VADManager instance = getInstance();
		instance._vadlib.start_stream();
		System.out.println("start stream");
	}

	public static void cancelProc(){
		System.out.println("cancel vad proc");
		VADManager instance = getInstance();
		instance._vadlib.cancel_proc();
	}



	public static void setDetectCallback(DetectVoiceListener callback){
		VADManager instance = getInstance();
		// Taking the instance lock makes a swap wait for any listener call already running on an
		// event thread.
		synchronized(instance){
			instance._detectListener = callback;
		}

	}
	public static void removeDetectCallback(){
		setDetectCallback(null);
	}

	public static void setRecordCallback(RecordVoiceListener callback){
		VADManager instance = getInstance();
		synchronized(instance){
			instance._recordListener = callback;
		}
	}

	public static void removeRecordCallback(){
		setRecordCallback(null);
	}


	public static void setAcceptCommandCallback(AcceptedListener callback){
		VADManager instance = getInstance();
		synchronized(instance){
			instance._acceptedListener = callback;
		}
	}

	public static void removeAcceptCommandCallback(){
		setAcceptCommandCallback(null);
	}

	public static void setStreamVoiceCallback(StreamListener callback){
		VADManager instance = getInstance();
		synchronized(instance){
			instance._streamListener = callback;
		}
	}

	public static void removeStreamVoiceCallback(){
		setStreamVoiceCallback(null);
	}

	public static void setReleasedCallback(ReleasedDeviceListener callback){
		VADManager instance = getInstance();
		synchronized(instance){
			instance._releasedListener = callback;
		}
	}

	public static void removeReleasedDeviceCallback(){
		setReleasedCallback(null);
	}

	



	// creates the singleton and starts the VAD thread on first use
	private static VADManager getInstance(){
		if(_instance == null){
			_instance = new VADManager();
			// setUpVAD runs after the constructor, so the inner callbacks exist before the thread
			// hands them to vad_main.
			_instance.setUpVAD();
			System.out.println("VADManger instance");
		}
		return _instance;
	}

	private void setUpVAD(){
		_detectVoiceInnerListener     = new DetectVoiceInnerListener();
		_recordVoiceInnerListener     = new RecordVoiceInnerListener();
		_acceptedCommandInnerListener = new AcceptedCommandInnerListener();
		_streamVoiceInnerListener     = new StreamVoiceInnerListener();
		_releasedDeviceInnerListener  = new ReleasedInnerListener();

		_mainThread = new VADThread(this);
		_mainThread.start();
	}

	private void tearDown(){
		_vadlib.exit_vad_main();
		try{
			// Waits at most 1000 ms, so teardown returns even if vad_main has not ended yet.
			_mainThread.join(1000);
		}catch(InterruptedException e){
			e.printStackTrace();
		}
	}

	class DetectVoiceInnerListener implements VADLibrary.DetectVoice {
		public void invoke(float value){
			// Checked here on the native thread, then again on the new thread under the lock,
			// because the listener may be removed in between.
			if(_detectListener != null) {
				final float precision = value;
				(new Thread(new Runnable(){
					@Override
					public void run(){
						synchronized(_instance){
							if(_detectListener != null){
								_detectListener.detectVoice(precision);
							}
						} 
					}
				})).start();
			}
		}
	}

	class RecordVoiceInnerListener implements VADLibrary.RecordVoice {

		public void invoke(){
			if(_recordListener != null){
				(new Thread(new Runnable(){
					@Override
					public void run(){
						synchronized(_instance){
							if(_recordListener != null){
								_recordListener.didRecord();
							}
						}
					}
				})).start();
			}
		}
	}

	class AcceptedCommandInnerListener implements VADLibrary.AcceptedCommand {
		public void invoke(){
			if(_acceptedListener != null){
				(new Thread(new Runnable(){
					@Override
					public void run(){
						synchronized(_instance){
							if(_acceptedListener != null){
								_acceptedListener.acceptedCommand();
							}
						}
					}
				})).start();
			}
		}
	}

	class StreamVoiceInnerListener implements VADLibrary.StreamVoice {

		public void invoke(PointerByReference data, long size){
			// Taken once: another thread may remove the listener meanwhile
			StreamListener listener = _streamListener;
			if(listener != null){
				Pointer pointer = data.getPointer();
				// Copies size bytes into a Java array during the callback; the listener runs on
				// the native thread, so the native call waits until it returns.
				byte[] bytes = pointer.getByteArray(0, (int)size);

				listener.streamVoice(bytes);
			}
		}
	}

	class ReleasedInnerListener implements VADLibrary.ReleasedDevice {
		public void invoke(){
			if(_releasedListener != null){
				(new Thread(new Runnable(){
					@Override
					public void run(){
						synchronized(_instance){
							if(_releasedListener != null){
								_releasedListener.released();
								// The released listener fires once and is then cleared.
								_releasedListener = null;
							}
							// Clears the released listener again; the lock is already held by this
							// thread and Java monitors are re-entrant, so this does not block.
							removeReleasedDeviceCallback();
						}
					}
				})).start();
			}
		}
	}

	/**
	 * Runs teardown at JVM exit unless exit has already removed this hook.
	 */
	class VADShutdown extends Thread {
		public void run(){
			if(_instance != null){
				_instance.tearDown();
			}
		}
	}


	class VADThread extends Thread {
		VADManager manager;
		VADThread(VADManager instance){
			manager = instance;
		}

		public void run(){
			// vad_main blocks for as long as the native loop runs, and its int result is ignored.
			manager._vadlib.vad_main(_iniFilePath,
					manager._detectVoiceInnerListener,
					manager._recordVoiceInnerListener,
					manager._streamVoiceInnerListener,
					manager._acceptedCommandInnerListener,
					manager._releasedDeviceInnerListener);
		}
	}//CLASS_END VADThread

}
