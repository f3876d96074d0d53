/*
 * Extends the base info with one public DeclineData field, info.
 */
package app.crypto;

public class PCExtendedInfo extends PCBaseInfo {

    public DeclineData info;
}
