/*
 * Singleton that maps string lock keys to interpolation timer slots and applies locks or unlocks
 * to sets of servo or LED ids. Each of the 32 key slots owns the timer address base + 2*i, where
 * base is InterpTargetTimeList.address. A key keeps its slot once it is assigned. A new key takes
 * the first empty slot whose address no trigger pointer still references. One InterpConfig per id
 * and kind holds that id's stack and writes the shared pointers.
 */
package jp.galbevel.hwctl;

import jp.galbevel.RobotLib.CRobotMem;
import jp.galbevel.RobotLib.CRobotUtil;

public class InterpLocker {

	final static String TAG = "InterpLocker";
	CRobotMem robomem;
	/**
	 * Indexed directly by id, so ids passed in must lie in 0..31.
	 */
	InterpConfig InterpTimerList_servo[] = new InterpConfig[32];
	InterpConfig InterpTimerList_led[] = new InterpConfig[32];
	String lockInterp_keys[] = new String[32];

	static InterpLocker instance = null;

	/**
	 * Only the first call builds the instance; robomem passed to later calls is ignored.
	 */
	public static InterpLocker createInstance(CRobotMem robomem) {
		CRobotUtil.setDebugOut(TAG, false);

		if (instance == null)
			instance = new InterpLocker(robomem);
		return instance;
	}

	private InterpLocker(CRobotMem robomem) {
		this.robomem = robomem;
		for (byte i = 0; i < 32; i++) {
			InterpTimerList_servo[i] = new InterpConfig(robomem, i, true);
			InterpTimerList_led[i] = new InterpConfig(robomem, i, false);
		}
	}

	public synchronized boolean LockHandleUtil(boolean isLock, String lockkey, Byte[] _ids,boolean isServo ) {
		
		if(isLock)
			return LockHandle(lockkey, _ids, isServo);
		else
			return UnLockHandle(lockkey, _ids, isServo);
	}
	
	private synchronized boolean LockHandle(String lockkey, Byte[] _ids,boolean isServo) {
	 

		String ids = ":";
		for (Byte byteId : _ids) {
			ids += byteId + ",";
		}

		// A known key reuses its slot and only an unknown key allocates one, so locking twice
		// under the same key lands on the same address.
		Short timeraddress = convLockKeytoTimerAddress(lockkey);

		CRobotUtil.Log(TAG, "[LockHandle][key:" + lockkey + "][timer:" + timeraddress + "][isServo" + isServo +"]ids:" + ids);

		if (timeraddress == null) {
			timeraddress = getLockHandleNum(lockkey);
		}
 
		// getLockHandleNum returns null only when robomem is null; otherwise it falls back to the
		// base address.
		if (timeraddress == null) {
			return false;
		}

		if (isServo) {
			for (Byte id : _ids) {
				InterpTimerList_servo[id].Lock(timeraddress);
			}
		} else {
			for (Byte id : _ids) {
				InterpTimerList_led[id].Lock(timeraddress);
			}
		}

		CRobotUtil.Log(TAG, "[LockHandle]timeraddress:" + timeraddress);

		return true;
	}

	private synchronized boolean UnLockHandle(String lockkey, Byte[] _ids, boolean isServo) {
		if (_ids == null)
			return false;

		String ids = ":";
		for (Byte byteId : _ids) {
			ids += byteId + ",";
		}

		Short timeraddress = convLockKeytoTimerAddress(lockkey);

		CRobotUtil.Log(TAG, "[UnLockHandle][key:" + lockkey + "][timer:" + timeraddress + "][isServo" + isServo +"]ids:" + ids);

		// Unlocking an unregistered key changes nothing and reports false, whereas locking would
		// allocate a slot.
		if (timeraddress == null) {
			return false;
		}

		if (isServo) {
			for (Byte id : _ids) {
				InterpTimerList_servo[id].UnLock(timeraddress);
			}
		} else {
			for (Byte id : _ids) {
				InterpTimerList_led[id].UnLock(timeraddress);
			}
		}

		return true;
	}

	public Short convLockKeytoTimerAddress(String lockkey) {

		// A null key maps to address 0 rather than null, so callers go ahead with that address.
		if (lockkey == null)
			return 0;

		for (int i = 0; i < lockInterp_keys.length; i++) {

			if (lockInterp_keys[i] == null) {
				continue;
			}

			if (lockInterp_keys[i].equals(lockkey)) {
				// Slot addresses are two apart; for example, slot 3 gives base + 6.
				return (short) (robomem.InterpTargetTimeList.address + i * 2);
			}

		}

		return null;
	}

	private Short getLockHandleNum(String lockkey) {

		if (robomem == null)
			return null;
		int i = 0;

		for (i = 0; i < lockInterp_keys.length; i++) {
			if (lockInterp_keys[i] == null) {
				short addtemp = (short) (robomem.InterpTargetTimeList.address + i * 2);
				// check
				int j = 0;

				CRobotUtil.Debug(TAG, "[getLockHandleNum][check:" + i + "] " + addtemp);

				// servo pos trigger in use check
				for (j = 0; j < robomem.InterpServoPosTriggerPointer.length; j++) {
					CRobotUtil.Debug( TAG,
									"[getLockHandleNum][usepos:" + j + "]" + robomem.InterpServoPosTriggerPointer.get(j));
					if (robomem.InterpServoPosTriggerPointer.get(j) == addtemp)
						break;
				}

				if (j != robomem.InterpServoPosTriggerPointer.length)
					continue;

				// LED trigger in use check
				for (j = 0; j < robomem.InterpLEDTriggerPointer.length; j++) {
					CRobotUtil.Debug(TAG,
							"[getLockHandleNum][usepos:" + j + "]"+ robomem.InterpLEDTriggerPointer.get(j));
					if (robomem.InterpLEDTriggerPointer.get(j) == addtemp)
						break;
				}

				if (j != robomem.InterpLEDTriggerPointer.length)
					continue;

				// Writes i through InterpTargetTimeList.set(0, i) and claims the slot for this
				// key.
				robomem.InterpTargetTimeList.set(0, i);
				lockInterp_keys[i] = lockkey;
				CRobotUtil.Debug(TAG, "getLockHandleNum" + addtemp);
				return addtemp;
			}
		}

		CRobotUtil.Debug(TAG, "getLockHandleNum out" + robomem.InterpTargetTimeList.address);
		// With no usable slot, the base address is returned and no key is recorded.
		return (short) robomem.InterpTargetTimeList.address;
	}

}
