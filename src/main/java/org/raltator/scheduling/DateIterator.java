package org.raltator.scheduling;

import java.util.Calendar;
import java.util.Date;

import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.app.SotaAppAlarm;

/**
 * ScheduleIterator which returns a single fixed time while it is still in the future.
 */
public class DateIterator implements ScheduleIterator {

	final static String TAG = "DateIterator";
	final static boolean D = true;

	private final Calendar calendar = Calendar.getInstance();

	/**
	 * @param date
	 *            date specifying time for event to occur
	 */
	public DateIterator(Date date) {

		// Zone is set from the robot so the logged time below is shown in its local time.
		calendar.setTimeZone(CRobotUtil.getTimeZone());

		calendar.setTime(date);

		CRobotUtil.Log(TAG, "set : " + SotaAppAlarm.dateFormat.get().format(calendar.getTime()));
	}

	/** {@inheritDoc} */
	@Override
	public Date next() {

		// Strictly later than now, so the fixed time is returned only while it is pending; once it
		// is reached, every call returns null.
		if (calendar.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
			return calendar.getTime();
		}
		return null;
	}
}
