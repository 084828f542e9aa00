package runtime;

import reflect.ClassToken;

/** A class token backed by a Java class. */
public final class ClassRef implements ClassToken {
    private final Class jClass;

    public ClassRef(Class jClass) {
        Checks.checkNotNullParameter(jClass, "jClass");
        this.jClass = jClass;
    }

    public Class javaClass() {
        return this.jClass;
    }
}
