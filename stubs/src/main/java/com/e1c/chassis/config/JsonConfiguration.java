package com.e1c.chassis.config;

import com.e1c.chassis.app.config.spring.api.IConfigurationReader;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Stand-in for the maker's configuration service: a JSON file holding one object per section,
 * each bound to its class with Jackson.
 */
public final class JsonConfiguration implements IConfiguratorFactory, IConfigurationReader {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final JsonNode root;

	public JsonConfiguration(Path file) {
		try {
			root = MAPPER.readTree(file.toFile());
		} catch (IOException e) {
			throw new ConfigException("Cannot read the configuration " + file + ": " + e.getMessage(), e);
		}
	}

	@Override
	public <T> T read(String section, Class<T> type, boolean defaultIfAbsent) {
		JsonNode node = root.get(section);
		if (node == null && !defaultIfAbsent) {
			throw new ConfigException("The configuration has no section \"" + section + "\"", null);
		}
		try {
			return MAPPER.treeToValue(node == null ? MAPPER.createObjectNode() : node, type);
		} catch (IOException e) {
			throw new ConfigException("The configuration section \"" + section + "\" is invalid: " + e.getMessage(), e);
		}
	}

	@Override
	public <T> IConfigurator<T> getConfigurator(String name, Class<T> type) {
		return () -> read(name, type, true);
	}
}
