package com.e1c.chassis.app.runtime.api;

/**
 * Stand-in for the maker's shutdown request: a reason, its cause and who asked.
 */
public record ShutdownRequest(String reason, Throwable cause, String initiator) {

	public static ShutdownRequest ofReason(String reason, Throwable cause, String initiator) {
		return new ShutdownRequest(reason, cause, initiator);
	}

	/**
	 * A request made with a reason is an orderly one: running work is let finish.
	 *
	 * @return {@code false}
	 */
	public boolean isFast() {
		return false;
	}
}
