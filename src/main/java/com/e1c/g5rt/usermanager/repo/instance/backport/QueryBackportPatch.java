/*
 * Backport patch that loads one SQL script from a classpath resource beside a given class and
 * executes it through the patch context's JDBC operations. The resource name, query plus .sql,
 * also serves as the update id.
 */
package com.e1c.g5rt.usermanager.repo.instance.backport;

import com.e1c.g5rt.usermanager.dbms.query.QueryLoadException;
import com.e1c.g5rt.usermanager.dbms.upgrade.IBackportPatchAction;
import com.e1c.g5rt.usermanager.dbms.upgrade.IPatchContext;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Базовый класс для обратного портирования патчей обновления БД, основаных на запросах из ресурсов.
 */
public abstract class QueryBackportPatch implements IBackportPatchAction {

	private final String queryName;

	/**
	 * getResourceAsStream on this class resolves a relative script name inside the class's
	 * package.
	 */
	private final Class<?> loader;

	public QueryBackportPatch(String query, Class<?> loader) {
		this.queryName = query + ".sql";
		this.loader = loader;
	}

	@Override
	public String updateId() {
		return queryName;
	}

	@Override
	public void apply(IPatchContext context) {
		var query = loadQuery(queryName);
		context.operations().getJdbcOperations().execute(query);
	}

	private String loadQuery(String queryName) {
		try {
			InputStream resourceAsStream = loader.getResourceAsStream(queryName);
			// A missing resource gives null rather than an IOException, so it becomes
			// QueryLoadException here, while read failures are wrapped in the catch below.
			if (resourceAsStream == null) {
				throw new QueryLoadException("Cannot find query " + queryName);
			}
			try (resourceAsStream) {
				return new String(resourceAsStream.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException io) {
			throw new QueryLoadException("Cannot load query " + queryName, io);
		}
	}

}
