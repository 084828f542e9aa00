/*
 * Immutable value holding one statement's outcome: the column list, the row list, an optional
 * server message and a flag saying the row set was cut short. Equality and hashing compare all
 * four fields. A second constructor takes a bitmask that resets fields to defaults before
 * delegating to the main constructor.
 */
package app.postgres;

import runtime.Checks;

import java.util.List;

public final class QueryResult {
    public final List columns;
    public final String message;
    public final List rows;
    public final boolean truncated;

    /**
     * Columns and rows must be non-null, because hashCode calls hashCode on both without a null
     * check; message may be null.
     */
    public QueryResult(List columns, List rows, String message, boolean truncated) {
        Checks.checkNotNullParameter(columns, "columns");
        Checks.checkNotNullParameter(rows, "rows");
        this.columns = columns;
        this.rows = rows;
        this.message = message;
        this.truncated = truncated;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof QueryResult)) {
            return false;
        }
        QueryResult queryResult = (QueryResult) other;
        return Checks.areEqual(this.columns, queryResult.columns) && Checks.areEqual(this.rows, queryResult.rows) && Checks.areEqual(this.message, queryResult.message) && this.truncated == queryResult.truncated;
    }

    @Override
    public final int hashCode() {
        int hashCode = this.columns.hashCode() * 31;
        return ((this.message == null ? 0 : this.message.hashCode()) + ((this.rows.hashCode() + hashCode) * 31)) * 31 + (this.truncated ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        return "QueryResult(columns=" + this.columns + ", rows=" + this.rows + ", message=" + this.message + ", truncated=" + this.truncated + ")";
    }

    /**
     * Bit 4 drops the message and bit 8 forces truncated to false; e.g. defaults 12 gives a null
     * message and false, whatever was passed.
     */
    public QueryResult(List columns, List rows, String message, boolean truncated, int defaults) {
        this(columns, rows, (defaults & 4) != 0 ? null : message, (defaults & 8) != 0 ? false : truncated);
    }
}
