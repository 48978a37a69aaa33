package org.raltator.scheduling;

import java.util.Calendar;
import java.util.Date;

import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.app.SotaAppAlarm;

/**
 * Simple ScheduleIterator which returns a time every (hour) hours.
 */
public class HourIterator implements ScheduleIterator {

	final static String TAG = "HourIterator";
	final static boolean D = true;
	private final int hour;
	private Calendar calendar = Calendar.getInstance();

	/**
	 * @param hour
	 *            number of hours between event occurrences
	 */
	public HourIterator(int hour) {
		this.hour = hour;
		System.out.println("HOUR " + hour);
		calendar.setTimeZone(CRobotUtil.getTimeZone());
	}

	/** {@inheritDoc} */
	@Override
	public Date next() {

		final Calendar now = Calendar.getInstance();

		now.add(Calendar.MONTH, -1);

		// restart from the current time if the schedule has fallen more than a month behind
		if (calendar.getTimeInMillis() < now.getTimeInMillis()) {

			// Restarting at now means the returned time is now plus hour.
			calendar = Calendar.getInstance();

			calendar.setTimeZone(CRobotUtil.getTimeZone());
		}

		// Advances from the previous result, not from now: a schedule less than a month behind
		// returns past times one by one until it catches up. With hour 3 and creation at 10:00,
		// calls give 13:00, then 16:00.
		calendar.add(Calendar.HOUR, hour);

		CRobotUtil.Log(TAG, "next : " + SotaAppAlarm.dateFormat.get().format(calendar.getTime()));
		return calendar.getTime();
	}
}
