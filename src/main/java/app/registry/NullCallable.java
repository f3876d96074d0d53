package app.registry;

import java.util.concurrent.Callable;

public final class NullCallable implements Callable {
    public static final NullCallable INSTANCE = new NullCallable();

    /**
     * Always returns null; a call only forces RegistryState to initialize.
     */
    @Override public final Object call() {
        // Reading the static field forces RegistryState to be initialized.
        int state = RegistryState.state;
        return null;
    }
}
