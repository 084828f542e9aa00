package core;

/** Thrown when a value matches none of the branches of an exhaustive switch. */
public final class UnmatchedBranchException extends RuntimeException {

    public UnmatchedBranchException() {
    }
}
