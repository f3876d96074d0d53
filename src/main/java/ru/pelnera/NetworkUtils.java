/*
 * Two network helpers: one maps a Wi-Fi frequency to its channel, the other formats an interface's
 * hardware address.
 */
package ru.pelnera;

import java.net.NetworkInterface;

public class NetworkUtils {

    /**
     * Wi-Fi channel of a frequency in MHz: 2.4 GHz channels 1-14, 5 GHz and 6 GHz channels.
     * Any other frequency gives -1.
     */
    public static int freqToChannel(int freq) {
        if (freq == 2484) return 14;
        // Example: 2412 gives 1 and 2437 gives 6. 2484 is handled above because it is not 5 MHz
        // past channel 13.
        if (freq >= 2412 && freq < 2484) return (freq - 2407) / 5;
        // Example: 5180 gives (5180 - 5000) / 5 = 36.
        if (freq >= 4910 && freq <= 5895) return (freq - 5000) / 5;
        if (freq == 5935) return 2;
        // Example: 5955 gives 1 and 7115 gives 233.
        if (freq >= 5955 && freq <= 7115) return (freq - 5950) / 5;
        return -1;
    }

    /**
     * The hardware address of the named interface as "02:AB:...", or null when the interface is
     * missing, has no address or cannot be read.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            NetworkInterface ni = NetworkInterface.getByName(interfaceName);
            byte[] mac = ni == null ? null : ni.getHardwareAddress();
            if (mac == null || mac.length == 0) {
                return null;
            }
            StringBuilder result = new StringBuilder();
            for (byte b : mac) {
                if (result.length() > 0) result.append(':');
                // Java's formatter prints a negative byte as its unsigned value, so (byte) 0xAB
                // gives "AB" with no sign.
                result.append(String.format("%02X", b));
            }
            return result.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
