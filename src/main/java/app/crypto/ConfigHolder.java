package app.crypto;

/**
 * A {@link PCBaseInfo} that also holds a {@link ConfirmData}.
 */
public final class ConfigHolder extends PCBaseInfo {
    /**
     * Public and never set here, so it stays null until a caller assigns it.
     */
    public ConfirmData config;
}
