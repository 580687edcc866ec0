package com.e1c.g5rt.usermanager.dbms.upgrade;

/**
 * Служба версионирования БД.
 */
public interface IDatabaseUpgradeService {

	/**
	 * Создаёт таблицы версии и перенесённых патчей в только что созданной схеме и записывает в них
	 * последнюю версию плана и все его перенесённые патчи. Работает в транзакции вызывающего.
	 *
	 * @param upgradePlan план обновления
	 * @param loader класс, рядом с которым лежат запросы
	 */
	void initializeDatabase(DatabaseUpgradePlan upgradePlan, Class<?> loader);

	/**
	 * Обновляет БД на каждую версию плана, старше версии БД, по порядку; каждую в своей транзакции.
	 *
	 * @param upgradePlan план обновления
	 * @param callback действия до и после каждой версии
	 * @param loader класс, рядом с которым лежат запросы обновлений
	 * @throws DatabaseUpgradeException если БД новее плана и несовместима с ним, или обновление
	 *         не удалось
	 */
	void upgradeDatabase(DatabaseUpgradePlan upgradePlan, IDatabaseUpgradeCallback callback, Class<?> loader);
}
