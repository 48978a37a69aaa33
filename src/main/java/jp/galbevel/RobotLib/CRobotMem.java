package jp.galbevel.RobotLib;

/**
 * Maps named device registers to fixed byte addresses. All of them share one CRobotSock.
 */
public class CRobotMem {
	CRobotSock sock =null;
	
	/**Firmware version.
	 * 
	 */
	public CMemDefU16 FirmwareRev;
	/**Model name.
	 * 
	 */
	public CMemDefU8 ModelName;
	/**Control period of MCU.
	 * 
	 */
	public CMemDefU32 MasterCtrlPeriod;
	/**Extention bus.
	 * 
	 */
	public CMemDefU16 IxbusPtr;
	/**Volume setting.
	 * 
	 */
	public CMemDefS16 AudioVol;
	/**Servo motor enable setting.
	 * 
	 */
	public CMemDefS16 ServoEN;
	/**Servo motor send enable from Raspberry pi.
	 * 
	 */
	public CMemDefS16 ServoSendEN;
	/**I2C slave enable.
	 * 
	 */
	public CMemDefS16 I2CSendEN;
	/**Reset request.
	 * 
	 */
	public CMemDefU8 ResetREQ;
	/**Shutdown request.
	 * 
	 */
	public CMemDefU8 ShutdownREQ;
	/**Switch port 0 status.
	 * 
	 */
	public CMemDefS16 SwitchStatus0;
	/**Switch port 1 status.
	 * 
	 */
	public CMemDefS16 SwitchStatus1;
	/**Switch port 2 status.
	 * 
	 */
	public CMemDefS16 SwitchStatus2;
	/**Switch port 3 status.
	 * 
	 */
	public CMemDefS16 SwitchStatus3;
	/**Switch port 4 status.
	 * 
	 */
	public CMemDefS16 SwitchStatus4;
	/**Trip time.
	 * 
	 */
	public CMemDefU32 TripTime;	
	/**Random value.
	 * 
	 */
	public CMemDefU32 Random;
	/**Sound level.
	 * 
	 */
	public CMemDefU16 AudioOutValue;
	/**Sound level difference.
	 * 
	 */
	public CMemDefU16 AouioDiff;
	/**Battery voltage sensor.
	 * 
	 */
	public CMemDefU16 BatVoltage;
	/**Battery alert voltage.
	 * 
	 */
	public CMemDefU16 BatVoltageAlarmTH;
	/**Battery low voltage alarm.
	 * 
	 */
	public CMemDefU16 BatLowVolAlarm;
	/**Servo bus protocol.
	 * 
	 */
	public CMemDefU8 ServoBusProtocol;
	/**Servo bus number of nodes.
	 * 
	 */
	public CMemDefU8 ServoBusNum;
	/**Servo bus IDs.
	 * 
	 */
	public CMemDefArrayU8 ServoBusIDs;
	/**Servo bus read request protocol.
	 * 
	 */
	public CMemDefU8 ServoBusReadProtocol0;
	/**Servo bus read request number.
	 * 
	 */
	public CMemDefU8 ServoBusReadNum0;
	/**Servo bus read request ID.
	 * 
	 */
	public CMemDefArrayU8 ServoBusReadIDs0;
	/**
	 * Read groups 1 to 3 repeat the layout of group 0 at 0x00D0, 0x00E0 and 0x00F0.
	 */
	public CMemDefU8 ServoBusReadProtocol1;
	public CMemDefU8 ServoBusReadNum1;
	public CMemDefArrayU8 ServoBusReadIDs1;
	public CMemDefU8 ServoBusReadProtocol2;
	public CMemDefU8 ServoBusReadNum2;
	public CMemDefArrayU8 ServoBusReadIDs2;
	public CMemDefU8 ServoBusReadProtocol3;
	public CMemDefU8 ServoBusReadNum3;
	public CMemDefArrayU8 ServoBusReadIDs3;
	/**Error record point.
	 * 
	 */
	public CMemDefU32 ErrorAdr;
	/**Error record code.
	 * 
	 */
	public CMemDefArrayU8 ErrorCode;
	/**Servo motor target position.
	 * 
	 */
	public CMemDefArrayS16 InterpServoPosTarget;
	/**Servo motor target torque.
	 * 
	 */
	public CMemDefArrayS16 InterpServoTorqeTarget;	
	/**LED target value.
	 * 
	 */
	public CMemDefArrayS16 InterpLEDTarget;
	/**Target state of servo motor.
	 * 
	 */
	public CMemDefArrayU8 InterpServoPosFlag;
	/**Target state of servo torque motor.
	 * 
	 */
	public CMemDefArrayU8 InterpServoTorqeFlag;
	/**Target state of LED.
	 * 
	 */
	public CMemDefArrayU8 InterpLEDFlag;	
	/**Target time setting register.
	 * 
	 */
	public CMemDefU8 InterpTargetTime;
	/**Servo motor position.
	 * 
	 */
	public CMemDefArrayS16 InterpServoPosOutput;
	/**Servo motor torque.
	 * 
	 */
	public CMemDefArrayS16 InterpServoTorqeOutput;
	/**LED value.
	 * 
	 */
	public CMemDefArrayS16 InterpLEDOutput;
	/**Remaining time of servo motor position.
	 * 
	 */
	public CMemDefArrayU8 InterpServoPosRemainingTime;
	/**Remaining time of servo motor torque.
	 * 
	 */
	public CMemDefArrayU8 InterpServoTorqeRemainingTime;
	/**Remaining time of LED.
	 * 
	 */
	public CMemDefArrayU8 InterpLEDRemainingTime;	
	/**Servo motor position.
	 * 
	 */
	public CMemDefArrayS16 ServoReadPos;	
	/**Collision detection off (1) or on (0).
	 * 
	 */
	public CMemDefU8 CollidionDetectDisable;
	/**Battery voltage.
	 * 
	 */
	public CMemDefU16 BatteryVoltage;
	/**Charger adapter voltage.
	 * 
	 */
	public CMemDefU16 ChargerAdapterVoltage;
	/**Charger status.
	 * 
	 */
	public CMemDefU16 ChargerStatus;
	/**Target time slots. Writing a slot plays every channel whose trigger pointer holds the slot's address.
	 * 
	 */
	public CMemDefArrayU16 InterpTargetTimeList;
	/**Slot address that each servo position channel follows.
	 * 
	 */
	public CMemDefArrayS16 InterpServoPosTriggerPointer;
	/**Slot address that each servo torque channel follows.
	 * 
	 */
	public CMemDefArrayS16 InterpServoTorqeTriggerPointer;
	/**Slot address that each LED channel follows.
	 * 
	 */
	public CMemDefArrayS16 InterpLEDTriggerPointer;
	/**Servo position upper limit.
	 * 
	 */
	public CMemDefArrayS16 ServoPosLimitHigh;
	/**Servo position lower limit.
	 * 
	 */
	public CMemDefArrayS16 ServoPosLimitLow;

