/*
 * Checks the alarm schedules that SotaAppAlarm builds from a trigger kind and an option string,
 * and the Scheduler that runs a task at each date a ScheduleIterator hands out. Dates are
 * formatted and split into fields in CRobotUtil's time zone, so the expected hours and minutes can
 * be compared with the option strings. Tests that depend on real timing wait on latches or sleeps
 * with a few seconds of slack.
 */
package jp.galbevel.tool;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.raltator.scheduling.DateIterator;
import org.raltator.scheduling.HourIterator;
import org.raltator.scheduling.MinuteIterator;
import org.raltator.scheduling.ScheduleIterator;
import org.raltator.scheduling.Scheduler;
import org.raltator.scheduling.SchedulerTask;

import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.app.SotaAppAlarm;
import jp.galbevel.app.SotaAppParams;

public class ScheduleTest {
	/**
	 * Builds an alarm for a throwaway app with the given trigger kind and option and returns its
	 * iterator; the tests treat a null iterator as a rejected trigger or option.
	 */
	static ScheduleIterator alarm(String trigger, String option) {
		return new SotaAppAlarm(new SotaAppParams("app", "a.jar", null, "a", null, "app", trigger, option), 0).getIterator();
	}

	@Test
	public void timeTriggerGivesTheListedWeekdaysInOrder() {
		ScheduleIterator it = alarm("time", "07:30,mon,fri");
		Calendar c = Calendar.getInstance(CRobotUtil.getTimeZone());
		// The first date is compared with the current time, and each later one with the date
		// before it.
		Date last = new Date();
		for (int i = 0; i < 6; i++) {
			Date d = it.next();
			assertTrue(d.after(last));
			// Mondays and Fridays are 3 or 4 days apart, so no gap may reach a week (7 × 24 × 3600
			// × 1000 = 604,800,000 ms); six dates span about three weeks and cross week
			// boundaries.
			assertTrue(d.getTime() - last.getTime() <= 7L * 24 * 3600 * 1000);
			c.setTime(d);
			int day = c.get(Calendar.DAY_OF_WEEK);
			assertTrue(day == Calendar.MONDAY || day == Calendar.FRIDAY);
			assertEquals(7, c.get(Calendar.HOUR_OF_DAY));
			assertEquals(30, c.get(Calendar.MINUTE));
			assertEquals(0, c.get(Calendar.SECOND));
			last = d;
		}
		// The trigger name "weekly" is not accepted, so the alarm gives no iterator at all.
		assertNull(alarm("weekly", "07:30,mon"));
	}

	@Test
	public void dateTriggerGivesItsTimeOnceWhileItIsAhead() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		f.setTimeZone(CRobotUtil.getTimeZone());
		// One hour ahead keeps the date in the future even though the option holds only minutes.
		Date ahead = new Date(System.currentTimeMillis() + 3600 * 1000);
		ScheduleIterator it = alarm("date", f.format(ahead));
		// The comparison goes through the formatter, so only the minute has to match, not the
		// seconds or milliseconds.
		assertEquals(f.format(ahead), f.format(it.next()));
		// Two minutes back (120000 ms) is still in the past after truncation to the minute, so the
		// iterator exists but has no date to give.
		assertNull(alarm("date", f.format(new Date(System.currentTimeMillis() - 120000))).next());
		// An option that does not parse as a date gives no iterator.
		assertNull(alarm("date", "tomorrow"));
	}

	@Test
	public void weeklyOneshotAppKeepsItsScheduleAfterItsTimedStop() throws Exception {
		Robot.reset();
		SotaAppAlarm alarm = new SotaAppAlarm(new SotaAppParams("app", "none.jar", null, "", null, "oneshot", "time", "07:30,mon"), 0);
		alarm.settask();
		alarm.start();
		// Waits 10.5 s, long enough for the oneshot app thread to have ended by itself.
		Thread.sleep(10500);
		assertFalse(alarm.isAlive());
		// its scheduler still takes tasks: it was not cancelled with the app
		alarm.settask();
	}

	@Test
	public void schedulerRunsTasksAtTheIteratorsTimes() throws Exception {
		long now = System.currentTimeMillis();
		// Each iterator's first date is checked against now with 2 s of slack: 3 minutes is 180000
		// ms and 24 hours is 86,400,000 ms.
		long m = new MinuteIterator(3).next().getTime() - now;
		assertTrue(Math.abs(m - 180000) < 2000);
		long h = new HourIterator(24).next().getTime() - now;
		assertTrue(Math.abs(h - 24 * 3600000L) < 2000);

		CountDownLatch ran = new CountDownLatch(3);
		// Gives three dates 50 ms ahead and then null; the null should end the schedule after
		// three runs, which the latch counts.
		ScheduleIterator three = new ScheduleIterator() {
			int n = 0;
			public Date next() {
				return n++ < 3 ? new Date(System.currentTimeMillis() + 50) : null;
			}
		};
		Scheduler s = new Scheduler();
		s.schedule(new SchedulerTask() {
			public void run() {
				ran.countDown();
			}
		}, three);
		assertTrue(ran.await(5, TimeUnit.SECONDS));

		CountDownLatch never = new CountDownLatch(1);
		Scheduler cancelled = new Scheduler();
		cancelled.schedule(new SchedulerTask() {
			public void run() {
				never.countDown();
			}
		}, new DateIterator(new Date(System.currentTimeMillis() + 300)));
		cancelled.cancel();
		assertFalse(never.await(600, TimeUnit.MILLISECONDS));
	}
}
