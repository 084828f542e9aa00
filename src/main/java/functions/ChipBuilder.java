package functions;

/** Builds a chip view labelled {@code label} that runs {@code action} (an Action) when tapped. */
public interface ChipBuilder {

    Object create(Object action, String label);
}
