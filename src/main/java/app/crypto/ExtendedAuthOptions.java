package app.crypto;

/**
 * Options of an extended authentication (a second factor) for signing; the batch signing passes
 * them on, and no option is defined yet.
 */
public class ExtendedAuthOptions {
}
