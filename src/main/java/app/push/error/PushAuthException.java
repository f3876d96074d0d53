/*
 * Checked exception with no fields, for authentication failures in push.
 */
package app.push.error;

public final class PushAuthException extends Exception {}
