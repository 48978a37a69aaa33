/*
 * Drives a robot's body motion in step with speech. Say and SayFile get a wave file, start it
 * playing, and call play with the clip length minus 400 ms. play turns a scene and a duration into
 * whole seconds. It fills that time with motions chosen by reflection from this class's public
 * methods whose names contain a scene prefix plus "_2s_", "_4s_" or "_6s_". Those methods delegate
 * to lazily created motion helpers that share isStopedMotion, which stop() sets to cut short both
 * motion and audio. A separate idling thread swings between two poses; speech pauses it and
 * restarts it afterwards.
 */
package jp.galbevel.sotatalk;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.galbevel.RobotLib.CPlayWave;
import jp.galbevel.RobotLib.CRobotMotion;
import jp.galbevel.RobotLib.CRobotPose;
import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.sotatalk.motion.CallMotion;
import jp.galbevel.sotatalk.motion.HelloMotion;
import jp.galbevel.sotatalk.motion.LowMotion;
import jp.galbevel.sotatalk.motion.PresenMotion;
import jp.galbevel.sotatalk.motion.TalkMotion;

/**
 * モーションAPIの簡略化クラス
 * 会話をさせる Say 待機モーションをさせる StartIdling StopIdling
 * を提供する.
 *
 * または、1コール型のモーションplayメソッドを各モーションに対応させたメソッドの提供
 * を行う
 */
public class MotionAsSotaWish {
	static final String TAG="MotionAsSotaWish";

	/**
	 * Registered in the constructor and removed in finalize; it stops idling when the JVM exits.
	 */
	private Shutdown shutdown;

	/**
	 * Scene keys for play. low, talk, presen_n and presen_u are also the method-name prefixes
	 * searched by reflection, while hello, call and bye are built from fixed sequences.
	 */
	public final static String MOTION_TYPE_HELLO	= "hello";
	public final static String MOTION_TYPE_LOW		= "low";
	public final static String MOTION_TYPE_TALK		= "talk";
	public final static String MOTION_TYPE_CALL		= "call";
	public final static String MOTION_TYPE_BYE		= "bye";
	public final static String MOTION_TYPE_PRESEN_N		= "presen_n";
	public final static String MOTION_TYPE_PRESEN_U		= "presen_u";

	/**
	 * Overwritten by the idling thread on every pose change, so it holds whichever idling pose was
	 * built last.
	 */
	public CRobotPose pose;

	//秒数 -> モーションメソッド名の時間部分
	HashMap<Integer, String> timestring = null;

	//Util連携用
	CRobotMotion motion;

	/**
	 * Chooses one method at random among those matching a name fragment in playmethod.
	 */
	Random random = new Random();

	//カラー設定
	//常用色
	private Color color_def		= new Color(255,100,0);

	/**
	 * Thread key from the motion object, passed to every idling motion.play call.
	 */
	String myTaskKey;

	/**
	 * Starts true; play clears it and stop sets it. The motion helpers receive this same object,
	 * and every chained step here checks it, so one stop() ends the whole sequence.
	 */
	private AtomicBoolean	isStopedMotion	= new AtomicBoolean(true);

	/**
	 * Written by Say/SayFile and cleared by stop(), possibly from another thread, so readers copy
	 * it into a local first.
	 */
	private CPlayWave cplay = null;

	/**
	 * compareAndSet guard so that when stop() is called concurrently only one caller stops the
	 * wave.
	 */
	private AtomicBoolean	isStopping	= new AtomicBoolean(false);


	/**
	 * Only 2, 4 and 6 seconds are mapped, so playmethods can only request motions of these
	 * lengths.
	 */
	public MotionAsSotaWish(CRobotMotion _motion) {
		shutdown = new Shutdown(this);
		Runtime.getRuntime().addShutdownHook(shutdown);

		motion = _motion;
		myTaskKey = motion.getThreadkey();

		timestring = new HashMap<Integer, String>();
		timestring.put(2, "_2s_");
		timestring.put(4, "_4s_");
		timestring.put(6, "_6s_");

	}

