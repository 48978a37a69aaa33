package jp.galbevel.RobotLib;

import java.util.ArrayList;
import java.util.Arrays;

public class CRobotMotion {

	final static String TAG = "CRobotMotion";
	/**
	 * Control period in microseconds (the play comment says us); 16667 is about 1/60 s, so one
	 * interpolation step is about 16.7 ms.
	 */
	final static long MasterCtrlPeriodDef = 16667;
	public CRobotMem robomem;
	ArrayList<CServoSetting> ServoSetting = new ArrayList<CServoSetting>();
	public Byte[] ids;

	public CRobotMotion(CRobotMem _robomem) {
		robomem = _robomem;
	}



	public boolean InitRobot(ArrayList<CServoSetting> servosettingarray) {
		// ファームウェアのverチェック
		if (robomem.FirmwareRev.get() < 2) {
			CRobotUtil.Log(TAG, "Error:Firmware is old revision.");
			return false;
		}

		robomem.ServoBusNum.set(servosettingarray.size());

		// default IDセッティング
		byte[][] rdpos=new byte[4][robomem.ServoBusReadIDs0.length];
		int[] rdposcnt=new int[4];

		byte[] ids = new byte[servosettingarray.size()];
		Arrays.fill(rdpos[0], (byte)0);
		Arrays.fill(rdpos[1], (byte)0);
		Arrays.fill(rdpos[2], (byte)0);
		Arrays.fill(rdpos[3], (byte)0);

		Arrays.fill(ids, (byte)0);
		for (int i = 0; i < servosettingarray.size(); i++) {
			CServoSetting svset = servosettingarray.get(i);

			ids[i] = (byte)svset.id;
			if(svset.readAngleEn){
				// readAngleBank must be 0 to 3, and each bank takes at most
				// ServoBusReadIDs0.length servos, or this index throws. Unused slots stay 0.
				rdpos[svset.readAngleBank][rdposcnt[svset.readAngleBank]]=ids[i];
				rdposcnt[svset.readAngleBank]++;
			}
		}
		robomem.MasterCtrlPeriod.set(MasterCtrlPeriodDef);
		CRobotUtil.Log(TAG, "MasterCtrlPeriod "+robomem.MasterCtrlPeriod.get());


			robomem.ServoBusIDs.set(ids);
			robomem.ServoBusProtocol.set(1);
			// command送出イネーブル
			robomem.ServoSendEN.set(1);
			robomem.ServoEN.set(0);

			robomem.ServoBusReadNum0.set(2);
			robomem.ServoBusReadProtocol0.set(1);
			robomem.ServoBusReadIDs0.set(rdpos[0]);
			robomem.ServoBusReadNum1.set(2);
			robomem.ServoBusReadProtocol1.set(1);
			robomem.ServoBusReadIDs1.set(rdpos[1]);

			robomem.ServoBusReadNum2.set(2);
			robomem.ServoBusReadProtocol2.set(1);
			robomem.ServoBusReadIDs2.set(rdpos[2]);

			robomem.ServoBusReadNum3.set(2);
			robomem.ServoBusReadProtocol3.set(1);
			robomem.ServoBusReadIDs3.set(rdpos[3]);

			// トルクOn/Off リクエスト
			byte[] byfleq = new byte[robomem.InterpServoTorqeFlag.length];
			Arrays.fill(byfleq, (byte) 1);
			robomem.InterpServoTorqeFlag.set(byfleq);

			// トルクリクエスト値のセットを in pose morphに渡す
			short[] tqreq = new short[robomem.InterpServoTorqeTarget.length];
			Arrays.fill(tqreq, (short) 100);
			robomem.InterpServoTorqeTarget.set(tqreq);

			// トルクの時間をセット
			robomem.InterpTargetTime.set(1);


		CRobotUtil.wait(1000);

		return true;
	}

	public Byte[] getDefaultIDs(){
		return ids;
	}
	//セットした角度で指定msec(デフォルトではMasterCtrlPeriodDefのms*0-255の間では変化可能)
	public synchronized void play(int msec) {

		// Zero is raised to 1 ms, so a request never starts at zero.
		if(msec==0) msec=1;

		// 指定タイムが255*MasterCtrlPeriodDef[ms]を超える場合
		if(msec/ MasterCtrlPeriodDef >255)
			// 指定最大値でmsecを決める
			robomem.InterpTargetTime.set(255);

		// 経過時間セット(MasterCtrlPeriodDef [us]当たりの時間)
		robomem.InterpTargetTime.set((int)(msec*1000.0/ MasterCtrlPeriodDef));

		// 次の動作命令まで停止
		while(robomem.InterpTargetTime.get().byteValue()!=0){
			CRobotUtil.wait(5);
		}

	}

