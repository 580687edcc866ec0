/*
 * Reads a named SQL resource found relative to a given class and returns its text, turning every
 * failure into QueryLoadException.
 */
package com.e1c.g5rt.usermanager.dbms.query;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

/**
 * Загружает запросы из ресурсов в кодировке UTF-8.
 */
@Component("UserManager.QueryLoader")
class ResourceQueryLoader implements IQueryLoader {

	@Override
	public String load(Class<?> loader, String name) {
		String resource = name + ".sql";
		// A name without a leading slash resolves against the loader class's package;
		// try-with-resources closes the stream.
		try (InputStream in = loader.getResourceAsStream(resource)) {
			if (in == null) {
				throw new QueryLoadException("Cannot find query " + resource + " beside " + loader.getName());
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException io) {
			// Read failures and close failures both arrive here.
			throw new QueryLoadException("Cannot load query " + resource, io);
		}
	}
}
