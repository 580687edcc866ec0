package com.e1c.g5rt.usermanager.dbms.upgrade;

import com.e1c.g5rt.usermanager.dbms.jdbc.IExtendedJdbcOperations;

/**
 * Контекст применения патча: операции над обновляемой БД в транзакции обновления.
 */
public interface IPatchContext {

	IExtendedJdbcOperations operations();
}
