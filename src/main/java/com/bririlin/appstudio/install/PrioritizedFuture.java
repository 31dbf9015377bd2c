/*
 * Wraps a Callable as a FutureTask that sorts by priority, lower values first, and breaks ties by
 * creation order from a shared counter, so tasks of equal priority come out of an ordered queue
 * first-in first-out.
 */
package com.bririlin.appstudio.install;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

public class PrioritizedFuture<V> extends FutureTask<V> implements Comparable<PrioritizedFuture> {

	private static final AtomicLong sSequence = new AtomicLong();

	private final long mSeqNumber;
	private int mPriority;

	public PrioritizedFuture(Callable<V> callable, int priority) {

		super(callable);

		mPriority = priority;
		mSeqNumber = sSequence.getAndIncrement();
	}

	@Override
	public int compareTo(PrioritizedFuture other) {
		
		int result = mPriority - other.mPriority;
		if (result == 0 && this != other) {
			/* second level sort - to order events that have equal priority */
			if (mSeqNumber < other.mSeqNumber)
				result = -1;
			else
				result = 1;
		}
		
		return result;
	}
}
