package runtime;

/**
 * A reference to a method bound to a receiver: the number of parameters, the receiver, the class
 * that declares the method, its name and JVM signature.
 */
public abstract class BoundMethodRef {
    public final int arity;
    public final Object receiver;
    public final Class owner;
    public final String name;
    public final String signature;

    public BoundMethodRef(int arity, Object receiver, Class owner, String name, String signature) {
        this.arity = arity;
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
    }
}