	/**Memory block of a device on the I2C bus.
	 * 
	 */
	public static class I2CDeviceDefine extends CMemDefArrayU8 {
		public I2CDeviceDefine(CRobotSock sock, int address, int length) {
			super(sock, address, length);
		}
	}

	public CRobotSock getSock(){
		return sock;
	}
	
	public boolean Connect(){
		return sock.connect();
	}
	public void Disconnect(){
		sock.disconnect();
	}

	/**
	 * Returns the socket's Conected flag unchanged.
	 */
	public boolean isConected(){
		return sock.Conected;
	}
	
	public CRobotMem(){
		// Every field below is given this socket, so Connect and Disconnect act on all of them at
		// once.
		sock = new CRobotSock();
		//status
		FirmwareRev = new CMemDefU16(this.sock, 0x0010);
		ModelName = new CMemDefU8(this.sock, 0x0020);
		// Addresses are byte offsets. This 32-bit value takes 0x0040 to 0x0043, so IxbusPtr
		// follows at 0x0044.
		MasterCtrlPeriod = new CMemDefU32(this.sock, 0x0040);
		IxbusPtr = new CMemDefU16(this.sock, 0x0044);
		AudioVol = new CMemDefS16(this.sock, 0x0046);
		ServoEN = new CMemDefS16(this.sock, 0x0048);
		ServoSendEN = new CMemDefS16(this.sock, 0x004A);
		I2CSendEN  = new CMemDefS16(this.sock, 0x004C);  
		// ResetREQ and ShutdownREQ are single bytes at the adjacent addresses 0x0050 and 0x0051.
		ResetREQ = new CMemDefU8(this.sock, 0x0050);
		ShutdownREQ = new CMemDefU8(this.sock, 0x0051);
		//port
		SwitchStatus0 = new CMemDefS16(this.sock, 0x0060);
		SwitchStatus1 = new CMemDefS16(this.sock, 0x0062);
		SwitchStatus2 = new CMemDefS16(this.sock, 0x0064);
		SwitchStatus3 = new CMemDefS16(this.sock, 0x0066);
		SwitchStatus4 = new CMemDefS16(this.sock, 0x0068);
		
		//adcIO
		TripTime = new CMemDefU32(this.sock, 0x0080);
		Random  = new CMemDefU32(this.sock, 0x0084); 
		AudioOutValue = new CMemDefU16(this.sock, 0x0088); 
		AouioDiff = new CMemDefU16(this.sock, 0x008A);
		BatVoltage = new CMemDefU16(this.sock, 0x0090);
		BatVoltageAlarmTH = new CMemDefU16(this.sock, 0x0092);
		BatLowVolAlarm = new CMemDefU16(this.sock, 0x0094);
		//servoBus
		ServoBusProtocol = new CMemDefU8(this.sock, 0x00A0);
		ServoBusNum = new CMemDefU8(this.sock, 0x00A1);
		// 29 one-byte IDs starting at 0x00A2 run to 0x00BE, just below the first read block at
		// 0x00C0.
		ServoBusIDs  = new CMemDefArrayU8(this.sock, 0x00A2,29);
		ServoBusReadProtocol0 = new CMemDefU8(this.sock, 0x00C0);
		ServoBusReadNum0 = new CMemDefU8(this.sock, 0x00C1);
		// Each read block is 16 bytes: protocol, count, then 14 IDs. For example, block 0 is
		// 0x00C0, 0x00C1, then 0x00C2 to 0x00CF.
		ServoBusReadIDs0  = new CMemDefArrayU8(this.sock, 0x00C2,14);
		ServoBusReadProtocol1 = new CMemDefU8(this.sock, 0x00D0); 
		ServoBusReadNum1  = new CMemDefU8(this.sock, 0x00D1);
		ServoBusReadIDs1  = new CMemDefArrayU8(this.sock, 0x00D2,14);
		ServoBusReadProtocol2 = new CMemDefU8(this.sock, 0x00E0);
		ServoBusReadNum2 = new CMemDefU8(this.sock, 0x00E1);
		ServoBusReadIDs2 = new CMemDefArrayU8(this.sock, 0x00E2,14);
		ServoBusReadProtocol3 = new CMemDefU8(this.sock, 0x00F0); 
		ServoBusReadNum3 = new CMemDefU8(this.sock, 0x00F1); 
		ServoBusReadIDs3 = new CMemDefArrayU8(this.sock, 0x00F2,14);
		
		//以下エラー
		ErrorAdr = new CMemDefU32(this.sock, 0x017C);
		// 32 error bytes cover 0x0180 to 0x019F, just after the 4-byte ErrorAdr at 0x017C.
		ErrorCode = new CMemDefArrayU8(this.sock, 0x0180,32);
		//以下補間
		InterpServoPosTarget  = new CMemDefArrayS16(this.sock, 0x0A00,32);
		InterpServoTorqeTarget= new  CMemDefArrayS16(this.sock, 0x0A40,32);
		InterpLEDTarget = new CMemDefArrayS16(this.sock, 0x0A80,16);
		// Flag arrays use one byte per channel: 32 at 0x0B00, 32 at 0x0B20 and 16 at 0x0B40.
		InterpServoPosFlag = new CMemDefArrayU8(this.sock, 0x0B00,32);
		InterpServoTorqeFlag  = new CMemDefArrayU8(this.sock, 0x0B20,32);
		InterpLEDFlag = new CMemDefArrayU8(this.sock, 0x0B40,16);
		InterpTargetTime = new CMemDefU8(this.sock, 0x0B80);
		// Output arrays follow the target layout shifted up by 0x0200.
		InterpServoPosOutput = new CMemDefArrayS16(this.sock, 0x0C00,32);
		InterpServoTorqeOutput = new CMemDefArrayS16(this.sock, 0x0C40,32);
		InterpLEDOutput = new CMemDefArrayS16(this.sock, 0x0C80,16);
		// Remaining-time arrays follow the flag layout shifted up by 0x0200.
		InterpServoPosRemainingTime = new CMemDefArrayU8(this.sock, 0x0D00,32);
		InterpServoTorqeRemainingTime = new CMemDefArrayU8(this.sock, 0x0D20,32);
		InterpLEDRemainingTime = new CMemDefArrayU8(this.sock, 0x0D40,16);
		//サーボ状態
		ServoReadPos = new CMemDefArrayS16(this.sock, 0x0D80,32);
		CollidionDetectDisable = new CMemDefU8(this.sock, 0x0052);
		BatteryVoltage = new CMemDefU16(this.sock, 0x0096);
		ChargerAdapterVoltage = new CMemDefU16(this.sock, 0x0098);
		ChargerStatus = new CMemDefU16(this.sock, 0x009A);
		// 32 two-byte slots, then the three pointer arrays of 32 channels, in free space after
		// ServoReadPos.
		InterpTargetTimeList = new CMemDefArrayU16(this.sock, 0x0E00,32);
		InterpServoPosTriggerPointer = new CMemDefArrayS16(this.sock, 0x0E40,32);
		InterpServoTorqeTriggerPointer = new CMemDefArrayS16(this.sock, 0x0E80,32);
		InterpLEDTriggerPointer = new CMemDefArrayS16(this.sock, 0x0EC0,32);
		ServoPosLimitHigh = new CMemDefArrayS16(this.sock, 0x0F00,32);
		ServoPosLimitLow = new CMemDefArrayS16(this.sock, 0x0F40,32);
	}


	
}
