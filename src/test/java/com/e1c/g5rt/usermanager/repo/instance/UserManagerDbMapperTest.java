/*
 * Checks how the mapper picks the database type. A missing database section or missing settings
 * give H2, POSTGRES and SQL_SERVER give their own types, and an unknown type is refused with a
 * ConfigException that names it.
 */
package com.e1c.g5rt.usermanager.repo.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.config.ConfigException;
import com.e1c.chassis.config.JsonConfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserManagerDbMapperTest {

	@TempDir
	Path dir;

	/**
	 * Writes the JSON to config.json, replacing the previous file, maps it and returns the
	 * usermanager.db.type property of the first mapped configuration.
	 */
	private Object mappedType(String json) throws IOException {
		var configuration = new JsonConfiguration(Files.writeString(dir.resolve("config.json"), json));
		return new UserManagerDbMapper().map(configuration).get(0).properties().get("usermanager.db.type");
	}

	@Test
	void choosesTheDatabaseTypeFromTheSettings() throws IOException {
		assertEquals(DbType.H2, mappedType("{}"));
		assertEquals(DbType.H2, mappedType("{\"database\": {}}"));
		assertEquals(DbType.POSTGRES, mappedType("{\"database\": {\"settings\": {\"type\": \"POSTGRES\"}}}"));
		assertEquals(DbType.SQL_SERVER, mappedType("{\"database\": {\"settings\": {\"type\": \"SQL_SERVER\"}}}"));
		var unknown = assertThrows(ConfigException.class,
				() -> mappedType("{\"database\": {\"settings\": {\"type\": \"ORACLE\"}}}"));
		assertTrue(unknown.getMessage().contains("ORACLE"), unknown.getMessage());
	}
}
