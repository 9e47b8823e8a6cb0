package com.pb.spectrum.api.datetime;

/**
 * A point in time, in epoch milliseconds. A new Date is now.
 */
public class Date {

	private final long timeInMilliSeconds;

	public Date() {
		this(System.currentTimeMillis());
	}

	private Date(long timeInMilliSeconds) {
		this.timeInMilliSeconds = timeInMilliSeconds;
	}

	public Date minus(Timespan timespan) {
		return new Date(timeInMilliSeconds - timespan.getTimeInMilliSeconds());
	}

	public long getTimeInMilliSeconds() {
		return timeInMilliSeconds;
	}
}
