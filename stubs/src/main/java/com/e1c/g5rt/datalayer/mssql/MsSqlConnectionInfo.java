package com.e1c.g5rt.datalayer.mssql;

import com.e1c.g5rt.datalayer.database.IConnectionInfo;

/**
 * Stand-in for the maker's data layer: where a SQL Server database is and who connects to it.
 * The named instance may be {@code null}.
 */
public record MsSqlConnectionInfo(String databaseName, String user, String password, String server, int port,
								  String instance) implements IConnectionInfo {

	public static final class Builder {

		private final String databaseName;

		private String user;

		private String password;

		private String server;

		private int port;

		private String instance;

		public Builder(String databaseName) {
			this.databaseName = databaseName;
		}

		public Builder setConnectCredentials(String user, String password) {
			this.user = user;
			this.password = password;
			return this;
		}

		public Builder setPort(int port) {
			this.port = port;
			return this;
		}

		public Builder setServer(String server) {
			this.server = server;
			return this;
		}

		public Builder setInstance(String instance) {
			this.instance = instance;
			return this;
		}

		public MsSqlConnectionInfo build() {
			return new MsSqlConnectionInfo(databaseName, user, password, server, port, instance);
		}
	}
}
