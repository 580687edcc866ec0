package com.e1c.g5rt.usermanager.repo.instance;

import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseUpgradePlan;

import javax.sql.DataSource;

/**
 * Интерфейс для управления внутренней БД: открытие, закрытие, работа с DataSource.
 * Для каждой поддерживаемой СУБД - своя имплементация
 */
public interface IDatabaseWorker {

	/**
	 * Стартует БД. После этого она готова к использованию
	 *
	 * @param upgradePlan план обновления БД
	 */
	void start(DatabaseUpgradePlan upgradePlan);

	/**
	 * Закрывает БД.
	 *
	 * @param shutdownRequest - запрос на закрытие
	 * @throws InterruptedException прервали ожидание завершения
	 */
	void stop(ShutdownRequest shutdownRequest) throws InterruptedException;

	/**
	 * Получить DataSource. Реализация ожидается потокобезопасной. Результат работы метода может быть как
	 * закэширован, так и вычислен каждый раз.
	 *
	 * @return DataSource или возвращаемый объект, который им является
	 */
	DataSource dataSource();

}
