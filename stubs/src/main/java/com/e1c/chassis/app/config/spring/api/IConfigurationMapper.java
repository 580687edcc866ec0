package com.e1c.chassis.app.config.spring.api;

import java.util.List;

/**
 * Stand-in for the maker's Spring configuration API: maps the configuration to properties of the
 * Spring environment. Implementations are named in META-INF/spring.factories.
 */
public interface IConfigurationMapper {

	List<MappedConfiguration> map(IConfigurationReader configurationReader);
}
