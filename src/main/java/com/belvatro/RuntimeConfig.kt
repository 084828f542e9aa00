package com.belvatro

/** Lightweight runtime knobs. */
data class RuntimeConfig(
    val port: Int = 5432,
    val unixSocket: Boolean = true,
    val listenAddresses: String = "127.0.0.1",
    val maxConnections: Int = 20,
    val sharedBuffers: String = "16MB",
    val logConnections: Boolean = false
)
