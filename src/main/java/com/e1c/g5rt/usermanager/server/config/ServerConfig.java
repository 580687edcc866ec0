package com.e1c.g5rt.usermanager.server.config;

/**
 * Раздел конфигурации "server".
 */
public class ServerConfig {

	private int activeEndpointWorkerThreadsCount;

	/**
	 * @return число потоков, обслуживающих запросы к точкам подключения сервера
	 */
	public int getActiveEndpointWorkerThreadsCount() {
		return activeEndpointWorkerThreadsCount;
	}
}
