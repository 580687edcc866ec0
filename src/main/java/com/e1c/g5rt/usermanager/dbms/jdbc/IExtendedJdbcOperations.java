package com.e1c.g5rt.usermanager.dbms.jdbc;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

/**
 * JDBC-операции с именованными параметрами, которыми пользуются компоненты usermanager.
 */
public interface IExtendedJdbcOperations extends NamedParameterJdbcOperations {
}
