/*
 * Lists the rendering types; raw is the only one.
 */
package app.errors;

/**
 * How a transaction's text or snippet is rendered, as the server's *_render_type names it.
 */
public enum PCKey {
    raw
}
