package com.e1c.g5rt.usermanager.repo.instance.h2.jdbc;

import com.e1c.chassis.gears.concurrent.DeferredInterruptionThread;
import com.e1c.g5rt.usermanager.dbms.jdbc.IExtendedJdbcOperations;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;

import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Runs every JDBC call with the thread's interruption deferred, so that an interrupt cannot close
 * the H2 file channel in the middle of a call. Named calls end in calls of
 * {@link #getJdbcOperations()}, which are deferred too. On other threads than
 * {@link DeferredInterruptionThread}s calls run as they are.
 */
public final class UninterruptibleExtendedJdbcOperations extends NamedParameterJdbcTemplate
		implements IExtendedJdbcOperations {

	public UninterruptibleExtendedJdbcOperations(IExtendedJdbcOperations operations) {
		super(uninterruptible(operations.getJdbcOperations()));
	}

	private static JdbcOperations uninterruptible(JdbcOperations operations) {
		return (JdbcOperations) Proxy.newProxyInstance(JdbcOperations.class.getClassLoader(),
				new Class<?>[] {JdbcOperations.class},
				(proxy, method, args) -> Thread.currentThread() instanceof DeferredInterruptionThread thread
						? thread.deferInterruption(() -> invoke(method, operations, args))
						: invoke(method, operations, args));
	}

	private static Object invoke(Method method, JdbcOperations operations, Object[] args) {
		try {
			return method.invoke(operations, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException runtime) {
				throw runtime;
			}
			if (e.getCause() instanceof Error error) {
				throw error;
			}
			throw new UndeclaredThrowableException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
