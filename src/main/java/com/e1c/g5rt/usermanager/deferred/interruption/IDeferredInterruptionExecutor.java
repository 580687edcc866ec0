package com.e1c.g5rt.usermanager.deferred.interruption;

/**
 * Исполнитель с постоянным числом потоков с отложенным прерыванием
 * ({@link com.e1c.chassis.gears.concurrent.DeferredInterruptionThread}).
 */
public interface IDeferredInterruptionExecutor {

	/**
	 * @param name имя исполнителя, от которого называются его потоки
	 * @return исполнитель, который ещё не запущен
	 */
	static IDeferredInterruptionExecutor create(String name) {
		return new DeferredInterruptionExecutor(name);
	}

	/**
	 * Запускает потоки исполнителя.
	 *
	 * @param threads число потоков
	 */
	void start(int threads);

	/**
	 * Останавливает исполнитель и ждёт завершения его потоков.
	 *
	 * @param fast прервать выполняемые задачи, не дожидаясь их окончания
	 * @throws InterruptedException прервали ожидание завершения
	 */
	void stop(boolean fast) throws InterruptedException;
}
