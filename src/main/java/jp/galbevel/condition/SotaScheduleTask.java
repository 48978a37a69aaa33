/*
 * Runs two repeating jobs through the scheduling library: a network check built on
 * MinuteIterator(3), and a log upload. The upload starts on MinuteIterator(10). Its first success
 * moves it to HourIterator(24), and any failure puts it back on the minute schedule. The network
 * check posts the IP address when it differs from the last one seen, and asks for a wifi reconnect
 * when no address is found.
 */
package jp.galbevel.condition;

import java.io.File;

import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.config.SotaIPAddress;
import jp.galbevel.tool.ConfigUtils;

import org.raltator.scheduling.HourIterator;
import org.raltator.scheduling.MinuteIterator;
import org.raltator.scheduling.Scheduler;
import org.raltator.scheduling.SchedulerTask;

public class SotaScheduleTask {

	private static final String TAG = "SotaScheduleTask";

	private Scheduler scheduler_DataUpload = null;
	private Scheduler scheduler_Every3min = null;

	public SotaScheduleTask() {
		setDataUploadSchedule_first();
		setSheduleEvery3min();
	}


	/**
	 * Runs one check at once, then cancels any earlier scheduler so only one check job is active.
	 */
	public void setSheduleEvery3min(){
		networktask();

		CRobotUtil.Log(TAG, "setSheduleEvery3min");
		MinuteIterator iter = new MinuteIterator(3);
		if (iter != null) {
			if (scheduler_Every3min != null) {
				scheduler_Every3min.cancel();
				scheduler_Every3min = null;
			}
			scheduler_Every3min = new Scheduler();
			scheduler_Every3min.schedule(new ScheduleEvery3minTask(), iter);
		}
	}

	class ScheduleEvery3minTask extends SchedulerTask {
		public void run(){
			networktask();
		}
	}

	/**
	 * Static, so it is shared by every instance. It is updated only when an address is found.
	 */
	static SotaIPAddress.IPconfig ip = null;
	static void networktask(){
		SotaIPAddress.IPconfig nowip = SotaIPAddress.getIPaddress();
		if(nowip==null){
			CRobotUtil.Log(TAG, "wifiReconnect");
			ConfigUtils.wifiReconnect();
		}else{
			// The first address found is always posted. After that an address is posted only when
			// it changes.
			if (ip!=null) {
				if(!ip.IP.equals(nowip.IP)){
					CRobotUtil.Log(TAG, "post IP "+nowip.IP);
					PostRobotStatus.postLocalIPAddress(nowip.IP);
				}
			}else{
				CRobotUtil.Log(TAG, "post IP "+nowip.IP);
				PostRobotStatus.postLocalIPAddress(nowip.IP);
			}
			ip = nowip;

		}
	}


	public void setDataUploadSchedule_first() {
		CRobotUtil.Log(TAG, "setUpdateSchedule_first");
		MinuteIterator iter = new MinuteIterator(10);
		if (iter != null) {
			if (scheduler_DataUpload != null) {
				scheduler_DataUpload.cancel();
				scheduler_DataUpload = null;
			}
			scheduler_DataUpload = new Scheduler();
			scheduler_DataUpload.schedule(new ScheduleUpdateTask(true), iter);
		}
	}

	/**
	 * The old upload job is cancelled before the new one is created, so the two schedules never
	 * run together.
	 */
	public void setDataUploadSchedule_second() {
		CRobotUtil.Log(TAG, "setUpdateSchedule_second");
		if (scheduler_DataUpload != null) {
			scheduler_DataUpload.cancel();
			scheduler_DataUpload = null;
		}
		HourIterator iter = new HourIterator(24);
		if (iter != null) {
			scheduler_DataUpload = new Scheduler();
			scheduler_DataUpload.schedule(new ScheduleUpdateTask(false), iter);
		}
	}

	class ScheduleUpdateTask extends SchedulerTask {
		/**
		 * True for the job on the minute schedule. Only that job moves the upload to the hour
		 * schedule.
		 */
		boolean first = true;
		public ScheduleUpdateTask(boolean _first){
			first = _first;
		}
		public void run() {
			// With no internet or with the test marker file present, the run returns without
			// posting and leaves the schedule unchanged.
			if (!ConfigUtils.checkInterNet()) {
				return;
			}
			if (new File("/home/galbevel/vstonemagic/operation_test/EnduranceTest").exists()) {
				return;
			}
			// A success on the hour schedule changes nothing, so that job keeps running.
			boolean result = false;
			result = PostRobotStatus.postRobotErrorLog();

			// A failed upload sets the 10-minute schedule again.
			if(result && first){
				setDataUploadSchedule_second();
			}else if(!result){
				setDataUploadSchedule_first();
			}
		}
	}
}
