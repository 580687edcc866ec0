package com.e1c.chassis.app.config.spring.api;

import java.util.Map;

/**
 * Stand-in for the maker's Spring configuration API: named properties for the Spring environment.
 */
public record MappedConfiguration(String name, Map<String, Object> properties) {

	public static MappedConfiguration create(String name, Map<String, ?> properties) {
		return new MappedConfiguration(name, Map.copyOf(properties));
	}
}
