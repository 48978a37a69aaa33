/*
 * Launches an app on a schedule built from its trigger settings, reusing the process handling of
 * SotaAppExec. settask() asks getIterator() for a schedule and registers a task with this alarm's
 * Scheduler; each time the task fires, it logs the time and calls start(). A "time" trigger
 * becomes one iterator per listed weekday, combined into one; a "date" trigger becomes a single
 * date. stop() cancels the schedule before stopping the process, and cancel() nulls the scheduler,
 * so repeated calls do nothing.
 */
package jp.galbevel.app;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.galbevel.RobotLib.CRobotUtil;

import org.raltator.scheduling.CompositeIterator;
import org.raltator.scheduling.DateIterator;
import org.raltator.scheduling.RestrictedDailyIterator;
import org.raltator.scheduling.ScheduleIterator;
import org.raltator.scheduling.Scheduler;
import org.raltator.scheduling.SchedulerTask;

public class SotaAppAlarm extends SotaAppExec {
	/**
	 * Each alarm owns its own Scheduler, so cancelling one alarm leaves the others running.
	 */
	private Scheduler scheduler=new Scheduler();
	// one per thread: the scheduler threads format at the same time
	public static final ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy MMM dd . HH:mm:ss.SSS"));
	private int hourOfDay;
	private int minute;
	private int second;
	public SotaAppAlarm(SotaAppParams _appparam,int _pos) {
		super(_appparam,_pos);
	}
	public void settask() {
		SchedulerTask task = new SchedulerTask() {
			@Override
			public void run() {
				CRobotUtil.Log(TAG
						, dateFormat.get().format(Calendar.getInstance().getTime())
								+ " : Run "+appparam.getName());
				start();
			}
		};
		// A null iterator, from an unknown trigger or an unparsable date, leaves the task
		// unscheduled.
		ScheduleIterator iter = getIterator();
		if (iter != null)scheduler.schedule(task, iter);
	}

	@Override
	public void start() {
		super.start();
	}
	/**
	 * For "time", the option "07:30,mon,fri" gives Hour 7 and Min 30, plus two iterators with day
	 * numbers 2 and 6. These follow java.util.Calendar, where SUNDAY is 1 and SATURDAY is 7.
	 * Unknown day names are skipped, and seconds are always 0.
	 */
	public ScheduleIterator getIterator(){
		switch (appparam.getTrigger()){
			case "time":
				//"HH:mm" followed by the days of the week
				//各曜日
				ArrayList<ScheduleIterator>days=new ArrayList<>();
				String[] days_str = appparam.triggeroption.split(",");
				int Hour=Integer.parseInt(days_str[0].split(":")[0]);
				int Min=Integer.parseInt(days_str[0].split(":")[1]);
				System.out.println("Hour "+Hour);
				System.out.println(" Min"+Min);
				for (int i=0;i<days_str.length-1;i++){
					switch (days_str[i+1]){
					case "mon":
							days.add(new RestrictedDailyIterator(Hour, Min,0,new int[]{2}));
						break;
					case "tue":
						days.add(new RestrictedDailyIterator(Hour, Min,0,new int[]{3}));
						break;
					case "wed":
						days.add(new RestrictedDailyIterator(Hour, Min,0,new int[]{4}));
						break;
					case "thu":
						days.add(new RestrictedDailyIterator(Hour, Min,0,new int[]{5}));
						break;
					case "fri":
						days.add(new RestrictedDailyIterator(Hour, Min,0,new int[]{6}));
						break;
					case "sat":
						days.add(new RestrictedDailyIterator(Hour, Min,0,new int[]{7}));
						break;
					case "sun":
						days.add(new RestrictedDailyIterator(Hour, Min,0,new int[]{1}));
						break;
					}
				}
				return new CompositeIterator(
						days.toArray(new ScheduleIterator[]{}));
			case "date":

				// The option must match "yyyy/MM/dd HH:mm" and is read in CRobotUtil's time zone;
				// on a ParseException the method falls through to return null.
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
					sdf.setTimeZone(CRobotUtil.getTimeZone());
					Date formatDate = sdf.parse(appparam.triggeroption);
					return new DateIterator(formatDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;
		}

		return null;

	}
	/**
	 * The schedule is cancelled first so it cannot relaunch the app after the process is killed.
	 */
	public void stop(){
		cancel();
		super.stop();
	}
	public void cancel(){
		if (scheduler != null) {
			scheduler.cancel();
			scheduler=null;
		}
	}
}
