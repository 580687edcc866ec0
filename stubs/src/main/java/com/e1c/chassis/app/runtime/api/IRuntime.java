package com.e1c.chassis.app.runtime.api;

/**
 * Stand-in for the maker's application runtime: the part that the database layer calls.
 */
public interface IRuntime {

	/**
	 * Asks the application to shut down.
	 *
	 * @param request why and by whom
	 */
	void requestShutdown(ShutdownRequest request);
}
