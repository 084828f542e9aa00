/*
 * Runnable that drains one output stream of a child process into a LimitedCapture. Mode chooses
 * the stream: 0 and 2 read stdout, and any other value reads stderr. Any exception from fetching
 * or reading the stream is swallowed, so run always returns normally. The capture keeps whatever
 * text arrived before a failure.
 */
package app.postgres;

import runtime.Checks;

import java.io.InputStream;

public final class StreamDrainTask implements Runnable {
    /**
     * Mode 1, 3 and every value other than 0 and 2 select stderr, so an even value such as 4 still
     * reads stderr.
     */
    public final int mode;
    public final LimitedCapture drainer;
    public final Process process;

    public StreamDrainTask(LimitedCapture limitedCapture, Process process, int mode) {
        this.mode = mode;
        this.drainer = limitedCapture;
        this.process = process;
    }

    @Override
    public final void run() {
        // Even modes drain stdout, odd modes drain stderr
        switch (this.mode) {
            case 0:
                LimitedCapture limitedCapture = this.drainer;
                Process process = this.process;
                try {
                    InputStream inputStream = process.getInputStream();
                    Checks.checkExpr(inputStream, "getInputStream(...)");
                    // Blocks until stdout reaches end of stream or a read fails, because readInto
                    // keeps consuming past the limit.
                    limitedCapture.readInto(inputStream);
                    return;
                } catch (Throwable ignored) {
                    return;
                }
            case 1:
                LimitedCapture limitedCapture2 = this.drainer;
                Process process2 = this.process;
                try {
                    InputStream errorStream = process2.getErrorStream();
                    Checks.checkExpr(errorStream, "getErrorStream(...)");
                    limitedCapture2.readInto(errorStream);
                    return;
                } catch (Throwable ignored) {
                    return;
                }
            case 2:
                LimitedCapture limitedCapture3 = this.drainer;
                Process process3 = this.process;
                try {
                    InputStream inputStream2 = process3.getInputStream();
                    Checks.checkExpr(inputStream2, "getInputStream(...)");
                    limitedCapture3.readInto(inputStream2);
                    return;
                } catch (Throwable ignored) {
                    return;
                }
            // Covers 3, negatives and any other unlisted value, all of which read stderr.
            default:
                LimitedCapture limitedCapture4 = this.drainer;
                Process process4 = this.process;
                try {
                    InputStream errorStream2 = process4.getErrorStream();
                    Checks.checkExpr(errorStream2, "getErrorStream(...)");
                    limitedCapture4.readInto(errorStream2);
                    return;
                } catch (Throwable ignored) {
                    return;
                }
        }
    }
}
