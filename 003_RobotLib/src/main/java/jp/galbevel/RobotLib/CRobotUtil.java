package jp.galbevel.RobotLib;

public class CRobotUtil {
	public static void Log(String TAG,String msg) {

		System.out.print(TAG+"::"+msg+"\n");

	}

	/**
	 * An interrupt is swallowed and the sleep ends early.
	 */
	public static void wait(int msec){
		try {
			Thread.sleep(msec);
		} catch (Exception e) {
		}
	}
}
