/*
 * Checks servo origins once: connects to the robot memory, initialises Sota, runs
 * ServoSoundTest.originCheck and then turns the servos off. If Connect fails nothing else is done.
 */
package jp.galbevel.tool;

import jp.galbevel.RobotLib.CRobotMem;
import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.RobotLib.CSotaMotion;

public class SotaServoOriginCheck {
	static final String TAG="ServoOriginCheck";
	
	public static void main(String[] args){
		
		CRobotUtil.Log(TAG, "Start ServoOriginCheck");
		
		CRobotMem mem=new CRobotMem();
		CSotaMotion motion=new CSotaMotion(mem);
		
		if(mem.Connect()){
			
			CRobotUtil.Log(TAG, "connect ServoOriginCheck");
			motion.InitRobot_Sota();
			ServoSoundTest.originCheck(mem, motion);
			CRobotUtil.Log(TAG, "Servo Off");

			motion.ServoOff();
		}
		
	}
	
}
