package com.e1c.chassis.config;

/**
 * Stand-in for the maker's configuration library: gives the configurator of a section.
 */
public interface IConfiguratorFactory {

	/**
	 * @param name the section's name
	 * @param type the class the section binds to
	 * @return the section's configurator
	 * @throws ConfigException if the section cannot be read
	 */
	<T> IConfigurator<T> getConfigurator(String name, Class<T> type);
}