	/* GC時の処理 */
	@Override
	protected void finalize() throws Throwable {

		try {
			if (shutdown != null) {
				Runtime.getRuntime().removeShutdownHook(shutdown);
			}
			shutdown = null;
			CRobotUtil.Log(MotionAsSotaWish.TAG, "removeShutdownHook");
			StopIdling();
		} finally {
			super.finalize();
		}
	}

	/*
	 * 会話タイプtalk、既定の話速・ピッチ・抑揚で発話する
	 */
	public void Say(String say){
		// 11, 13 and 11 are the speech rate, pitch and intonation passed on to the TTS call.
		Say(say,MOTION_TYPE_TALK,11,13,11);
	}


	/*
	 * 既定の話速・ピッチ・抑揚で発話する
	 */
	public void Say(String say,String scene){
		Say(say,scene,11,13,11);
	}

	/*
	 * 事前に作成した音声ファイル{@file}を
	 * 会話タイプscene{@scene}のモーションと合わせて再生する
	 * ファイル作成処理は{@TextToSpeechSota}を参照
	 * @param	file		音声ファイル
	 * @param	scene		会話タイプ
	 */
	public void SayFile(String file,String scene){
		CRobotUtil.Log(MotionAsSotaWish.TAG,"[Say][scene:"+scene+"]" + file);

		//発話
		boolean idling =false;
		// Idling poses would compete with the talk motion for the servos, so idling is stopped for
		// the duration of the utterance and restarted afterwards.
		if(isPlayIdling()){
			StopIdling();
			idling = true;
		}
		// Taken once: stop() from another thread may clear the field meanwhile
		CPlayWave playing = CPlayWave.PlayWave(file,false);
		cplay = playing;

		// Playback runs while play moves the body. Example: a 3400 ms clip gives play(scene,
		// 3000), which plays 3 seconds of motion. If playing is null, no motion runs and only
		// idling is resumed.
		if(playing!=null){
			CRobotUtil.Log(MotionAsSotaWish.TAG,"play "+playing.getPlayTime());
			//動かす
			play(scene, (int)playing.getPlayTime()-400);
		}

		if(idling){
			// Re-read because stop() may have cleared the field while play was running.
			CPlayWave current = cplay;
			CRobotUtil.Log(MotionAsSotaWish.TAG,"idling "+(current!=null?current.getPlayTime():0));
			StartIdling();
		}

	}

	/*
	 * 1つの単語や短い文章なら効率的.
	 * 長い文章のときは、TextToSpeechSota.getTTSFileで
	 * あらかじめ音声ファイルを作って{@SayFile}を用いた方がよい
	 * 発話内容,会話タイプ,話速,ピッチ,抑揚
	 */

	public void Say(String say,String scene,int speechRate,int pitch,int Intonation){
		CRobotUtil.Log(MotionAsSotaWish.TAG,"[Say][scene:"+scene+"]" + say);

		//発話
		boolean idling =false;
		if(isPlayIdling()){
			StopIdling();
			idling = true;
		}
			// The file is synthesized on every call. For long text, a prepared file passed to
			// SayFile avoids this step.
			String file = TextToSpeechSota.getTTSFile(say,speechRate,pitch,Intonation,false);
			CPlayWave playing = CPlayWave.PlayWave(file,false);
			cplay = playing;

		if(playing!=null){
			CRobotUtil.Log(MotionAsSotaWish.TAG,"play "+playing.getPlayTime());
			//動かす
			play(scene, (int)playing.getPlayTime()-400);
		}

		if(idling){
			CPlayWave current = cplay;
			CRobotUtil.Log(MotionAsSotaWish.TAG,"idling "+(current!=null?current.getPlayTime():0));
			StartIdling();
		}
	}

