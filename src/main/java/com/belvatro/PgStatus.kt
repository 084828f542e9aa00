package com.belvatro

/** Simple snapshot of what the server thinks. */
data class PgStatus(
    val state: PgState,
    val pid: Int? = null,
    val port: Int = 5432,
    val databaseCount: Int = 0,
    val message: String? = null
)
