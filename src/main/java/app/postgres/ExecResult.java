/*
 * Immutable outcome of running an external process: the exit code, the captured stdout and stderr,
 * and flags for a timeout and for truncated capture. isSuccess requires exit code 0 with no
 * timeout, so truncated capture alone still counts as success. equals, hashCode and toString all
 * cover the same five fields.
 */
package app.postgres;

import runtime.Checks;
import text.StringUtils;

public final class ExecResult {
   public final int exitCode;
   public final String stdout;
   public final String stderr;
   public final boolean timedOut;
   public final boolean captureTruncated;

   public ExecResult(int exitCode, String stdout, String stderr, boolean timedOut, boolean captureTruncated) {
      Checks.checkNotNullParameter(stderr, "stderr");
      this.exitCode = exitCode;
      this.stdout = stdout;
      this.stderr = stderr;
      this.timedOut = timedOut;
      this.captureTruncated = captureTruncated;
   }

   /**
    * Joins trimmed stdout and trimmed stderr with a newline and drops any blank part. For example,
    * "a\n" and "err" give "a\nerr"; two blank streams give "".
    */
   public final String combinedOutput() {
      StringBuilder builder = new StringBuilder();
      String out = this.stdout;
      if (!StringUtils.isBlank(out)) {
         builder.append(StringUtils.trim(out).toString());
      }

      String err = this.stderr;
      if (!StringUtils.isBlank(err)) {
         if (builder.length() > 0) {
            builder.append('\n');
         }

         builder.append(StringUtils.trim(err).toString());
      }

      String combined = builder.toString();
      Checks.checkNotNullExpressionValue(combined, "toString(...)");
      return combined;
   }

   public final boolean isSuccess() {
      // A timed-out process fails even when its exit code is 0.
      return this.exitCode == 0 && !this.timedOut;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ExecResult)) {
         return false;
      } else {
         ExecResult result = (ExecResult)other;
         if (this.exitCode != result.exitCode) {
            return false;
         } else if (!Checks.areEqual(this.stdout, result.stdout)) {
            return false;
         } else if (!Checks.areEqual(this.stderr, result.stderr)) {
            return false;
         } else if (this.timedOut != result.timedOut) {
            return false;
         } else {
            return this.captureTruncated == result.captureTruncated;
         }
      }
   }

   @Override
   public final int hashCode() {
      // The fields are folded in declaration order with multiplier 31. The flags use 1231 and
      // 1237, the values Boolean.hashCode gives for true and false.
      int hash = this.exitCode * 31;
      hash = (this.stdout.hashCode() + hash) * 31;
      return ((this.stderr.hashCode() + hash) * 31 + (this.timedOut ? 1231 : 1237)) * 31 + (this.captureTruncated ? 1231 : 1237);
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("ExecResult(exitCode=");
      builder.append(this.exitCode);
      builder.append(", stdout=");
      builder.append(this.stdout);
      builder.append(", stderr=");
      builder.append(this.stderr);
      builder.append(", timedOut=");
      builder.append(this.timedOut);
      builder.append(", captureTruncated=");
      builder.append(this.captureTruncated);
      builder.append(')');
      return builder.toString();
   }
}
