package com.e1c.g5rt.usermanager.repo.instance;

import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseVersionUpdate;

import java.util.function.Supplier;

/**
 * Интерфейс, определяющий метод получения обновления версии БД.
 */
public interface IDatabaseVersionUpdateSupplier extends Supplier<DatabaseVersionUpdate> {
	/**
	 * Возвращает версию, на которую должны быть произведены изменения.
	 *
	 * @return версия БД
	 */
	int version();

	/**
	 * Возвращает {@code true}, если версия нарушает прямую совместимость версионирования БД.
	 *
	 * @return {@code true}, если версия нарушает прямую совместимость версионирования БД.
	 */
	default boolean breakForwardCompatibility() {
		// By default an update keeps forward compatibility. Override to return true only for
		// versions that break it.
		return false;
	}
}
