/*
 * Holds the outcome of a backup, restore or database creation: a success flag, a required non-null
 * message, and a Uri that backup sets on success and every other path leaves null. Equality and
 * hashing use all three fields.
 */
package app.postgres;

import android.net.Uri;

import runtime.Checks;

public final class BackupResult
{
    public final boolean ok;
    public final String message;
    public final Uri uri;

    public BackupResult(final boolean ok, final String message, final Uri uri) {

        this.ok = ok;
        Checks.checkParameter(message, "message");
        this.message = message;
        this.uri = uri;
    }

    @Override
    public final boolean equals(final Object o) {

        if (this == o) {
            return true;
        }
        if (!(o instanceof BackupResult)) {
            return false;
        }
        final BackupResult other = (BackupResult) o;
        if (this.ok != other.ok) {
            return false;
        }
        if (!Checks.areEqual(this.message, other.message)) {
            return false;
        }
        if (!Checks.areEqual(this.uri, other.uri)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {

        int uriHash = 0;
        int okHash;
        if (this.ok) {
            okHash = 1231;
        } else {
            okHash = 1237;
        }
        // Uses Boolean's hash values 1231 and 1237, combined in field order. For example, ok=true,
        // message hash h and no uri give (h + 1231*31)*31.
        int hash = (this.message.hashCode() + okHash * 31) * 31;
        if (this.uri != null) {
            uriHash = this.uri.hashCode();
        }
        return hash + uriHash;
    }

    @Override
    public final String toString() {

        final var ok = this.ok;
        final String s = this.message;
        final Uri uri = this.uri;
        // The uri prints as null when absent.
        final StringBuilder sb = new StringBuilder("Result(ok=");
        sb.append(ok);
        sb.append(", message=");
        sb.append(s);
        sb.append(", uri=");
        sb.append(uri);
        sb.append(")");
        return sb.toString();
    }
}
