package app.postgres;

import android.util.Log;

import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.reflect.KClass;

import fileio.FileUtils;
import functions.ValueFormatter;
import runtime.Checks;
import text.MappedSequence;
import text.StringUtils;
import compat.SuppressedReflect;
import platform.SdkLevel;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Locale;

public abstract class ServerUtil {
	public static void appendFormatted(StringBuilder sb, Object value, ValueFormatter formatter) throws IOException {
		if (formatter != null) {
			sb.append((CharSequence) formatter.format(value));
			return;
		}

		if (!(value == null ? true : value instanceof CharSequence)) {
			if (value instanceof Character) {
				sb.append(((Character) value).charValue());
				return;
			}
			sb.append((CharSequence) String.valueOf(value));
			return;
		}

		sb.append((CharSequence) value);
	}

	public static final void closeWithSuppressed(Closeable closeable, Throwable cause) throws IOException, IllegalAccessException, InvocationTargetException {
		if (closeable != null) {
			if (cause == null) {
				closeable.close();
				return;
			}
			try {
				closeable.close();
			} catch (Throwable closeError) {
				if (cause != closeError) {
					// Older platforms lack addSuppressed, so it is called through reflection there
					Integer sdkInt = SdkLevel.sdkInt;
					if (sdkInt != null && sdkInt.intValue() < 19) {
						Method method = SuppressedReflect.addSuppressedMethod;
						if (method != null) {
							method.invoke(cause, closeError);
							return;
						}
						return;
					}
					cause.addSuppressed(closeError);
				}
			}
		}
	}

