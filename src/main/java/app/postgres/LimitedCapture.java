/*
 * Reads a byte stream as UTF-8 text into a buffer capped at limit characters, setting truncated
 * once anything is dropped.
 */
package app.postgres;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;

public final class LimitedCapture {
	public final StringBuilder buffer;
	public final int limit;
	/**
	 * Volatile because readInto runs on a drain thread while other threads may read the flag.
	 */
	public volatile boolean truncated;

	public LimitedCapture(int limit) {
		this.limit = limit;
		this.buffer = new StringBuilder();
	}

	public final void readInto(InputStream inputStream) throws IOException, IllegalAccessException, InvocationTargetException {
		int read;
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
		try {
			char[] chunk = new char[65536];
			while (true) {
				try {
					read = inputStreamReader.read(chunk);
				} catch (Throwable ignored) {
					// A failed read counts as end of stream, so the loop ends quietly instead of
					// throwing.
					read = -1;
				}
				if (read <= 0) {
					break;
				}
				// Keeps reading after the limit so the stream is drained, but stores nothing more
				int length = this.limit - this.buffer.length();
				if (length <= 0) {
					this.truncated = true;
				} else if (read <= length) {
					this.buffer.append(chunk, 0, read);
				} else {
					// Example: limit 100, buffer already holding 90, read of 30 gives length 10,
					// so only the first 10 chars are kept and truncated is set.
					this.buffer.append(chunk, 0, length);
					this.truncated = true;
				}
			}
		} catch (Throwable error) {
			try {
				throw error;
			} finally {
				// Closes the reader and attaches any close failure to the original error as
				// suppressed, then the error propagates.
				ServerUtil.closeWithSuppressed(inputStreamReader, error);
			}
		}
		// On the normal path the reader is closed here, after the loop has run to end of stream.
		inputStreamReader.close();
	}
}
