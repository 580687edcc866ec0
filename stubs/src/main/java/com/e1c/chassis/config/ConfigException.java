package com.e1c.chassis.config;

/**
 * Stand-in for the maker's configuration library: a configuration that cannot be read or bound.
 */
public class ConfigException extends RuntimeException {

	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
