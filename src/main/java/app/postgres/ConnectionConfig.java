/*
 * Immutable description of one PostgreSQL connection: identity, display name, network endpoint,
 * database, credentials and the ssl and local flags. The constructor passes name and host to
 * Checks.checkParam, and withDatabase builds a copy of an existing config that differs only in its
 * database. equals and hashCode both cover all nine fields, so two configs with the same id but
 * any other differing setting are unequal and hash apart.
 */
package app.postgres;

import runtime.Checks;

public final class ConnectionConfig {
	public final String id;
	public final String name;
	public final String host;
	public final int port;
	public final String database;
	public final String user;
	public final String password;
	public final boolean ssl;
	public final boolean local;

	public ConnectionConfig(String id, String name, String host, int port, String database, String user, String password, boolean ssl, boolean local) {
		Checks.checkParam(name, "name");
		Checks.checkParam(host, "host");
		this.id = id;
		this.name = name;
		this.host = host;
		this.port = port;
		this.database = database;
		this.user = user;
		this.password = password;
		this.ssl = ssl;
		this.local = local;
	}

	/**
	 * Copies every field except database from the given config. It checks name and host again and
	 * also checks the new database, which the constructor itself would accept as null.
	 */
	public static ConnectionConfig withDatabase(ConnectionConfig connectionConfig, String database) {
		String id = connectionConfig.id;
		String name = connectionConfig.name;
		String host = connectionConfig.host;
		int port = connectionConfig.port;
		String user = connectionConfig.user;
		String password = connectionConfig.password;
		boolean ssl = connectionConfig.ssl;
		boolean local = connectionConfig.local;
		Checks.checkParam(name, "name");
		Checks.checkParam(host, "host");
		Checks.checkParam(database, "database");
		return new ConnectionConfig(id, name, host, port, database, user, password, ssl, local);
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ConnectionConfig)) {
			return false;
		}
		ConnectionConfig connectionConfig = (ConnectionConfig) obj;
		String otherId = connectionConfig.id;
		// Reference fields go through Checks.equal and primitives through ==; every field must
		// match.
		return Checks.equal(this.id, otherId) && Checks.equal(this.name, connectionConfig.name) && Checks.equal(this.host, connectionConfig.host) && this.port == connectionConfig.port && Checks.equal(this.database, connectionConfig.database) && Checks.equal(this.user, connectionConfig.user) && Checks.equal(this.password, connectionConfig.password) && this.ssl == connectionConfig.ssl && this.local == connectionConfig.local;
	}

	@Override
	public final int hashCode() {
		// Name and host are never null; a null id, database, user or password hashes as 0.
		int hashCode = (this.id == null ? 0 : this.id.hashCode()) * 31;
		int hashCode2 = (this.name.hashCode() + hashCode) * 31;
		int hashCode3 = (((this.host.hashCode() + hashCode2) * 31) + this.port) * 31;
		int hashCode4 = ((this.database == null ? 0 : this.database.hashCode()) + hashCode3) * 31;
		int hashCode5 = ((this.user == null ? 0 : this.user.hashCode()) + hashCode4) * 31;
		String password = this.password;
		// Each boolean adds 1231 when true and 1237 when false, the same values Boolean.hashCode
		// uses, folded in with the usual multiply-by-31 chain.
		return (((((hashCode5 + (password == null ? 0 : password.hashCode())) * 31) + (this.ssl ? 1231 : 1237)) * 31) + (this.local ? 1231 : 1237));
	}

	@Override
	public final String toString() {
		// The label is PgConnection rather than the class name, and every field is printed as is.
		return "PgConnection(id=" + this.id + ", name=" + this.name + ", host=" + this.host + ", port=" + this.port + ", database=" + this.database + ", user=" + this.user + ", password=" + this.password + ", ssl=" + this.ssl + ", local=" + this.local + ")";
	}
}
