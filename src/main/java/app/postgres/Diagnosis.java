/*
 * Pairs a DiagnosisKind with the raw output text it was derived from. Two diagnoses are equal only
 * when both kind and raw text match.
 */
package app.postgres;

import runtime.Checks;

public final class Diagnosis {
    public final DiagnosisKind kind;
    public final String raw;

    public Diagnosis(DiagnosisKind kind, String raw) {
        this.kind = kind;
        this.raw = raw;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Diagnosis)) {
            return false;
        }
        Diagnosis diagnosis = (Diagnosis) obj;
        return this.kind == diagnosis.kind && Checks.equal(this.raw, diagnosis.raw);
    }

    @Override
    public final int hashCode() {
        // Calls methods on both fields, so kind and raw must be non-null before hashing.
        return this.raw.hashCode() + (this.kind.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Diagnosis(kind=" + this.kind + ", raw=" + this.raw + ")";
    }
}
