package com.e1c.g5rt.datalayer.postgres;

import com.e1c.g5rt.datalayer.database.IConnectionInfo;

/**
 * Stand-in for the maker's data layer: where a PostgreSQL database is and who connects to it.
 */
public record PostgresConnectionInfo(String databaseName, String user, String password, String hostname, int port)
		implements IConnectionInfo {

	public static final class Builder {

		private final String databaseName;

		private String user;

		private String password;

		private String hostname;

		private int port;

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

		public Builder setHostname(String hostname) {
			this.hostname = hostname;
			return this;
		}

		public PostgresConnectionInfo build() {
			return new PostgresConnectionInfo(databaseName, user, password, hostname, port);
		}
	}
}
