/*
 * Adapts Spring's NamedParameterJdbcTemplate to IExtendedJdbcOperations over a given DataSource,
 * adding no behaviour of its own.
 */
package com.e1c.g5rt.usermanager.dbms.jdbc;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Реализация {@link IExtendedJdbcOperations} на основе {@link NamedParameterJdbcTemplate}.
 */
public class ExtendedJdbcOperations extends NamedParameterJdbcTemplate implements IExtendedJdbcOperations {

	public ExtendedJdbcOperations(DataSource dataSource) {
		// The template wraps the data source in a plain JdbcTemplate, which getJdbcOperations()
		// returns.
		super(dataSource);
	}
}
