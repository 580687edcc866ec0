package com.e1c.chassis.gears.time;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

/**
 * Stand-in for the maker's stop watch: measures the time from its start in one unit.
 */
public final class StopWatch {

	private final ChronoUnit unit;

	private final long started = System.nanoTime();

	private StopWatch(ChronoUnit unit) {
		this.unit = unit;
	}

	public static StopWatch newStartedInstance(ChronoUnit unit) {
		return new StopWatch(unit);
	}

	/**
	 * @return the time elapsed since the start, in whole units
	 */
	public long stop() {
		return Duration.ofNanos(System.nanoTime() - started).dividedBy(unit.getDuration());
	}
}
