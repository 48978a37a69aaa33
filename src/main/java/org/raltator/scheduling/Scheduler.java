package org.raltator.scheduling;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a task at each time its iterator gives, until the iterator gives null or the scheduler is
 * cancelled.
 */
public class Scheduler {
	private final Timer timer = new Timer(true);

	public void schedule(SchedulerTask task, ScheduleIterator iterator) {
		scheduleNext(task, iterator, iterator.next());
	}

	private void scheduleNext(SchedulerTask task, ScheduleIterator iterator, Date time) {
		if (time == null) return;
		try {
			timer.schedule(new TimerTask() {
				public void run() {
					task.run();
					scheduleNext(task, iterator, iterator.next());
				}
			}, time);
		} catch (IllegalStateException e) {
			// cancelled
		}
	}

	public void cancel() {
		timer.cancel();
	}
}
