/*
 * Holds a span as days, hours, minutes and seconds, summed into milliseconds through Duration.
 */
package com.pb.spectrum.api.datetime;

import java.time.Duration;

public record Timespan(int days, int hours, int minutes, int seconds) {

	public long getTimeInMilliSeconds() {
		return Duration.ofDays(days).plusHours(hours).plusMinutes(minutes).plusSeconds(seconds).toMillis();
	}
}
