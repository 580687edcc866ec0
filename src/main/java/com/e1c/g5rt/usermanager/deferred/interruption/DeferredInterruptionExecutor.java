/*
 * Fixed-size pool of DeferredInterruptionThreads that its caller starts and stops; stop works on
 * the pool created by start.
 */
package com.e1c.g5rt.usermanager.deferred.interruption;

import com.e1c.chassis.gears.concurrent.DeferredInterruptionThread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Пул постоянного размера из потоков с отложенным прерыванием.
 */
final class DeferredInterruptionExecutor implements IDeferredInterruptionExecutor {

	private final String name;

	/**
	 * Never reset, so numbers keep rising across restarts: after a first start of two threads, a
	 * second start names them name-3 and name-4.
	 */
	private final AtomicInteger threadNumber = new AtomicInteger();

	private ThreadPoolExecutor pool;

	DeferredInterruptionExecutor(String name) {
		this.name = name;
	}

	@Override
	public synchronized void start(int threads) {
		// Equal core and maximum sizes with an unbounded queue mean extra tasks wait and never add
		// threads.
		pool = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
				task -> new DeferredInterruptionThread(task, name + '-' + threadNumber.incrementAndGet()));
		// Creates every thread at once rather than on the first tasks.
		pool.prestartAllCoreThreads();
	}

	@Override
	public synchronized void stop(boolean fast) throws InterruptedException {
		if (fast) {
			// Interrupts running tasks and drops queued ones, while shutdown lets queued tasks
			// finish.
			pool.shutdownNow();
		} else {
			pool.shutdown();
		}
		// Deferred interrupts end the running work only once it leaves its uninterruptible calls.
		pool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
	}
}
