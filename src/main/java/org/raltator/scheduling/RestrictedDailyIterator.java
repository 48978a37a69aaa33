package org.raltator.scheduling;

import java.util.Calendar;
import java.util.Date;

import jp.galbevel.RobotLib.CRobotUtil;

/**
 * Gives hh:mm:ss, in the robot's time zone, on the listed days of the week (Calendar.DAY_OF_WEEK,
 * Sunday 1 to Saturday 7), starting after now.
 */
public class RestrictedDailyIterator implements ScheduleIterator {
	private final int[] days;
	private final Calendar calendar = Calendar.getInstance(CRobotUtil.getTimeZone());

	public RestrictedDailyIterator(int hourOfDay, int minute, int second, int[] days) {
		this.days = days;
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, 0);
		// next() steps a day forward first: from yesterday when today's time is still to come
		if (calendar.after(Calendar.getInstance())) {
			calendar.add(Calendar.DATE, -1);
		}
	}

	@Override
	public Date next() {
		do {
			calendar.add(Calendar.DATE, 1);
		} while (!isListed(calendar.get(Calendar.DAY_OF_WEEK)));
		return calendar.getTime();
	}

	private boolean isListed(int day) {
		for (int d : days) {
			if (d == day) return true;
		}
		return false;
	}
}
