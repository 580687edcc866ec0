/*
 * H2 implementation of the database worker. start first sizes and starts the deferred-interruption
 * executor, then starts the H2 instance with the H2DatabaseSchema script. stop closes the instance
 * before stopping the executor, passing on the request's fast flag.
 */
package com.e1c.g5rt.usermanager.repo.instance.h2;

import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.chassis.config.IConfiguratorFactory;
import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseUpgradePlan;
import com.e1c.g5rt.usermanager.deferred.interruption.IDeferredInterruptionExecutor;
import com.e1c.g5rt.usermanager.repo.instance.IDatabaseWorker;
import com.e1c.g5rt.usermanager.server.config.ServerConfig;

import javax.sql.DataSource;

/**
 * Класс, отвечающий за запуск и остановку внутренней БД Н2
 */
public final class H2DatabaseWorker implements IDatabaseWorker {

	private final IConfiguratorFactory cf;

	private final IDeferredInterruptionExecutor executor;

	private final H2DatabaseInstance instance;

	public H2DatabaseWorker(IConfiguratorFactory cf, IDeferredInterruptionExecutor executor, H2DatabaseInstance instance) {
		this.cf = cf;
		this.executor = executor;
		this.instance = instance;
	}

	@Override
	public void start(DatabaseUpgradePlan upgradePlan) {
		startExecutor();
		instance.start(
				"H2DatabaseSchema", upgradePlan
		);
	}

	@Override
	public void stop(ShutdownRequest request) throws InterruptedException {
		instance.stop();
		executor.stop(request.isFast());
	}

	@Override
	public DataSource dataSource() {
		return instance.getDataSourceProxy();
	}

	private void startExecutor() {
		var config = cf.getConfigurator("server", ServerConfig.class).getConfig();
		int webfluxWorkerThreads = config.getActiveEndpointWorkerThreadsCount();
		// The thread count is the active endpoint worker threads plus half the processors, at
		// least 2. With 8 endpoint threads, 6 processors give 8 + 3 = 11, and 2 processors give 8
		// + max(2, 1) = 10.
		int appmanagerLongOperationsThreads = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
		int totalUserManagerDbThreadsCount = webfluxWorkerThreads + appmanagerLongOperationsThreads;
		executor.start(totalUserManagerDbThreadsCount);
	}

}
