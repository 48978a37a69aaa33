package org.raltator.scheduling;

import java.util.Date;

/**
 * Gives the earliest of the times its iterators give, so several schedules act as one.
 */
public class CompositeIterator implements ScheduleIterator {
	private final ScheduleIterator[] iterators;
	private final Date[] nexts;

	public CompositeIterator(ScheduleIterator[] iterators) {
		this.iterators = iterators;
		nexts = new Date[iterators.length];
		for (int i = 0; i < iterators.length; i++) {
			nexts[i] = iterators[i].next();
		}
	}

	@Override
	public Date next() {
		int first = -1;
		for (int i = 0; i < nexts.length; i++) {
			if (nexts[i] != null && (first < 0 || nexts[i].before(nexts[first]))) first = i;
		}
		if (first < 0) return null;
		Date ret = nexts[first];
		nexts[first] = iterators[first].next();
		return ret;
	}
}
