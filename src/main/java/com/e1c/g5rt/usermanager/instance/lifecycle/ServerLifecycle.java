/*
 * Starts the user manager server from a JSON configuration file and a data directory, and stops it
 * on a shutdown request. Configuration becomes Spring property sources, a few singletons are
 * registered, the package is scanned and the context refreshed. Every version update supplier bean
 * then goes into one upgrade plan, and the database worker starts with it on a
 * deferred-interruption thread. The runtime bean or the JVM shutdown hook completes
 * shutdownRequest; main waits for it, then stop shuts down the worker and the context and releases
 * the hook through the stopped latch.
 */
package com.e1c.g5rt.usermanager.instance.lifecycle;

import com.e1c.chassis.app.config.spring.api.IConfigurationMapper;
import com.e1c.chassis.app.config.spring.api.MappedConfiguration;
import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.chassis.app.runtime.api.IRuntime;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.chassis.config.JsonConfiguration;
import com.e1c.chassis.gears.concurrent.DeferredInterruptionThread;
import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseUpgradePlan;
import com.e1c.g5rt.usermanager.repo.instance.IDatabaseVersionUpdateSupplier;
import com.e1c.g5rt.usermanager.repo.instance.IDatabaseWorker;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.support.SpringFactoriesLoader;

/**
 * Запуск и остановка сервера usermanager: конфигурация, контекст Spring и БД.
 */
public final class ServerLifecycle {

	/**
	 * Журнал жизненного цикла сервера.
	 */
	public static final Logger LC_LOG = LoggerFactory.getLogger("UserManager.Lifecycle");

	private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();

	/**
	 * Only the first completion counts, whether it comes from the runtime bean or from the hook.
	 */
	private final CompletableFuture<ShutdownRequest> shutdownRequest = new CompletableFuture<>();

	/**
	 * Lets the shutdown hook hold up JVM exit until stop has finished.
	 */
	private final CountDownLatch stopped = new CountDownLatch(1);

	private IDatabaseWorker databaseWorker;

	private ServerLifecycle() {
	}

	/**
	 * @param args файл конфигурации JSON и каталог данных
	 */
	public static void main(String[] args) throws InterruptedException {
		if (args.length != 2) {
			System.err.println("Usage: ServerLifecycle <configuration.json> <data directory>");
			// Exit code 2 marks wrong usage, and code 1 marks a failed start.
			System.exit(2);
		}
		ServerLifecycle server;
		try {
			server = start(Path.of(args[0]), Path.of(args[1]));
		} catch (RuntimeException e) {
			LC_LOG.error("User manager server failed to start: {}", e.getMessage(), e);
			System.exit(1);
			// Never reached after System.exit; without it the compiler would not treat server as
			// definitely assigned below.
			return;
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			server.shutdownRequest.complete(ShutdownRequest.ofReason("The JVM shuts down", null, "ServerLifecycle"));
			try {
				// Waiting here keeps the JVM from exiting before the context is closed.
				server.stopped.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, "UserManager.ShutdownHook"));
		// Blocks the main thread until some shutdown request arrives.
		server.stop(server.shutdownRequest.join());
	}

	/**
	 * Читает конфигурацию, создаёт контекст Spring и запускает БД.
	 *
	 * @param configurationFile файл конфигурации JSON
	 * @param dataDirectory каталог данных
	 * @return запущенный сервер
	 * @throws RuntimeException если сервер не запустился; контекст тогда закрыт
	 */
	public static ServerLifecycle start(Path configurationFile, Path dataDirectory) {
		ServerLifecycle server = new ServerLifecycle();
		try {
			server.startServer(configurationFile, dataDirectory);
		} catch (RuntimeException e) {
			// Closes whatever the partial start created, because stop is never called for a server
			// that failed to start.
			server.context.close();
			throw e;
		}
		return server;
	}

	private void startServer(Path configurationFile, Path dataDirectory) {
		JsonConfiguration configuration = new JsonConfiguration(configurationFile);
		for (IConfigurationMapper mapper
				: SpringFactoriesLoader.loadFactories(IConfigurationMapper.class, getClass().getClassLoader())) {
			for (MappedConfiguration mapped : mapper.map(configuration)) {
				// addLast places each source after the earlier ones, so for a key given twice, the
				// value from the source added first wins.
				context.getEnvironment().getPropertySources()
						.addLast(new MapPropertySource(mapped.name(), mapped.properties()));
			}
		}
		IRuntime runtime = shutdownRequest::complete;
		IInstance instance = dataDirectory::toAbsolutePath;
		// Registered before refresh so that scanned beans can inject them.
		context.getBeanFactory().registerSingleton("UserManager.Runtime", runtime);
		context.getBeanFactory().registerSingleton("UserManager.Instance", instance);
		context.getBeanFactory().registerSingleton("UserManager.Configuration", configuration);
		context.scan("com.e1c.g5rt.usermanager");
		context.refresh();

		DatabaseUpgradePlan upgradePlan = new DatabaseUpgradePlan();
		context.getBeansOfType(IDatabaseVersionUpdateSupplier.class).values().forEach(
				supplier -> upgradePlan.add(supplier.version(), supplier.get(), supplier.breakForwardCompatibility()));
		databaseWorker = context.getBean(IDatabaseWorker.class);
		try {
			// H2 operations run only on threads whose interruption is deferred
			CompletableFuture.runAsync(() -> databaseWorker.start(upgradePlan),
					task -> new DeferredInterruptionThread(task, "UserManager.DatabaseStart").start()).join();
		} catch (CompletionException e) {
			// Rethrows the worker's own RuntimeException, so start's catch sees it and closes the
			// context; other causes stay wrapped.
			throw e.getCause() instanceof RuntimeException cause ? cause : e;
		}
		LC_LOG.info("User manager server runs on the {} database", context.getEnvironment().getProperty("usermanager.db.type"));
	}

	/**
	 * @return контекст Spring запущенного сервера
	 */
	public AnnotationConfigApplicationContext context() {
		return context;
	}

	/**
	 * Останавливает БД и закрывает контекст Spring.
	 *
	 * @param request запрос на остановку
	 * @throws InterruptedException прервали ожидание остановки
	 */
	public void stop(ShutdownRequest request) throws InterruptedException {
		LC_LOG.info("User manager server stops: {}", request.reason());
		try {
			databaseWorker.stop(request);
		} finally {
			context.close();
			// In the finally block, so the hook is released even when the worker's stop throws.
			stopped.countDown();
			LC_LOG.info("User manager server has stopped");
		}
	}
}
