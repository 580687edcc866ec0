package com.e1c.chassis.app.config.spring.api;

/**
 * Stand-in for the maker's Spring configuration API: reads a section of the configuration.
 */
public interface IConfigurationReader {

	/**
	 * @param section the section's name
	 * @param type the class the section binds to
	 * @param defaultIfAbsent {@code true}: an absent section reads as a new default instance
	 * @return the bound section
	 * @throws com.e1c.chassis.config.ConfigException if the section is absent and no default is
	 *         wanted, or does not bind
	 */
	<T> T read(String section, Class<T> type, boolean defaultIfAbsent);
}
