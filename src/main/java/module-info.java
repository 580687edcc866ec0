/**
 * Module descriptor for the repository instance layer. It exports the base package and the
 * Postgres and SQL Server packages, leaves the H2 packages unexported, and opens packages to
 * Spring modules for reflection. Transitive requirements make the Spring, JDBC, Hikari and user
 * manager modules readable to every module that reads this one.
 */
@SuppressWarnings("module")
module com.e1c.g5rt.usermanager.repo.instance {
	requires com.e1c.g5rt.usermanager.instance.lifecycle;

	requires transitive com.e1c.annotations;
	requires transitive com.e1c.jcip.annotations;
	requires com.e1c.chassis.app.config.spring.api;
	requires com.e1c.chassis.app.instance.api;
	requires com.e1c.chassis.app.lifecycle.api;
	requires transitive com.e1c.chassis.app.runtime.api;
	requires com.e1c.chassis.gears;
	requires transitive com.e1c.chassis.config;
	requires com.e1c.g5rt.datalayer.database;
	requires com.e1c.g5rt.datalayer.mssql;
	requires com.e1c.g5rt.datalayer.postgres;
	requires transitive java.sql;
	requires transitive spring.beans;
	requires transitive spring.context;
	requires transitive spring.core;
	requires transitive spring.jdbc;
	requires transitive spring.tx;
	requires org.slf4j;
	requires com.h2database;
	requires transitive com.zaxxer.hikari;

	requires transitive com.e1c.g5rt.usermanager.dbms;
	requires transitive com.e1c.g5rt.usermanager.deferred.interruption;
	requires transitive com.e1c.g5rt.usermanager.repo.config;
	requires com.e1c.g5rt.usermanager.server.config;

	exports com.e1c.g5rt.usermanager.repo.instance;
	exports com.e1c.g5rt.usermanager.repo.instance.postgres;
	exports com.e1c.g5rt.usermanager.repo.instance.mssql;

	// The base package is opened only to the Spring modules, for reflective access.
	opens com.e1c.g5rt.usermanager.repo.instance
			to spring.context, spring.beans, spring.core;

	// The H2, Postgres and SQL Server packages are also opened to the user manager dbms module, so
	// it has reflective access to them as well as Spring.
	opens com.e1c.g5rt.usermanager.repo.instance.h2
			to spring.context, spring.beans, spring.core, com.e1c.g5rt.usermanager.dbms;

	opens com.e1c.g5rt.usermanager.repo.instance.h2.management
			to spring.context, spring.beans, spring.core;

	opens com.e1c.g5rt.usermanager.repo.instance.postgres
			to spring.context, spring.beans, spring.core, com.e1c.g5rt.usermanager.dbms;

	opens com.e1c.g5rt.usermanager.repo.instance.mssql
			to spring.context, spring.beans, spring.core, com.e1c.g5rt.usermanager.dbms;
}
