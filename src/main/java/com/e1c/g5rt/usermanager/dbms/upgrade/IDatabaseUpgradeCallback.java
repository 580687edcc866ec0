package com.e1c.g5rt.usermanager.dbms.upgrade;

/**
 * Действия до и после обновления БД на каждую версию.
 */
public interface IDatabaseUpgradeCallback {

	IDatabaseUpgradeCallback NO_OP = new IDatabaseUpgradeCallback() {
	};

	/**
	 * Вызывается перед обновлением на версию, вне его транзакции.
	 */
	default void beforeVersion(int processingVersion, DatabaseVersionUpdate update) {
	}

	/**
	 * Вызывается после успешного обновления на версию. После неудачи не вызывается.
	 */
	default void afterVersion(int processingVersion, DatabaseVersionUpdate update) {
	}
}
