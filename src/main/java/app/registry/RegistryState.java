/*
 * Holds one static int, which is 0 until something assigns it.
 */
package app.registry;

public final class RegistryState {
    /**
     * Read by NullCallable; the read is what initializes this class.
     */
    public static int state;
}