	/**
	 * Helpers copy the colour only when they are created and are then cached, so a change reaches
	 * only helpers that have not been used yet.
	 */
	public void setLEDColorMot(Color color){
		color_def = color;
		CRobotUtil.Debug(MotionAsSotaWish.TAG, "color_def : "+color_def.toString());
	}


	IdlingTask idlingtask;
	/**
	 * The old task is flagged but not joined, so its thread may still be finishing a motion.play
	 * call or a 50 ms wait when the new thread starts.
	 */
	public void StartIdling(){
		if(idlingtask!=null){
			idlingtask.stop();
		}
		idlingtask = new IdlingTask();
		Thread th =new Thread(idlingtask);
		th.start();
	}

	/**
	 * The thread notices the flag at its next check, within one 50 ms wait unless it is inside
	 * motion.play.
	 */
	public void StopIdling(){
		if(idlingtask!=null){
			idlingtask.stop();
			idlingtask=null;
		}
	}

	/**
	 * True only while a task exists and has not been flagged to stop.
	 */
	public boolean isPlayIdling(){
		if(idlingtask!=null){
			return idlingtask.isPlaying();
		}
		return false;
	}

	/**
	 * Alternates two fixed eight-servo poses, moving to each over 1000 ms and then holding it for
	 * up to 1000 ms.
	 */
	private class IdlingTask implements Runnable{

		/**
		 * volatile so that stop() called from another thread becomes visible to the running loop.
		 */
		private volatile boolean b_stop=false;

		public void stop(){
			b_stop=true;
		}

		public boolean isPlaying(){
			return !b_stop;
		}

		public void run() {
			 CRobotUtil.Debug(MotionAsSotaWish.TAG, "IdlingTask run");
			 while(!b_stop){
				 pose	= new CRobotPose();
				 pose.SetPose(new Byte[] {1,2,3,4,5,6,7,8}, 	new Short[] {-10,-1155,-123,1155,123,-7,-26,-15});
				 motion.play(pose, 1000,myTaskKey);
				 // The 1000 ms hold is split into 20 waits of 50 ms so a stop request ends the
				 // task quickly instead of after the full hold.
				 for(int i=0;i<20;i++){
					 CRobotUtil.wait(50);
					 if(b_stop) break;
				 }
				 if(b_stop) break;
				 pose	= new CRobotPose();
				 pose.SetPose(new Byte[] {1,2,3,4,5,6,7,8}, 	new Short[] {0,-900,0,900,0,0,0,0});
				 motion.play(pose, 1000,myTaskKey);
				 for(int i=0;i<20;i++){
					 CRobotUtil.wait(50);
					 if(b_stop) break;
				 }
			 }
			 CRobotUtil.Debug(MotionAsSotaWish.TAG, "unlock idling");
		}

	}

	/**
	 * 終了時に待機モーションを止めるシャットダウンフック.
	 * GCを妨げないよう、弱参照で保持する.
	 */
	private static class Shutdown extends Thread {
		/**
		 * A weak reference keeps the registered hook from holding the instance alive.
		 */
		WeakReference<MotionAsSotaWish> motionAsSotaWishWeakRef;

		public Shutdown(MotionAsSotaWish motionAsSotaWish) {
			motionAsSotaWishWeakRef = new WeakReference<MotionAsSotaWish>(
					motionAsSotaWish);
		}

		@Override
		public void run() {
			// Null if the instance was already collected; in that case there is nothing to stop.
			MotionAsSotaWish motionAsSotaWish = motionAsSotaWishWeakRef.get();

			if (motionAsSotaWish != null) {
				motionAsSotaWish.StopIdling();
			}
		}
	}


