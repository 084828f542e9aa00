package reflect;

/** Stands for a class at run time. */
public interface ClassToken {
}
