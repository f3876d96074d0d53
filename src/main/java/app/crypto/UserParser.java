/*
 * Single-method contract that maps a text payload to a PCUser.
 */
package app.crypto;

public interface UserParser {
    PCUser parse(String json);
}