	/*
	 * {@scene}と{@time}を設定して、それに沿ったモーションを再生する
	 * {@MOTION_TYPE_HELLO}
	 * {@MOTION_TYPE_LOW}
	 * {@MOTION_TYPE_TALK}
	 * {@MOTION_TYPE_CALL}
	 * {@MOTION_TYPE_BYE}
	 * {@MOTION_TYPE_PRESEN_N}
	 * {@MOTION_TYPE_PRESEN_U}
	 * 未定義のシーンはtalkとする
	 * @param	scene	MOTION_TYPE_*
	 * @param	time	ミリ秒
	 *					2秒未満の場合は2秒とし、presen_n,presen_u以外はlowとする
	 */
	public void play(String scene,int time){
		CRobotUtil.Log(MotionAsSotaWish.TAG, "[play]["+scene+"] ["+time+"msec]");
		long starttime = Calendar.getInstance().getTimeInMillis();

		// Floors to whole seconds: 3999 ms gives 3. A clip under 400 ms makes Say pass a negative
		// time, e.g. -400, which floors to -1.
		int i_time=(int)Math.floor((double)time/1000);

		// Any time under 2 s is raised to 2 s. Every scene except the two presentation scenes is
		// then switched to low.
		if(i_time<2){
			i_time=2;
			if(!scene.equals(MOTION_TYPE_PRESEN_N) && !scene.equals(MOTION_TYPE_PRESEN_U)){
				scene=MOTION_TYPE_LOW;
			}
		}

		// Cleared before moving so that a stop() from an earlier utterance does not abort this
		// one.
		isStopedMotion.set(false);

		// Unknown scenes fall through to talk. A null scene throws a NullPointerException, since
		// it is dereferenced before it can be checked.
		switch (scene) {
		case MOTION_TYPE_HELLO:
			//動かす
			hello(i_time);
			break;
		case MOTION_TYPE_LOW:
			//動かす
			playmethods(MOTION_TYPE_LOW, i_time);
			break;
		case MOTION_TYPE_TALK:
			//動かす
			playmethods(MOTION_TYPE_TALK, i_time);
			break;
		case MOTION_TYPE_CALL:
			//動かす
			call(i_time);
			break;
		case MOTION_TYPE_BYE:
			//動かす
			bye(i_time);
			break;
		case MOTION_TYPE_PRESEN_N:
			//動かす
			playmethods(MOTION_TYPE_PRESEN_N, i_time);
			break;
		case MOTION_TYPE_PRESEN_U:
			//動かす
			playmethods(MOTION_TYPE_PRESEN_U, i_time);
			break;
		default:
			//動かす
			playmethods(MOTION_TYPE_TALK, i_time);
			break;
		}

		long endtime = Calendar.getInstance().getTimeInMillis();

		//処理時間の差を求める
		int dist = (int)(endtime - starttime);
		// The wait below is time minus dist, i.e. time - elapsed + 300. Example: time 3000 with
		// motions taking 2500 ms gives dist 2200 and a wait of 800 ms, so play returns about 3300
		// ms after it started.
		dist -= 300;
		//ここまでの処理時間を引いた時間wait
		CRobotUtil.Debug(MotionAsSotaWish.TAG, "dist:"+dist);
		// After a stop, play returns at once without waiting out the remaining time.
		if(isStopedMotion.get()) return;
		if((time-dist)>0){

			CRobotUtil.Debug(MotionAsSotaWish.TAG, "wait:"+(time-dist));
			CRobotUtil.wait((time-dist));
		}


		CRobotUtil.Debug(MotionAsSotaWish.TAG, "play:end ---------------------------------------------");
	}

	/*
	 * モーション＋発話を途中でキャンセルする
	 */
	public void stop(){
		CRobotUtil.Log(MotionAsSotaWish.TAG, "stop");
		// A concurrent second caller returns immediately and leaves the stop to the first caller.
		if(!isStopping.compareAndSet(false, true)) {
			CRobotUtil.Log(MotionAsSotaWish.TAG, "isStopping");
			return;
		}

		// Set before checking the wave so that motion loops end even when no audio is playing.
		isStopedMotion.set(true);
		CPlayWave current = cplay;
		if(current == null) {
			isStopping.set(false);
			return;
		}
		CRobotUtil.Log(MotionAsSotaWish.TAG, "cplay stop start");
		current.stop();
		cplay = null;
		isStopping.set(false);
		CRobotUtil.Log(MotionAsSotaWish.TAG, "cplay stop end");
	}


