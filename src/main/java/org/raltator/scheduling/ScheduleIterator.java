package org.raltator.scheduling;

import java.util.Date;

/**
 * Gives the times at which a scheduled task runs, one after the other; null when there are no
 * more.
 */
public interface ScheduleIterator {
	public Date next();
}