	public static int clampInt(int value, int min, int max) {
		if (min > max) {
			throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max + " is less than minimum " + min + ".");
		}
		if (value < min) {
			return min;
		}
		return value > max ? max : value;
	}

	public static final long copyStream(InputStream inputStream, OutputStream outputStream, int bufferSize) throws IOException {
		byte[] buffer = new byte[bufferSize];
		long total = 0;
		int read = inputStream.read(buffer);
		while (read >= 0) {
			outputStream.write(buffer, 0, read);
			total += read;
			read = inputStream.read(buffer);
		}
		return total;
	}

	// Maps known server error messages in the output and log to a diagnosis kind
	public static Diagnosis diagnose(ExecResult r, String log) {
		Checks.checkParam(log, "log");
		String lowerCase = (r.combinedOutput() + "\n" + log).toLowerCase(Locale.ROOT);
		Checks.checkExpr(lowerCase, "toLowerCase(...)");
		return new Diagnosis(!StringUtils.contains(lowerCase, "could not create any unix-domain sockets") && !StringUtils.contains(lowerCase, "could not bind unix address") ? StringUtils.contains(lowerCase, "address already in use") ? DiagnosisKind.PORT_IN_USE : !StringUtils.contains(lowerCase, "could not create shared memory") && !StringUtils.contains(lowerCase, "could not map anonymous shared memory") ? !StringUtils.contains(lowerCase, "permission denied") && !StringUtils.contains(lowerCase, "eacces") ? !StringUtils.contains(lowerCase, "another server might be running") && !StringUtils.contains(lowerCase, "is still in use") ? !StringUtils.contains(lowerCase, "not initialized") && (!StringUtils.contains(lowerCase, "directory") || !StringUtils.contains(lowerCase, "does not exist")) ? !StringUtils.contains(lowerCase, "password authentication failed") && !StringUtils.contains(lowerCase, "no pg_hba.conf entry") ? StringUtils.contains(lowerCase, "no such file or directory") && StringUtils.contains(lowerCase, "/bin/") ? DiagnosisKind.EXEC_NOT_ALLOWED : !StringUtils.contains(lowerCase, "no space left on device") && !StringUtils.contains(lowerCase, "enospc") ? DiagnosisKind.UNKNOWN : DiagnosisKind.DISK_FULL : DiagnosisKind.AUTH_FAILED : DiagnosisKind.NOT_INITIALIZED : DiagnosisKind.ALREADY_RUNNING : DiagnosisKind.PERMISSION_DENIED : DiagnosisKind.SHMEM_FAILED : DiagnosisKind.SOCKET_DENIED, r.combinedOutput());
	}

	public static final Class toBoxedClass(KClass token) {
		Checks.checkParam(token, "<this>");
		Class javaClass = ((ClassBasedDeclarationContainer) token).getJClass();
		if (javaClass.isPrimitive()) {
			switch (javaClass.getName()) {
				case "boolean":
					return Boolean.class;
				case "byte":
					return Byte.class;
				case "short":
					return Short.class;
				case "char":
					return Character.class;
				case "int":
					return Integer.class;
				case "float":
					return Float.class;
				case "long":
					return Long.class;
				case "double":
					return Double.class;
				case "void":
					return Void.class;
			}
		}
		return javaClass;
	}

	public static int initialCapacity(int expectedSize) {
		if (expectedSize < 0) {
			return expectedSize;
		}
		if (expectedSize < 3) {
			return expectedSize + 1;
		}
		if (expectedSize < 1073741824) {
			return (int) ((expectedSize / 0.75f) + 1.0f);
		}
		return Integer.MAX_VALUE;
	}

	public static final String readAll(Reader reader) throws IOException {
		StringWriter stringWriter = new StringWriter();
		char[] buffer = new char[8192];
		int read = reader.read(buffer);
		while (read >= 0) {
			stringWriter.write(buffer, 0, read);
			read = reader.read(buffer);
		}
		String text = stringWriter.toString();
		Checks.checkExpr(text, "toString(...)");
		return text;
	}

	public static void writePostgresConfig(ServerPaths paths, RuntimeConfig options) {
		Checks.checkParam(paths, "paths");
		File dataDir = paths.dataDir;
		if (dataDir.isDirectory()) {
			String socketDirs = options.unixSocket ? "'" + dataDir.getAbsolutePath() + "'" : "''";
			StringBuilder sb = new StringBuilder();
			sb.append("# ------------------------------------------------------------------\n");
			sb.append("# Generated by BelvaTro. Do not edit: rewritten on every start.\n");
			sb.append("# ------------------------------------------------------------------\n");
			sb.append("shared_memory_type = mmap\n");
			sb.append("dynamic_shared_memory_type = mmap\n");
			sb.append("unix_socket_directories = " + socketDirs + "\n");
			sb.append("listen_addresses = '" + options.listenAddresses + "'\n");
			sb.append("port = " + options.port + "\n");
			sb.append("max_connections = " + options.maxConnections + "\n");
			sb.append("shared_buffers = " + options.sharedBuffers + "\n");
			sb.append("timezone = 'UTC'\n");
			sb.append("# Planner / memory tuning scaled to the device RAM (see PgTuning).\n");
			int memoryMb = options.ramMb;
			sb.append("effective_cache_size = " + (memoryMb <= 0 ? 512 : clampInt(memoryMb / 2, 256, 4096)) + "MB\n");
			sb.append("work_mem = " + (memoryMb < 1536 ? 2 : memoryMb < 3072 ? 4 : 16) + "MB\n");
			sb.append("maintenance_work_mem = " + (memoryMb < 1536 ? 16 : memoryMb < 3072 ? 32 : memoryMb < 4096 ? 64 : 128) + "MB\n");
			if (memoryMb < 3072) {
				sb.append("autovacuum_work_mem = 8MB\n");
				sb.append("autovacuum_max_workers = 1\n");
				sb.append("temp_buffers = 2MB\n");
				sb.append("hash_mem_multiplier = 1.0\n");
				sb.append("max_parallel_workers = 0\n");
				sb.append("max_parallel_maintenance_workers = 0\n");
			}
			sb.append("random_page_cost = 1.1\n");
			sb.append("jit = off\n");
			sb.append("max_parallel_workers_per_gather = " + (memoryMb < 6144 ? 0 : 2) + "\n");
			sb.append("checkpoint_timeout = 15min\n");
			sb.append("max_wal_size = 1GB\n");
			sb.append("min_wal_size = 128MB\n");
			sb.append("checkpoint_completion_target = 0.9\n");
			sb.append("logging_collector = off\n");
			sb.append("log_destination = stderr\n");
			sb.append("log_line_prefix = '%m [%p] '\n");
			sb.append("log_connections = " + "off" + "\n");
			sb.append("# Android has no /etc/localtime and no locale database; the builtin\n");
			sb.append("# provider with C.UTF-8 is the only predictable choice.\n");
			sb.append("lc_messages = 'C.UTF-8'\n");
			sb.append("lc_monetary = 'C.UTF-8'\n");
			sb.append("lc_numeric = 'C.UTF-8'\n");
			sb.append("lc_time = 'C.UTF-8'\n");
			sb.append("default_text_search_config = 'pg_catalog.english'\n");
			String config = sb.toString();
			Checks.checkExpr(config, "toString(...)");
			FileUtils.writeText(new File(dataDir, "belvatro.conf"), config);
			File file = new File(dataDir, "postgresql.conf");
			if (file.isFile()) {
				// Append the include only if postgresql.conf does not mention it yet
				MappedSequence split = StringUtils.splitLines(FileUtils.readText(file));
				MappedSequence lineSource = (MappedSequence) split.source;
				Iterator lineIterator = lineSource.iterator();
				while (lineIterator.hasNext()) {
					String line = (String) split.mapper.invoke(lineIterator.next());
					if (Checks.equal(StringUtils.trim(line).toString(), "include 'belvatro.conf'") || Checks.equal(StringUtils.trim(line).toString(), "#include 'belvatro.conf'")) {
						return;
					}
				}
				FileUtils.appendText(file, "\n# BelvaTro overrides\ninclude 'belvatro.conf'\n");
				Log.i("PgConfig", "added include of belvatro.conf to postgresql.conf");
			}
		}
	}
}
