/*
 * Holds a PostgreSQL connection profile and builds its JDBC URL from host, port and database.
 */
package com.belvatro

/** One connection profile. */
data class PgConnection(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val database: String,
    val user: String,
    val password: String? = null,
    val ssl: Boolean = false,
    /** True for the built-in on-device server. */
    val local: Boolean = false,
) {
    fun jdbcUrl(): String {
        val base = "jdbc:postgresql://$host:$port/$database"
        // With ssl set, the URL gets both SSL parameters; user and password never go into it.
        return if (ssl) "$base?ssl=true&sslmode=require" else base
    }
}