	public boolean isEndInterpAll(){
		Byte[] ledrem = robomem.InterpLEDRemainingTime.get();
		if (ledrem == null)
			return false;
		Byte[] posrem = robomem.InterpServoPosRemainingTime.get();
		if (posrem == null)
			return false;
		Byte[] torqerem = robomem.InterpServoTorqeRemainingTime.get();
		if (torqerem == null)
			return false;
		// 残り時間がすべて0なら全ての動作が終了
		Byte orall = 0x00;
		for (Byte val : ledrem)
			orall = (byte) (orall | val);
		for (Byte val : posrem)
			orall = (byte) (orall | val);
		for (Byte val : torqerem)
			orall = (byte) (orall | val);

		if (orall != 0)
			return false;

		return true;
	}

	//指定msecポーズ作成動作終了まで待機
	public void waitEndinterpAll(){
		while (!isEndInterpAll()) {
			// OSに処理を戻す
			CRobotUtil.wait(5);
		}

	}

	// position morph に位置を渡す関数 指定IDの動作目標値に設定
	public synchronized boolean SetPose(Byte[] ids, Short[] pos) {
		if (pos.length != ids.length)
			return false;

		// モーション要求
		byte[] byflp = new byte[robomem.InterpServoPosFlag.length];
		Arrays.fill(byflp, (byte) 0);
		// ポーズリクエスト値のセットを in pose morphに渡す
		short[] posreq = new short[robomem.InterpServoPosTarget.length];
		Arrays.fill(posreq, (short) 0);
		for (int i = 0; i < ids.length; i++) {
			byte id = ids[i];
			// The servo ID is used directly as an array index, so it must be from 0 to the flag
			// array length minus 1. With a duplicate ID, the last value wins. Unlisted IDs keep
			// flag 0.
			byflp[id] = 1; //指定IDのポーズの目標値を設定
			posreq[id] = pos[i];
		}

		ArrayList<Short> buf = new ArrayList<Short>();

		// The flags are written before the targets. If writing the flags fails, the targets are
		// left unwritten.
		if (!robomem.InterpServoPosFlag.set(byflp))
			return false;


		return robomem.InterpServoPosTarget.set(posreq);
	}

	public synchronized boolean SetTorque(Byte[] ids, Short[] torque) {
		if (torque.length != ids.length)
			return false;

		// モーション要求
		byte[] byflp = new byte[robomem.InterpServoTorqeFlag.length];
		Arrays.fill(byflp, (byte) 0);
		// トルクリクエスト値のセットを in pose morphに渡す
		short[] tpos = new short[robomem.InterpServoTorqeTarget.length];
		Arrays.fill(tpos, (short) 0);
		for (int i = 0; i < ids.length; i++) {
			byte id = ids[i];
			byflp[id] = 1; //指定IDのトルクの目標値を設定
			tpos[id] = torque[i];
		}

		if (!robomem.InterpServoTorqeFlag.set(byflp))
			return false;

		return robomem.InterpServoTorqeTarget.set(tpos);

	}

	public synchronized boolean SetLed(Byte[] ids, Short[] leds) {
		if (leds.length != ids.length)
			return false;


		// モーション要求
		byte[] byflp = new byte[robomem.InterpLEDFlag.length];
		Arrays.fill(byflp, (byte) 0);
		// LEDリクエスト値のセットを in pose morphに渡す
		short[] tpos = new short[robomem.InterpLEDTarget.length];
		Arrays.fill(tpos, (short) 0);
		for (int i = 0; i < ids.length; i++) {
			byte id = ids[i];
			byflp[id] = 1; //指定IDのLEDの目標値を設定
			tpos[id] = leds[i];
		}

		if (!robomem.InterpLEDFlag.set(byflp))
			return false;

		return robomem.InterpLEDTarget.set(tpos);
	}


	public Short[] getReadpos(){

		Short[] allpos = robomem.ServoReadPos.get();
		if (allpos == null)
			return null;

		Short[] pos = new Short[ids.length];

		for (int i = 0; i < ids.length; i++) {
			// servo indexなのでpose と同じ
			pos[i] = allpos[ids[i]];
		}

		return pos;
	}

	public void ServoOn() {
		Short[] pos = getReadpos();
		// Moves to the positions just read over 100 ms (5 periods) and waits for every
		// interpolation to end before enabling, so the servos start from where they already are.
		this.SetPose(getDefaultIDs(), pos);
		this.play(100);
		this.waitEndinterpAll();
		robomem.ServoEN.set(1);
	}
	public void ServoOff() {
		robomem.ServoEN.set(0);
	}

}
