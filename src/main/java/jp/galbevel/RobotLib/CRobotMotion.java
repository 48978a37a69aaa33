/*
 * Drives a robot's servos and LEDs by writing into the shared memory map held in robomem. Each
 * servo or LED id has an InterpConf that records which timer slot in InterpTargetTimeList its
 * trigger pointer follows. Callers lock ids under a key, which by default is the calling thread's
 * key, so that each key owns one slot. play writes the pose, torque and LED targets and then the
 * tick count into that key's slot. waitEndinterpAll and isEndInterpAll poll that slot and the
 * remaining-time arrays. InitRobot must run before play, because it configures the bus, read
 * tables and limits, locks the default ids and plays a torque-on pose.
 */
package jp.galbevel.RobotLib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public abstract class CRobotMotion {
    final static String TAG = "CRobotMotion";
    final static boolean D = false;
    /**
     * Control period in microseconds, 1/60 s. play divides msec*1000 by it to get ticks. For 100
     * ms the quotient is just under 6, so it truncates to 5.
     */
    final static double MasterCtrlPeriodDef = 16666.6666667;//us @60fps

    public CRobotMem robomem;
    
    ArrayList<CServoSetting> ServoSetting = new ArrayList<CServoSetting>();

    /**
     * Default id list 0..16, returned by getDefaultIDs. getReadpos and getTargetpos use it to pick
     * entries out of the full arrays.
     */
    public volatile Byte ids[] = { 0,1,2, 3, 4, 5, 6, 7,8,9,10,11,12,13,14,15,16};
    /**
     * Set by InitRobot to the id of the thread that initialised the robot.
     */
    volatile long HandleDefault = -1;

    /**
     * Lock record for one servo or LED id. The top of TimerAddressStack is the timer address the
     * id currently follows. Lower entries are earlier locks that UnLock falls back to.
     */
    class InterpConf{
    	public InterpConf(Byte id,boolean isServo){
    		TimerAddressStack = new Stack<Short>();
    		this.id = id;
    		this.isServo = isServo;
    	}
    	Stack<Short> TimerAddressStack;
    	Byte id;
    	boolean isServo = true;
    	/**
    	 * Pushes the address and then writes it into this id's trigger pointer entry. Values are
    	 * passed as set(value, index). Servos get both the position and torque pointers, LEDs only
    	 * the LED pointer.
    	 */
    	public void Lock(short myTimerAddress) {
    		pushTimerAddress(myTimerAddress);            		
        	if(isServo){
            	robomem.InterpServoPosTriggerPointer.set(myTimerAddress, id);
            	robomem.InterpServoTorqeTriggerPointer.set(myTimerAddress, id);                		
            	CRobotUtil.Debug(TAG, "Lock Servo add:" + myTimerAddress+" "+id);            	
        	}else{            		
            	robomem.InterpLEDTriggerPointer.set(myTimerAddress, id);            	
            	CRobotUtil.Debug(TAG, "Lock Led add:" + myTimerAddress+" "+id);            	
        	}
		}
    	/**
    	 * Pops only when the pointer now in memory equals the top of the stack, so a lock since
    	 * replaced by another does not unwind. After popping, the pointer is rewritten to the new
    	 * top, or to the list base address once the stack is empty.
    	 */
    	public void UnLock(){
    		//閉鎖時のハンドルと解除するハンドルが同じものかチェック、違ったら適用されてないから戻らない。
        	if(isServo){
        		Short now = robomem.InterpServoPosTriggerPointer.get(id.intValue());
        		if(now == getNowTimerAddress().shortValue()){
        			popTimerAddress();
                	robomem.InterpServoPosTriggerPointer.set(getNowTimerAddress(), id);
                	robomem.InterpServoTorqeTriggerPointer.set(getNowTimerAddress(), id);                    	
                	CRobotUtil.Debug(TAG, "UnLock Servo add:" + getNowTimerAddress()+" "+id);            	            			
        		}
        	}else{
        		Short now = robomem.InterpLEDTriggerPointer.get((int)id);
        		if(now == getNowTimerAddress().shortValue()){
        			popTimerAddress();
                	robomem.InterpLEDTriggerPointer.set(getNowTimerAddress(), id);
                	CRobotUtil.Debug(TAG, "UnLock LED add:" + getNowTimerAddress()+" "+id);            	            			
        		}        			
        	}    		
    	}
    	
        /**
         * An empty stack yields the base address of InterpTargetTimeList. Every id therefore
         * follows some address, even before any lock.
         */
        public Short getNowTimerAddress(){
        	Short Address;
        	try{
            	Address =  TimerAddressStack.peek();        		
        	}catch(EmptyStackException e){
            	Address = (short) robomem.InterpTargetTimeList.address;        		
        	}
        	return Address;
        }
        /**
         * An address equal to the current top is not pushed again. Re-locking with the same key
         * therefore takes a single UnLock to undo. An empty stack accepts the address unchecked.
         */
        public void pushTimerAddress(Short Address){
        	if(!TimerAddressStack.isEmpty()){
        		if(Address != null && !Address.equals(TimerAddressStack.peek())) {
    				TimerAddressStack.push(Address);    				
        		}    				
        	}else{
        		TimerAddressStack.push(Address);
        	}        
        }
        /**
         * Returns null instead of throwing when the stack is empty.
         */
        public Short popTimerAddress(){
        	try{        		
        		return TimerAddressStack.pop();
        	}catch(EmptyStackException e){
        		return null;
        	}
        }
    };
    /**
     * Indexed directly by id, so servo and LED ids must be 0..31.
     */
    InterpConf InterpTimerList_servo[] = new InterpConf[32];
    InterpConf InterpTimerList_led[] = new InterpConf[32];
    /**
     * Entry i holds the lock key that owns the timer slot at base address + i*2, two bytes per
     * slot. A null entry means the slot is free.
     */
    String[] lockInterp_keys = new String[32];            
    /**
     * Set by the shutdown hook. play and waitEndinterpAll stop waiting once it is true.
     */
    private boolean endflag = false;
    /**
     * Creates one servo and one LED lock record for every index 0..31.
     */
    public CRobotMotion(CRobotMem mem) {
    	robomem = mem;
        for(byte i = 0; i<32;i++){
        	InterpTimerList_servo[i] = new InterpConf(i,true);
        	InterpTimerList_led[i] = new InterpConf(i,false);
        }     
    }
    public boolean InitRobot(ArrayList<CServoSetting>servosettingarray) {
    	// Uses servo type 1.
    	return InitRobot(1, servosettingarray);
    }
    public boolean InitRobot(int ServoType,ArrayList<CServoSetting>servosettingarray) {
        // The hook is registered before the firmware check, so it is in place even when init
        // returns false.
        Runtime.getRuntime().addShutdownHook(new Shutdown());    	
    	// Firmware revisions below 20 abort init with false before any bus setting is written.
    	if(robomem.FirmwareRev.get() < 20){
    		CRobotUtil.Log(TAG, "Error:Firmware is old revision. please update vsmd now");    	
            return false;    		
    	}
        robomem.ServoBusNum.set(servosettingarray.size());

        // This local shadows the ids field. It holds the configured servo ids in settings order
        // and is written to ServoBusIDs.
        byte[] ids = new byte[servosettingarray.size()];
        Arrays.fill(ids, (byte)0);
        CRobotUtil.Debug(TAG, "FaceDetectTask " + Thread.currentThread().getId());
        HandleDefault = Thread.currentThread().getId();

        for(int i = 0; i<servosettingarray.size();i++) {
            ids[i] = (byte)servosettingarray.get(i).id;
        }

        // 16666 us matches MasterCtrlPeriodDef, which play uses for its tick conversion.
        robomem.MasterCtrlPeriod.set(16666L);        
        try {
			CRobotUtil.Log(TAG, "MasterCtrlPeriod " + robomem.MasterCtrlPeriod.get());
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        robomem.ServoBusIDs.set(ids);
        //set ServoType
        robomem.ServoBusProtocol.set(ServoType);
        // Bus sending is enabled while ServoEN stays 0. Servos stay disabled until ServoOn.
        robomem.ServoSendEN.set(1);
        robomem.ServoEN.set(0);

        setServoReadandLimit(ServoType, servosettingarray.toArray(new CServoSetting[0]));
        
        // Locks the default ids under this thread's key, giving that key a timer slot. Without it,
        // play under this key finds no slot and returns false.
        lockServoandLed_forInit();
        
        /**write default pose(Torque on but Angle OFF)*/
        CRobotPose pose = new CRobotPose();
        Short[] tpos = new Short[ids.length];
        // Torque value 100 for each entry. Positions are left unset, so only torque changes.
        Arrays.fill(tpos, (short)100);                
        pose.SetTorque(getDefaultIDs(), tpos);                
        CRobotUtil.Debug(TAG, "play pose");                
        // 100 ms becomes 5 ticks of the 60 fps period.
        play(pose, 100);        
        CRobotUtil.Debug(TAG, "wait");                        
        CRobotUtil.wait(1000);//wait for torque on.
        CRobotUtil.Debug(TAG, "return true");                        
        return true;
    }

    /**
     * Writes the read tables and the position limits of the given servos.
     */
    protected void setServoReadandLimit(int ServoType, CServoSetting[] servosettingarray) {
        // Four read banks, each as long as bank 0's id table. Unused entries stay 0.
        byte[][] rdpos= new byte[4][robomem.ServoBusReadIDs0.length];
        int[] rdposcnt = new int[rdpos.length];
        // Limits are indexed by servo id, so every id must be below the length of
        // InterpServoPosOutput.
        short[] max =  new short[robomem.InterpServoPosOutput.length];
        short[] min =  new short[robomem.InterpServoPosOutput.length];
        
        Arrays.fill(rdpos[0], (byte)0);
        Arrays.fill(rdpos[1], (byte)0);
        Arrays.fill(rdpos[2], (byte)0);
        Arrays.fill(rdpos[3], (byte)0);

        for(int i = 0; i<servosettingarray.length;i++) {
            CServoSetting svset = servosettingarray[i];
            byte id = (byte)svset.id;
            
            max[svset.id] = (short) svset.max;
            min[svset.id] = (short) svset.min;
	        // Ids with readAngleEn are appended to their bank, and the bank's count marks the next
	        // free entry. For example, ids 3 and 5 in bank 1 give {3,5,0,...} with count 2.
	        if(svset.readAngleEn){	        
	        	rdpos[svset.readAngleBank][rdposcnt[svset.readAngleBank]] = id;
	        	rdposcnt[svset.readAngleBank] ++;	        	
	        }	                
        }        

        //set Read table
        robomem.ServoBusReadNum0.set(rdposcnt[0]);
        robomem.ServoBusReadProtocol0.set(ServoType);
        robomem.ServoBusReadIDs0.set(rdpos[0]);
        robomem.ServoBusReadNum1.set(rdposcnt[1]);
        robomem.ServoBusReadProtocol1.set(ServoType);
        robomem.ServoBusReadIDs1.set(rdpos[1]);
        robomem.ServoBusReadNum2.set(rdposcnt[2]);
        robomem.ServoBusReadProtocol2.set(ServoType);
        robomem.ServoBusReadIDs2.set(rdpos[2]);
        robomem.ServoBusReadNum3.set(rdposcnt[3]);
        robomem.ServoBusReadProtocol3.set(ServoType);
        robomem.ServoBusReadIDs3.set(rdpos[3]);

        robomem.ServoPosLimitHigh.set(max);
        robomem.ServoPosLimitLow.set(min);
    }
    /**
     * Locks servo ids 0..16 and LED ids 0..15 under the calling thread's key.
     */
    private void lockServoandLed_forInit(){
        Byte[] ledid = new Byte[16];
        for(byte i = 0;i<ledid.length;i++){
        	ledid[i] = i;            	        	
        }
        LockServoHandle(getDefaultIDs());
        LockLEDHandle(ledid);    	
    }
    
    /**
     * Shutdown hook. It locks all ids under its own thread key, disables the servos and sets
     * endflag so waiting loops in other threads exit.
     */
    class Shutdown extends Thread{

		@Override
		public void run() {
			lockServoandLed_forInit();
			ServoOff();
			endflag = true;
		}
    	
    }


    public Byte[] getDefaultIDs(){
    	return ids;
    }

    

    /**
     * Default lock key: thread name followed by thread id. A thread named main with id 1 gives
     * "main1".
     */
    public String getThreadkey() {
    	
    	return Thread.currentThread().getName()+Thread.currentThread().getId();
    }

    /**
     * A null key gives 0. A key held in entry i gives base + i*2, so entry 3 gives base + 6. An
     * unknown key gives null.
     */
    private Short convLockKeytoTimerAddress(String lockkey){
        if(lockkey == null) return 0;
        for(int i = 0;i<lockInterp_keys.length;i++){	        	
        	if(lockInterp_keys[i] != null && lockInterp_keys[i].equals(lockkey)){
        		return (short) (robomem.InterpTargetTimeList.address+i*2);
        	}
        }
        return null;            	    	
    }
    /**
     * Same search as convLockKeytoTimerAddress, but returns the slot index i, which is the index
     * play writes to.
     */
    private Short convLockKeytoTimerPos(String lockkey){
        if(lockkey == null) return 0;
        for(short i = 0;i<lockInterp_keys.length;i++){	        	
        	if(lockInterp_keys[i] != null && lockInterp_keys[i].equals(lockkey)){
        		return i;
        	}
        }
        return null;            	    	
    }

    /**
     * Claims the first free key entry whose address no servo or LED trigger pointer 0..31
     * currently follows. It records the key there and returns that address. If none qualifies, it
     * returns the base address without recording the key.
     */
    private short getLockHandleNum(String lockkey){
    	int i = 0;
    	for(i = 0;i<lockInterp_keys.length;i++){
    		if(lockInterp_keys[i] == null) {
    			short addtemp = (short) (robomem.InterpTargetTimeList.address+i*2);
    			int j = 0;
        		for(j = 0;j<32;j++) {
        			if(robomem.InterpServoPosTriggerPointer.get(j) == addtemp) break;
        			if(robomem.InterpLEDTriggerPointer.get(j) == addtemp)break;
        		}
        		if(j==32){
        			lockInterp_keys[i] = lockkey;                			
            		CRobotUtil.Debug(TAG, "getLockHandleNum"+addtemp);                			                		
            		return addtemp;
        		}
    		}
    	}
   		CRobotUtil.Debug(TAG, "getLockHandleNum out"+(robomem.InterpTargetTimeList.address));                			                		    		
    	return (short) (robomem.InterpTargetTimeList.address);
    }
    
    /**
     * Reuses the key's slot if it has one, otherwise allocates one, then locks every given id to
     * it. Returns true in every case.
     */
    private boolean LockHandle(String lockkey,Byte[] _ids,boolean isServo){
        Short timeraddress = convLockKeytoTimerAddress(lockkey);
        if(timeraddress == null) timeraddress = getLockHandleNum(lockkey);
    	if(isServo){    		
    		for(Byte id : _ids){
    			InterpTimerList_servo[id].Lock(timeraddress);        		
    		}    		
    	}else{    		
    		for(Byte id : _ids){
    			InterpTimerList_led[id].Lock(timeraddress);        
    		}
    	}    	
    	CRobotUtil.Debug(TAG, "LockHandle timeraddress"+timeraddress); 
        return true;    	
    }

    public boolean  LockServoHandle(Byte[] ids){        
        return LockServoHandle(getThreadkey(),ids);
    }
    public boolean  LockLEDHandle(Byte[] ids){        
        return LockLEDHandle(getThreadkey(),ids);
    }    
    public boolean  LockServoHandle(String LockKey,Byte[] ids){        
    	CRobotUtil.Debug(TAG, "LockServoHandle:"+LockKey+" :"+CRobotUtil.calledFrom());
        return LockHandle(LockKey,ids,true);        
    }
    public boolean  LockLEDHandle(String LockKey,Byte[] ids){
    	CRobotUtil.Debug(TAG, "LockLEDHandle:"+LockKey+" :"+CRobotUtil.calledFrom());
        return LockHandle(LockKey,ids,false);        
    }
    /**
     * Unlocks the given ids one by one. Each id unwinds only if its pointer still equals its top
     * address.
     */
    private void  UnLockServoHandle(Byte[] _ids,boolean isServo){  
    	if(isServo){
    		//Target ids
    		for(Byte id : _ids){
    			InterpTimerList_servo[id].UnLock();        		
    		}
    	}else{
    		for(Byte id : _ids){
    			InterpTimerList_led[id].UnLock();        		
    		}        	
    	}
    }
    /**
     * Unlocks every servo and LED record whose current address is this key's slot; both lists are
     * scanned whatever isServo is. The key stays recorded in lockInterp_keys, so a later lock with
     * the same key reuses the same slot. An unknown key does nothing.
     */
    private void UnLockServoHandle(String lockkey,boolean isServo){
        Short TimerAddress = convLockKeytoTimerAddress(lockkey);
        if(TimerAddress == null) return ;
    	for(InterpConf interpConf : InterpTimerList_servo){
    		if(TimerAddress.equals(interpConf.getNowTimerAddress())){    			
    			interpConf.UnLock();
    		}
    	}
    	for(InterpConf interpConf : InterpTimerList_led){
    		if(TimerAddress.equals(interpConf.getNowTimerAddress())){                			
    			interpConf.UnLock();
    		}
    	}                	
    }
    public void  UnLockServoHandle(Byte[] ids){        
        UnLockServoHandle(ids,true);        
    }
    public void  UnLockLEDHandle(Byte[] ids){
        UnLockServoHandle(ids,false);        
    }
    public void  UnLockServoHandle(){        
        UnLockServoHandle(getThreadkey());
    }
    public void  UnLockLEDHandle(){
        UnLockLEDHandle(getThreadkey());        
    }    
    public void  UnLockServoHandle(String LockKey){        
    	CRobotUtil.Debug(TAG, "UnLockServoHandle:"+LockKey+" :"+CRobotUtil.calledFrom());
   		UnLockServoHandle(LockKey,true);        
    }
    public void  UnLockLEDHandle(String LockKey){
    	CRobotUtil.Debug(TAG, "UnLockLEDHandle:"+LockKey+" :"+CRobotUtil.calledFrom());
    	UnLockServoHandle(LockKey,false);        
    }
    
    /**
     * Busy flag set while play writes targets and the timer slot.
     */
    private boolean playing = false;
    
    public boolean play(CRobotPose pose, int msec) {
    	return play(pose,msec,getThreadkey());
    }

    /**
     * Waits for any play in progress unless shutting down, then writes targets. It returns false
     * when no target write succeeds or the key owns no slot.
     */
    public synchronized boolean  play(CRobotPose pose, int msec,String LockKey) {
    	while(playing && endflag == false){
    		CRobotUtil.wait(1);
    	}
    	
    	playing = true;
        boolean b_play = false;
        
        // b_play becomes true if any one of the pose, torque or LED writes succeeds. A null map
        // counts as a failure.
        if(SetPose(pose.getPose()))
        	b_play = true;
        if(SetTorque(pose.getTorque()))
        	b_play = true;
        if(SetLed(pose.getLed()))
        	b_play = true;

        CRobotUtil.Debug(TAG, "b_play "+b_play);                        	
        if(b_play)            
        {		
        	CRobotUtil.Debug(TAG, "msec "+msec);
        	// 0 ms is raised to 1 ms, which still truncates to 0 ticks. 1000 ms gives 59 ticks,
        	// and large values are capped at 65535.
        	if(msec == 0) msec = 1;
            long interp = (long)(msec*1000.0/MasterCtrlPeriodDef);
            if(interp>65535)interp=65535;

            Short pos = convLockKeytoTimerPos(LockKey);
            if(pos == null){
            	playing = false;
            	return false;
            }
            CRobotUtil.Debug(TAG, "Lock pos "+ pos+" , add "+(robomem.InterpTargetTimeList.address+pos*2));
            CRobotUtil.Debug(TAG, "set InterpTargetTimeList pos:"+pos+" value:"+interp);
            // The tick count goes into the key's own slot, after all targets are written.
            robomem.InterpTargetTimeList.set((int)interp,pos);                
            CRobotUtil.Debug(TAG, "InterpTargetTimeList pos:"+pos+" getval:"+robomem.InterpTargetTimeList.get((int)pos));
            
        	playing = false;
            return true;
        }
    	playing = false;
        return false;
    }
    /**
     * ORs together the remaining times of every LED, servo position and servo torque whose trigger
     * pointer equals this thread's slot address. Returns true only when all of them are zero. A
     * null array from memory gives false.
     */
    public boolean isEndInterpAll(){
        Short addr = this.convLockKeytoTimerAddress(getThreadkey());
    	Integer sum = 0;
    	try{
    		Byte led[] = robomem.InterpLEDRemainingTime.get();
    		Short led_pt[] = robomem.InterpLEDTriggerPointer.get();
    		
    		if(led == null) return false;
    		Byte servop[] = robomem.InterpServoPosRemainingTime.get();
    		Short servop_pt[] = robomem.InterpServoPosTriggerPointer.get();    		
    		if(servop == null) return false;
    		Byte servot[] = robomem.InterpServoTorqeRemainingTime.get();    
    		Short servot_pt[] = robomem.InterpServoTorqeTriggerPointer.get();

    		if(servot == null) return false;

    		
    		for(int i=0; i < led.length; i++){
    			if(led_pt[i].shortValue() == addr.shortValue()) {
    				sum |= led[i];
    			}
    		}
    		CRobotUtil.Debug(TAG, "led sum "+sum);
    		for(int i=0; i < servop.length; i++){
    			if(servop_pt[i].shortValue() == addr.shortValue()) {
    				sum |= servop[i];
    			}
    		}
    		for(int i=0; i < servot.length; i++){
    			if(servot_pt[i].shortValue() == addr.shortValue()) {
    				sum |= servot[i];
    			}
    		}            			
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	CRobotUtil.Debug(TAG, "isEndInterpAll addr:"+addr+" remains:"+sum);
    	if(sum == 0) return true;
    	return false;    	
    }
    
    //セットした角度で指定msec(デフォルトではMasterCtrlPeriodDefのms*0-255の間では変化可能)
    public synchronized void play(int msec) {

        if(msec==0) msec=1;

        // 指定タイムが255*MasterCtrlPeriodDef[ms]を超える場合
        if(msec/ MasterCtrlPeriodDef >255)
            // 指定最大値でmsecを決める
            robomem.InterpTargetTime.set(255);

        // 経過時間セット(MasterCtrlPeriodDef [us]当たりの時間)
        robomem.InterpTargetTime.set((int)(msec*1000.0/ MasterCtrlPeriodDef));

        // 次の動作命令まで停止
        while(robomem.InterpTargetTime.get().byteValue()!=0){
            // Polls every 5 ms until the low byte of InterpTargetTime reads zero.
            CRobotUtil.wait(5);
        }

    }

    /**
     * Waits in two phases for the current thread's motion. It returns silently on timeout or
     * shutdown.
     */
    public void waitEndinterpAll(){
    	long start = Calendar.getInstance().getTimeInMillis();
    	
    	Short pos = convLockKeytoTimerPos(getThreadkey());
    	try{
        	int timeout = 10;		
    		// Phase one makes up to 11 checks, 1 ms apart, until the slot reads 0 or 65535, or
    		// shutdown begins. A null reading returns at once.
    		do{
    			Integer ret = robomem.InterpTargetTimeList.get(pos.intValue());
        		if(ret == null)return;
        		if(ret == 0 || ret == 65535 || endflag == true) {
                	CRobotUtil.Debug(TAG, "timer set end.: "+ret);                			
        			break;
        		}else{
                	CRobotUtil.Debug(TAG, "wait set timer. now : "+ret);        		
        			CRobotUtil.wait(1);
        		}
        		
        	}while(--timeout >= 0);
    	}catch( Exception e){
    		e.printStackTrace();
    	        		
    	}
    	// Counts loop passes, not milliseconds. Each pass sleeps 5 ms, so the limit is about 75 s.
    	int timeout = 15*1000;
        while(true){	        	
    		if(endflag){
    			break;
        	}else{
        		if(isEndInterpAll()){
        			long end = Calendar.getInstance().getTimeInMillis();
        			CRobotUtil.Debug(TAG, "waitEndinterpAll "+ (end-start));        			
        			return;
        		}
    			CRobotUtil.wait(5);            		
    		}
    		if(--timeout<0){
    			break;
    		}
    	};    	    	
    }
    /**
     * Writes each map value at its id index in the target array. Returns false for a null map or
     * if any single write fails, but still attempts the rest.
     */
    private synchronized boolean SetPose(Map<Byte,Short> map){
    	boolean ret = true;
    	if(map == null) return false;
    	Byte[] keys = map.keySet().toArray(new Byte[0]);
    	for(int i = 0; i < keys.length;i++){
    		if(!robomem.InterpServoPosTarget.set(map.get(keys[i]),keys[i])) ret = false;
    	}	
    	return ret;
    }
    private synchronized boolean SetTorque(Map<Byte,Short> map){
    	boolean ret = true;
    	if(map == null) return false;
    	Byte[] keys = map.keySet().toArray(new Byte[0]);
    	for(int i = 0; i < keys.length;i++){            		
    		if(!robomem.InterpServoTorqeTarget.set(map.get(keys[i]),keys[i])) ret = false;
    	}
    	return ret;
    }
    private synchronized boolean SetLed(Map<Byte,Short> map){
    	boolean ret = true;
    	if(map == null) return false;
    	Byte[] keys = map.keySet().toArray(new Byte[0]);
    	for(int i = 0; i < keys.length;i++){            		
    		if(!robomem.InterpLEDTarget.set(map.get(keys[i]),keys[i])) ret = false;
    	}
    	return ret;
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
            byflp[id] = 1; //指定IDのポーズの目標値を設定
            posreq[id] = pos[i];
        }

        if (!robomem.InterpServoPosFlag.set(byflp))
            return false;


        return robomem.InterpServoPosTarget.set(posreq);
    }

    /**
     * Same scheme as SetPose(Byte[], Short[]), applied to the torque flags and targets.
     */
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

    /**
     * Same scheme as SetPose(Byte[], Short[]), applied to the LED flags and targets.
     */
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


    /**
     * Picks the read positions of the default ids from the full array, in ids order. Returns null
     * when memory gives no array.
     */
    public Short[] getReadpos(){        
    	Short pos[] = new Short[ids.length];
    	Short allpos[] = robomem.ServoReadPos.get();
    	if(allpos == null) return null;
    	for(int i = 0; i < ids.length; i++) {
			pos[i] = allpos[ids[i]];
		}
    	return pos;
    }

    public CRobotPose getReadPose(){
		CRobotPose pose = new CRobotPose();
		Short[] pos = getReadpos();        
    	if(pos == null)return null;
		pose.SetPose(ids, pos);        
		return pose;    	
    }
    /**
     * Same selection as getReadpos, taken from the position targets.
     */
    private Short[] getTargetpos(){        
    	Short pos[] = new Short[ids.length];
    	Short allpos[] = robomem.InterpServoPosTarget.get();
    	if(allpos == null) return null;
    	for(int i = 0; i < ids.length; i++) {
			pos[i] = allpos[ids[i]];
		}
    	return pos;
    }

    private Short[] getTargetTorque(){        
    	Short pos[] = new Short[ids.length];
    	Short allpos[] = robomem.InterpServoTorqeTarget.get();
    	if(allpos == null) return null;
    	for(int i = 0; i < ids.length; i++) {
			pos[i] = allpos[ids[i]];
		}
    	return pos;
    }
    /**
     * LED ids 0..15, used when building the target pose.
     */
    private Byte[] ledid = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15};
    /**
     * Combines position and torque targets for the default ids with all 16 LED targets. Returns
     * null if either servo array is missing.
     */
    public CRobotPose getTargetPose(){
		CRobotPose pose = new CRobotPose();
		Short[] pos = getTargetpos();        
    	if(pos == null)return null;
		pose.SetPose(ids, pos);        

		pos = getTargetTorque();
    	if(pos == null)return null;
		pose.SetTorque(ids, pos);

		
		pose.SetLed(ledid, robomem.InterpLEDTarget.get());
		return pose;    	
    }

    abstract public HashMap<Byte,Short> getSpeechRecogLEDColor();
	
    /**
     * Plays the current read positions as targets over 100 ms and waits for the motion to finish.
     * The targets then match where the servos are when ServoEN is set to 1.
     */
    public void ServoOn() {
        /*-------------------------------------
         * ACT POSE
         */

        Short[] pos = getReadpos();
        CRobotPose pose = new CRobotPose();
        pose.SetPose(getDefaultIDs(), pos);
        play(pose,100);
        waitEndinterpAll();
        robomem.ServoEN.set(1);
    }

    public void ServoOff() {        	        	
        robomem.ServoEN.set(0);
    }

    public void EnableCollidionDetect(){
    	robomem.CollidionDetectDisable.set(0);
    }
    public void DisableCollidionDetect(){
    	robomem.CollidionDetectDisable.set(1);
    }
    /**
     * True only when the status reads exactly 1. Any exception reads as not pressed.
     */
    public boolean isButton_VolUp(){
    	try{
        	if(robomem.SwitchStatus1.get() != 1)  return false;     		
    	}catch (Exception e){
    		e.printStackTrace();
    		return false;
    	}

        return true;
    }
    public boolean isButton_VolDown(){    	
    	try{
        	if(robomem.SwitchStatus0.get() != 1)  return false;     		
    	}catch (Exception e){
    		e.printStackTrace();
    		return false;
    	}

        return true;
    }
    public boolean isButton_Power(){    	
    	try{
        	if(robomem.SwitchStatus4.get() != 1)  return false;     		
    	}catch (Exception e){
    		e.printStackTrace();
    		return false;
    	}

        return true;
    }    
    /**
     * Scales the raw reading by 4.0283203125, so raw 1000 gives 4028. A null reading gives 0.
     */
    public int getBatteryVoltage(){
    	Integer v = robomem.BatteryVoltage.get();
    	if(v == null) return 0;
    	return (int)(4.0283203125*v);
    }
    public int getChargerAdapterVoltage(){
    	Integer v = robomem.ChargerAdapterVoltage.get();
    	if(v == null) return 0;
    	return (int)(4.0283203125*v);
    }    
    /**
     * Charging means a status below 400 together with a scaled adapter voltage above 10000. For
     * example, raw adapter 2500 scales to 10070.
     */
    public boolean isCharging(){
    	Integer v = robomem.ChargerStatus.get();
    	if(v == null) return false;
    	if(v < 400 && getChargerAdapterVoltage() > 10000) return true;
    	return false;
    }
}