	/**
	 * With time 2 the remainder is 0, so playmethods plays nothing and only the greeting runs.
	 */
	private void hello(int time){
		playmethod("hello_2s_");
		if(isStopedMotion.get()) return;
		playmethods("talk", time-2);
	}

	/**
	 * For times of 2 or 3 the remainder is not positive, so only the 4 s call motion runs, which
	 * is longer than the time requested.
	 */
	private void call(int time){
		playmethod("call_4s_");
		if(isStopedMotion.get()) return;
		playmethods("talk", time-4);
	}
	/**
	 * Reverses hello: talk fills all but the last 2 s, then the greeting ends the sequence.
	 */
	private void bye(int time){
		playmethods("talk", time-2);
		if(isStopedMotion.get()) return;
		playmethod("hello_2s_");
	}

	/**
	 * Consumes time seconds with motions of the given prefix. enable holds one slot per length,
	 * indexed by (i-2)/2, so slots 0, 1 and 2 stand for 2, 4 and 6 s. Returns false only if every
	 * slot is disabled at the start of a pass.
	 */
	private boolean playmethods(String name,int time){
		CRobotUtil.Debug(MotionAsSotaWish.TAG, "[playmethods][start]");

		int maxmottime = 6;
		boolean[] enable = new boolean[maxmottime/2];
		Arrays.fill(enable, true);

		int oldtime = 0;
		// カウント終わるまで繰り返し
		while(time>0){
			if(isStopedMotion.get()) return true;
			oldtime = time;
			boolean check =false;
			for(boolean b:enable){
				if(b) check = true;
			}
			if(!check){
				return false;
			}

			CRobotUtil.Debug(MotionAsSotaWish.TAG, "[playmethods]rest time: "+time);
			// Plays the shortest enabled motion that covers the rest of the time. Example: time 3
			// skips 2 and plays a 4 s motion, giving time -1, which ends the loop. time 5 plays a
			// 6 s motion.
			if(time<=maxmottime){
				CRobotUtil.Debug(MotionAsSotaWish.TAG, "[playmethods]under max time");
				//残り時間以上で最短の実行可能なモーションを1つ実行する
				for(int i=2;i<=maxmottime;i+=2){
					if(time>i){
						continue;
					}
					if(!enable[(i-2)/2]){
						continue;
					}
					//動かす
					if(isStopedMotion.get()) return true;
						boolean b = playmethod(name+timestring.get(i));
						if(!b){
							enable[(i-2)/2] = false;
						}else{
							time -= (i);
						}
						break;
				}
				//すべてのモーション実行不可能時は抜ける
				boolean cont = false;
				for(boolean b:enable){
					if(b) cont = true;
				}
				if(!cont) return true;
			}else{
				// Over 6 s, the longest motion is played. Example: time 9 plays 6 s (3 left), then
				// the branch above plays 4 s.
				CRobotUtil.Debug(MotionAsSotaWish.TAG, "[playmethods]over max time");
				//モーション時間よりもカウントが上回っている場合は、
				//最大実施モーションの実行(現状は6秒モーションが1つの最大モーション)
				//実行できなければ最大モーション時間を2秒減らす
					//動かす
					if(isStopedMotion.get()) return true;
					if(!playmethod(name+timestring.get(maxmottime))){
						maxmottime-=2;
					}else{
						time -= maxmottime;
					}
			}
			// A pass that plays nothing leaves time unchanged, so the loop ends here instead of
			// repeating the same request.
			if(oldtime==time) break;
		}
		return true;
	}

