package jp.galbevel.RobotLib;

import stub.RobotController;

/** The controller stand-in, started once for every test of the run. */
public class TestRobot {
	static RobotController controller;

	public static synchronized RobotController controller() throws Exception {
		if (controller == null) controller = new RobotController(20).start();
		return controller;
	}

	public static CRobotMem connectedMem() throws Exception {
		controller();
		CRobotMem mem = new CRobotMem();
		if (!mem.Connect()) throw new IllegalStateException("no controller");
		return mem;
	}
}
