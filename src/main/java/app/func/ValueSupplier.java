package app.func;

/**
 * Hands out one value.
 */
public interface ValueSupplier<T> {
    T get();
}
