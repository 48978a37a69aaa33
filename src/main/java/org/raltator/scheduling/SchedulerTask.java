package org.raltator.scheduling;

/**
 * A task that a Scheduler runs at each time its ScheduleIterator gives.
 */
public abstract class SchedulerTask implements Runnable {
	public abstract void run();
}
