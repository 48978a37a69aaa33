package org.raltator.scheduling;

import java.util.Calendar;
import java.util.Date;

import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.app.SotaAppAlarm;

/**
 * Simple ScheduleIterator which returns a time every (minute) minutes.
 */
public class MinuteIterator implements ScheduleIterator {

	final static String TAG = "MinuteIterator";
	final static boolean D = true;
	private final int minute;
	private Calendar calendar = Calendar.getInstance();

	/**
	 * @param minute
	 *            number of minutes between event occurrences
	 */
	public MinuteIterator(int minute) {
		this.minute = minute;
		System.out.println("Minute " + minute);
		calendar.setTimeZone(CRobotUtil.getTimeZone());
	}

	/** {@inheritDoc} */
	@Override
	public Date next() {

		final Calendar now = Calendar.getInstance();

		now.add(Calendar.HOUR_OF_DAY, -24);

		// restart from the current time if the schedule has fallen more than a day behind
		if (calendar.getTimeInMillis() < now.getTimeInMillis()) {

			// Restarting at now means the returned time is now plus minute.
			calendar = Calendar.getInstance();

			calendar.setTimeZone(CRobotUtil.getTimeZone());
		}

		// Advances from the previous result, not from now, so a schedule less than a day behind
		// returns past times until it catches up. With minute 15 and creation at 09:00, calls give
		// 09:15, then 09:30.
		calendar.add(Calendar.MINUTE, minute);

		CRobotUtil.Log(TAG, "next : " + SotaAppAlarm.dateFormat.get().format(calendar.getTime()));
		return calendar.getTime();
	}
}
