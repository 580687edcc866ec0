package com.e1c.chassis.config;

/**
 * Stand-in for the maker's configuration library: one section of the configuration.
 */
public interface IConfigurator<T> {

	/**
	 * @return the section bound to its class; a new default instance when the section is absent
	 * @throws ConfigException if the section does not bind
	 */
	T getConfig();
}