	//動きメソッドの取得と実行
	private boolean playmethod(String name){
		CRobotUtil.Debug(MotionAsSotaWish.TAG, "[playmethod][name]"+name);
		Method[] m = getMethods(name);
		if(m==null){
			CRobotUtil.Debug(MotionAsSotaWish.TAG, "[playmethod][Error]getMethods is null");
			return false;
		}
		if(m.length<=0){
			CRobotUtil.Debug(MotionAsSotaWish.TAG, "[playmethod][Error]getMethods length is Zero");
			return false;
		}
		//ランダムに取得
		int r = random.nextInt(m.length);
		try {
			Method mt = m[r];
			CRobotUtil.Debug(MotionAsSotaWish.TAG, "[playmethod][play]"+mt.getName());
			// Runs the chosen public motion method on this instance; it returns when that method
			// returns.
			mt.invoke(this);
			CRobotUtil.Debug(MotionAsSotaWish.TAG, "[playmethod][end]");
			return true;
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			CRobotUtil.Debug(MotionAsSotaWish.TAG, "[playmethod][Error]method playing error");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Substring match over all public methods, inherited ones included. Any public method whose
	 * name contains the fragment joins the random pool, e.g. "talk_4s_" matches all five talk_4s_
	 * methods.
	 */
	Method[] getMethods(String name){
		Class<? extends MotionAsSotaWish> c =getClass();

		Method[] methods = c.getMethods();
		ArrayList<Method> ret =new ArrayList<Method>();

		for (Method method : methods) {

			if(method.getName().indexOf(name)>=0){
				ret.add(method);
			}
		}
		return ret.toArray(new Method[0]);
	}


	//==================================== モーション部分 ====================================================================


	private CallMotion callMotion = null;
	/**
	 * Each helper is created on first use with the shared motion object, the shared stop flag and
	 * the colour current at that moment.
	 */
	private HelloMotion helloMotion = null;
	private LowMotion lowMotion = null;
	private TalkMotion talkMotion = null;
	private PresenMotion presenMotion = null;

	/**
	 * Lazy creation; the helper is cached and reused for all later call motions.
	 */
	private CallMotion getCallMotion(){
		if(callMotion==null){
			callMotion = new CallMotion(motion, isStopedMotion, color_def);
		}
		return callMotion;
	}
	// ============= call
	/* == call_4 ================================================= */

	public void call_4s_A()	{ getCallMotion().call_4s_A(); }
	public void call_4s_B() { getCallMotion().call_4s_B(); }
	public void call_4s_C() { getCallMotion().call_4s_C(); }
	public void call_4s_C11() { getCallMotion().call_4s_C11(); }
	public void call_4s_C1() { getCallMotion().call_4s_C1(); }



	private HelloMotion getHelloMotion(){
		if(helloMotion==null){
			helloMotion = new HelloMotion(motion, isStopedMotion, color_def);
		}
		return helloMotion;
	}
	/* == hello_2s ================================================= */

	public void hello_2s_1() { getHelloMotion().hello_2s_1(); }
	/**
	 * These four form the pool for "hello_2s_", used at the start of hello and the end of bye.
	 */
	public void hello_2s_2() { getHelloMotion().hello_2s_2(); }
	public void hello_2s_3() { getHelloMotion().hello_2s_3(); }
	public void hello_2s_4() { getHelloMotion().hello_2s_4(); }


	/**
	 * The methods below form the low pools for each of the 2, 4 and 6 s lengths that playmethods
	 * searches by name.
	 */
	private LowMotion getLowMotion(){
		if(lowMotion==null){
			lowMotion = new LowMotion(motion, isStopedMotion, color_def);
		}
		return lowMotion;
	}
	/**
	 *  ============= low
	 * 追加モーションを突っ込む場合はここに
	 * low_6s_*[0-9]*
	 * low_4s_*[0-9]*
	 * low_2s_*[0-9]*
	 */

	/* == low_2s ================================================= */

	public void low_2s_1(){ getLowMotion().low_2s_1(); }
	public void low_2s_2s(){ getLowMotion().low_2s_2s(); }
	public void low_2s_C(){ getLowMotion().low_2s_C(); }
	public void low_2s_C1(){ getLowMotion().low_2s_C1(); }
	/* == low_4s ================================================= */

	public void low_4s_1(){ getLowMotion().low_4s_1(); }
	public void low_4s_2(){ getLowMotion().low_4s_2(); }
	public void low_4s_3(){ getLowMotion().low_4s_3(); }
	public void low_4s_f1(){ getLowMotion().low_4s_f1(); }
	public void low_4s_f11(){ getLowMotion().low_4s_f11(); }
	/* == low_6s ================================================= */

	public void low_6s_1(){ getLowMotion().low_6s_1(); }
	public void low_6s_2(){ getLowMotion().low_6s_2(); }
	public void low_6s_f1(){ getLowMotion().low_6s_f1(); }


	/**
	 * Cached like the other helpers; talk is also the fallback scene, so this helper is the one
	 * used most often.
	 */
	private TalkMotion getTalkMotion(){
		if(talkMotion==null){
			talkMotion = new TalkMotion(motion, isStopedMotion, color_def);
		}
		return talkMotion;
	}
	/**
	 * ============= talk
	 * 追加モーションを突っ込む場合はここに
	 * talk_6s_*[0-9]*
	 * talk_4s_*[0-9]*
	 * talk_2s_*[0-9]*
	 */

	/* == talk_2s ================================================= */

	public void talk_2s_1() { getTalkMotion().talk_2s_1(); }
	public void talk_2s_2() { getTalkMotion().talk_2s_2(); }
	public void talk_2s_3() { getTalkMotion().talk_2s_3(); }
	public void talk_2s_4() { getTalkMotion().talk_2s_4(); }
	/* == talk_4s ================================================= */

	public void talk_4s_1() { getTalkMotion().talk_4s_1(); }
	public void talk_4s_2() { getTalkMotion().talk_4s_2(); }
	public void talk_4s_3() { getTalkMotion().talk_4s_3(); }
	public void talk_4s_4() { getTalkMotion().talk_4s_4(); }
	public void talk_4s_5() { getTalkMotion().talk_4s_5(); }
	/* == talk_6s ================================================= */

	public void talk_6s_1() { getTalkMotion().talk_6s_1(); }
	public void talk_6s_2() { getTalkMotion().talk_6s_2(); }
	public void talk_6s_3() { getTalkMotion().talk_6s_3(); }



	/**
	 * One helper serves both presentation scenes; the n and u prefixes select different method
	 * pools.
	 */
	private PresenMotion getPresenMotion(){
		if(presenMotion==null){
			presenMotion = new PresenMotion(motion, isStopedMotion, color_def);
		}
		return presenMotion;
	}
	/* == presen_n_2 ================================================= */

	public void presen_n_2s_a() { getPresenMotion().presen_n_2s_a(); }
	public void presen_n_2s_b() { getPresenMotion().presen_n_2s_b(); }

	/* == presen_n_4 ================================================= */

	public void presen_n_4s_a() { getPresenMotion().presen_n_4s_a(); }
	public void presen_n_4s_b() { getPresenMotion().presen_n_4s_b(); }

	/* == presen_n_6 ================================================= */

	public void presen_n_6s_a() { getPresenMotion().presen_n_6s_a(); }
	public void presen_n_6s_b() { getPresenMotion().presen_n_6s_b(); }




	/* == presen_u_2 ================================================= */

	public void presen_u_2s_a() { getPresenMotion().presen_u_2s_a(); }
	/**
	 * playmethods("presen_u", ...) chooses at random between the _a and _b variants of each
	 * length.
	 */
	public void presen_u_2s_b() { getPresenMotion().presen_u_2s_b(); }

	/* == presen_u_4 ================================================= */

	public void presen_u_4s_a() { getPresenMotion().presen_u_4s_a(); }
	public void presen_u_4s_b() { getPresenMotion().presen_u_4s_b(); }

	/* == presen_u_6 ================================================= */

	public void presen_u_6s_a() { getPresenMotion().presen_u_6s_a(); }
	public void presen_u_6s_b() { getPresenMotion().presen_u_6s_b(); }




}
