package com.belvatro

import android.content.Context
import android.util.Log

/**
 * Runs `psql` against a configured connection.
 *
 * Uses CSV output (`--csv`) so fields are quoted/delimited reliably, then parses it into
 * columns + rows for display. The password is sent via PGPASSWORD and never appears in argv.
 *
 * The psql binary is exec'd via PgRuntime.execWithEnv.
 */
class Psql(private val context: Context) {

    private val runtime = PgRuntime(context)
    private val prefs = Prefs(context)

    /** Result of one statement: a result set OR an affected/command line. */
    data class QueryResult(
        val columns: List<String>,
        val rows: List<List<String?>>,
        val message: String? = null
    ) {
        val isResultSet: Boolean get() = columns.isNotEmpty()
    }

    private fun baseArgs(c: PgConnection): MutableList<String> {
        val a = mutableListOf<String>()
        // -X skips psqlrc files, so user settings cannot change the output format this parser
        // expects.
        a += listOf("-X", "-h", c.host, "-p", c.port.toString(), "-U", c.user, "-d", c.database)
        a += listOf("-v", "ON_ERROR_STOP=1")   // first error stops the string (rest not executed)
        // With this flag psql fails instead of prompting when no password is available.
        a += "--no-password"
        return a
    }

    private fun envFor(c: PgConnection): Map<String, String> = buildMap {
        if (!c.password.isNullOrEmpty()) put("PGPASSWORD", c.password)
        if (c.ssl) put("PGSSLMODE", "require")
        put("PGCLIENTENCODING", "UTF8")
    }

    /** Execute a query/statement. Returns one [QueryResult] per statement's result. */
    fun run(c: PgConnection, sql: String): List<QueryResult> {
        // --csv → CSV output (NULL rendered as nothing).
        // Blank-line separated blocks + printed column-name headers let us split a multi-statement
        // string into individual results instead of dumping them back-to-back.
        val args = baseArgs(c) + listOf("--csv", "-c", sql)
        val r = runtime.execWithEnv("psql", args, envFor(c), 0)
        if (!r.ok) {
            val err = r.stderr.trim().ifBlank { r.stdout.trim() }
            Log.e(TAG, "psql failed: $err")
            return listOf(QueryResult(emptyList(), emptyList(),
                err.ifBlank { "psql exit ${r.exitCode}" }))
        }
        val out = r.stdout
        val results = mutableListOf<QueryResult>()
        for (block in splitBlocks(out)) {
            if (block.isEmpty()) continue
            // A one-line block that reads as a command tag (upper-case words, then counts) is kept
            // as a message; any other is the header of a result with no rows.
            if (block.size == 1 && block[0].matches(Regex("[A-Z]+( [A-Z]+)*( [0-9]+)*"))) {
                results += QueryResult(emptyList(), emptyList(), block[0])     // a -c status line
                continue
            }
            val header = parseCsvLine(block[0])
            val rows = ArrayList<List<String?>>()
            for (i in 1 until block.size) {
                val f = parseCsvLine(block[i])
                // Rows whose field count differs from the header are dropped, not padded.
                if (f.size == header.size) rows += f
            }
            results += QueryResult(header.map { it ?: "" }, rows)
        }
        // Success with no output still yields one result, so run never returns an empty list.
        if (results.isEmpty()) results += QueryResult(emptyList(), emptyList(), "OK")
        return results
    }

    /** Cheap "can we connect" probe. */
    fun test(c: PgConnection): Pair<Boolean, String> {
        // Unaligned, tuples-only output leaves just the version string on stdout.
        val args = baseArgs(c) + listOf("-A", "-t", "-c", "SELECT version()")
        val r = runtime.execWithEnv("psql", args, envFor(c), timeoutSec = 20)
        return if (r.ok) true to r.stdout.trim()
        else false to (r.stderr.trim().ifBlank { r.stdout.trim() }.ifBlank { "exit ${r.exitCode}" })
    }

    /** Group CSV lines into blank-line-separated blocks. */
    private fun splitBlocks(out: String): List<List<String>> {
        val blocks = mutableListOf<MutableList<String>>()
        var cur = mutableListOf<String>()
        // A line ending inside a quoted cell, held until the rest of the cell is joined on.
        var open: String? = null
        for (raw in out.split("\n")) {
            val joined = if (open == null) raw else open + "\n" + raw
            open = null
            // Strip a trailing carriage return so CRLF output splits the same way as LF.
            val line = joined.trimEnd('\r')
            if (line.isBlank()) {
                if (cur.isNotEmpty()) { blocks += cur; cur = mutableListOf() }
            } else if (line.count { it == '"' } % 2 != 0) open = joined
            else cur += line
        }
        if (cur.isNotEmpty()) blocks += cur
        return blocks
    }

    /**
     * Parse one RFC-4180-ish CSV line into fields. An empty field (quoted or not) → null.
     * "" inside quotes is an escaped quote.
     */
    private fun parseCsvLine(line: String): List<String?> {
        val fields = ArrayList<String?>()
        val cur = StringBuilder()
        var inQuotes = false
        var i = 0
        while (i < line.length) {
            val ch = line[i]
            when {
                inQuotes -> when {
                    // Inside quotes, a doubled quote is one literal quote, and i advances an extra
                    // step to consume the pair. For example, a,"b""c", parses to [a, b"c, null].
                    ch == '"' && i + 1 < line.length && line[i + 1] == '"' -> { cur.append('"'); i++ }
                    ch == '"' -> inQuotes = false
                    else -> cur.append(ch)
                }
                else -> when (ch) {
                    '"' -> inQuotes = true
                    ',' -> { fields += cur.toString().ifEmpty { null }; cur.setLength(0) }
                    else -> cur.append(ch)
                }
            }
            i++
        }
        fields += cur.toString().ifEmpty { null }
        return fields
    }

    companion object {
        private const val TAG = "Psql"
        private const val UNIT_SEP = "\u001f"
    }
}
