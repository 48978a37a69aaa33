/*
 * Tracks a stack of interpolation timer addresses for one servo or LED id and mirrors the top of
 * that stack into the shared trigger-pointer tables in CRobotMem. Lock pushes an address and
 * points the id's entries at it. UnLock pops only when the caller owns the current top, then
 * re-points the entries at the entry below, or at the InterpTargetTimeList base address once the
 * stack is empty.
 */
package jp.galbevel.hwctl;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Objects;

import jp.galbevel.RobotLib.CRobotMem;
import jp.galbevel.RobotLib.CRobotUtil;

public class InterpConfig {
	final static String TAG = "InterpConfig";
	/**
	 * Index 0 is the top and holds the active address; older locks sit behind it, so push and pop
	 * both work at the front.
	 */
	ArrayList<Short> TimerAddressStack;
	boolean isServo = true;
	Byte id;
	CRobotMem robomem;

	public InterpConfig(CRobotMem robomem, Byte id, boolean isServo) {
 		CRobotUtil.setDebugOut(TAG, false);
		TimerAddressStack = new ArrayList<Short>();
		this.id = id;
		this.isServo = isServo;
		this.robomem = robomem;
	}

	/**
	 * Servo ids update both the position and torque trigger pointers so the two stay on the same
	 * timer; LED ids update only the LED pointer.
	 */
	public void Lock(short myTimerAddress) {
		pushTimerAddress(myTimerAddress);
		if (isServo) {
			robomem.InterpServoPosTriggerPointer.set(myTimerAddress,id.byteValue());
			robomem.InterpServoTorqeTriggerPointer.set(myTimerAddress,id.byteValue());
			CRobotUtil.Debug(TAG, "Lock Servo add:" + myTimerAddress + " " + id);
		} else {
			robomem.InterpLEDTriggerPointer.set(myTimerAddress, id.byteValue());
			CRobotUtil.Debug(TAG, "Lock LED add:" + myTimerAddress + " " + id);
		}
	}

	/**
	 * The entry is popped only while it is the top and this id still points at it. The pointer
	 * then moves to the new top, or to the base address once the stack is empty. Otherwise the
	 * given address is only dropped and the pointer left alone.
	 */
	public void UnLock(short myTimerAddress) {
		if (isServo) {
			Short now = robomem.InterpServoPosTriggerPointer.get(id.intValue());
			if (now != null && now.intValue() == getNowTimerAddress() && myTimerAddress == getNowTimerAddress()) {
				popTimerAddress();
				robomem.InterpServoPosTriggerPointer.set(getNowTimerAddress(),id.byteValue());
				robomem.InterpServoTorqeTriggerPointer.set(getNowTimerAddress(),id.byteValue());
				CRobotUtil.Debug(TAG, "UnLock Servo add:" + getNowTimerAddress() + " " + id);
			} else {
				removeStack(myTimerAddress);
			}
		} else {
			Short now = robomem.InterpLEDTriggerPointer.get(id.intValue());
			if (now != null && now.intValue() == getNowTimerAddress() && myTimerAddress == getNowTimerAddress()) {
				popTimerAddress();
				robomem.InterpLEDTriggerPointer.set(getNowTimerAddress(),
						id.byteValue());
				CRobotUtil.Debug(TAG, "UnLock LED add:" + getNowTimerAddress() + " " + id);
			} else {
				removeStack(myTimerAddress);
			}
		}
	}

	/**
	 * Drops entries equal to Address from anywhere in the stack, compared with Objects.equals; the
	 * trigger pointers are not touched.
	 */
	public void removeStack(Short Address) {
		if (!TimerAddressStack.isEmpty()) {
			for (int i = 0; i < TimerAddressStack.size(); i++) {
				if (Objects.equals(TimerAddressStack.get(i), Address)) {
					TimerAddressStack.remove(i);
				}
			}
		}
	}

	/**
	 * With nothing locked, the base address of InterpTargetTimeList is returned, so callers always
	 * get a non-null address.
	 */
	public Short getNowTimerAddress() {
		try {
			if (!TimerAddressStack.isEmpty())
				return TimerAddressStack.get(0);
		} catch (EmptyStackException e) {
			return (short) robomem.InterpTargetTimeList.address;
		}

		return (short) robomem.InterpTargetTimeList.address;
	}

	/**
	 * An address equal to the current top is not pushed again, so repeated locks on the same timer
	 * leave one entry; a null is only added when the stack is empty.
	 */
	public void pushTimerAddress(Short Address) {
		if (TimerAddressStack.isEmpty()) {
			TimerAddressStack.add(0, Address);
		} else {
			if (Address != null && !TimerAddressStack.isEmpty()) {
				if (!Address.equals(TimerAddressStack.get(0))) {
					TimerAddressStack.add(0, Address);
				}
			}
		}
	}

	/**
	 * Returns null on an empty stack instead of throwing.
	 */
	public Short popTimerAddress() {
		try {
			if (TimerAddressStack.isEmpty())
				return null;
			Short tmp = TimerAddressStack.get(0);
			TimerAddressStack.remove(0);
			return tmp;
		} catch (EmptyStackException e) {
			return null;
		}
	}

}
