package com.e1c.chassis.gears.concurrent;

import java.util.function.Supplier;

/**
 * Stand-in for the maker's thread whose interruption can be deferred: an interrupt that comes
 * while the thread runs code inside {@link #deferInterruption(Supplier)} is held back and
 * delivered when that call returns.
 */
public class DeferredInterruptionThread extends Thread {

	private final Object lock = new Object();

	private int deferring;

	private boolean interruptHeld;

	public DeferredInterruptionThread(Runnable task, String name) {
		super(task, name);
	}

	/**
	 * Runs the action with this thread's interruption deferred. Must be called on this thread.
	 */
	public <T> T deferInterruption(Supplier<T> action) {
		synchronized (lock) {
			deferring++;
		}
		try {
			return action.get();
		} finally {
			boolean deliver;
			synchronized (lock) {
				deliver = --deferring == 0 && interruptHeld;
				if (deliver) {
					interruptHeld = false;
				}
			}
			if (deliver) {
				super.interrupt();
			}
		}
	}

	@Override
	public void interrupt() {
		synchronized (lock) {
			if (deferring > 0) {
				interruptHeld = true;
				return;
			}
		}
		super.interrupt();
	}
}
