/*
 * Checked exception that carries only a message for a failed query.
 */
package app.postgres;

import runtime.Checks;

public final class QueryException extends Exception {
   public QueryException(String message) {
      this(message, 0);
      Checks.checkNotNullParameter(message, "message");
   }

   public QueryException(String message, int flags) {
      super(message);
   }
}
