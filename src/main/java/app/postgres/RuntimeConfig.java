/*
 * Immutable server launch settings with value equality: port, Unix socket use, listen addresses,
 * connection limit, shared buffer size and a RAM figure. The constructor applies a bitmask of
 * defaults first and only then checks sharedBuffers for null, so callers can pass placeholders for
 * any field whose bit they set.
 */
package app.postgres;

import runtime.Checks;

public final class RuntimeConfig {
    public final int maxConnections;
    public final int ramMb;
    public final String sharedBuffers;
    public final String listenAddresses;
    public final int port;
    public final boolean unixSocket;

    public RuntimeConfig(int port, boolean unixSocket, String listenAddresses, int maxConnections, String sharedBuffers, int ramMb, int defaultFlags) {
        if ((defaultFlags & 1) != 0) {
            port = PostgresController.DEFAULT_PORT;
        }
        if ((defaultFlags & 2) != 0) {
            unixSocket = true;
        }
        if ((defaultFlags & 4) != 0) {
            listenAddresses = "127.0.0.1";
        }
        if ((defaultFlags & 8) != 0) {
            maxConnections = 20;
        }
        if ((defaultFlags & 16) != 0) {
            sharedBuffers = "16MB";
        }
        Checks.checkNotNullParameter(sharedBuffers, "sharedBuffers");
        int ramValue = (defaultFlags & 0x40) != 0 ? 0 : ramMb;
        this.port = port;
        this.unixSocket = unixSocket;
        this.listenAddresses = listenAddresses;
        this.maxConnections = maxConnections;
        this.sharedBuffers = sharedBuffers;
        this.ramMb = ramValue;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RuntimeConfig)) {
            return false;
        }
        RuntimeConfig runtimeConfig = (RuntimeConfig) other;
        return this.port == runtimeConfig.port && this.unixSocket == runtimeConfig.unixSocket && this.listenAddresses.equals(runtimeConfig.listenAddresses) && this.maxConnections == runtimeConfig.maxConnections && this.sharedBuffers.equals(runtimeConfig.sharedBuffers) && this.ramMb == runtimeConfig.ramMb;
    }

    @Override
    public final int hashCode() {
        // The literal 1237 is Boolean.hashCode(false), folding in a logConnections value that is
        // always false, as toString also reports.
        return ((this.sharedBuffers.hashCode() + ((((this.listenAddresses.hashCode() + ((this.port * 31 + (this.unixSocket ? 1231 : 1237)) * 31)) * 31 + this.maxConnections) * 31)) * 31 + 1237) * 31) + this.ramMb;
    }

    @Override
    public final String toString() {
        return "RuntimeConfig(port=" + this.port + ", unixSocket=" + this.unixSocket + ", listenAddresses=" + this.listenAddresses + ", maxConnections=" + this.maxConnections + ", sharedBuffers=" + this.sharedBuffers + ", logConnections=false, ramMb=" + this.ramMb + ")";
    }
}
