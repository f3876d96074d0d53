/*
 * Builds a PCUser from an XML string by walking pull-parser events. Each start tag records the
 * current element name, and the text that follows is routed by that name into a user field or into
 * a bit of the flags word. After the walk, the user is marked NOT_ACTIVATED and given a fresh
 * random handle seed. Null or empty input returns null, and so does any exception, which is logged
 * first.
 */
package app.crypto;

import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;

public class UserXmlParser implements UserParser {

    public static final String TAG = "g0";

    @Override
    public PCUser parse(String xml) {
        if (xml == null || xml.isEmpty()) {
            return null;
        }
        try {
            // Strips every space, LF and CR from the whole string, including inside text values,
            // so "a b" under userId arrives as "ab"; tabs are kept.
            xml = xml.trim().replaceAll(" ", "").replaceAll("\n", "").replaceAll("\r", "");
            XmlPullParser parser = NetworkUtils.createXmlParser(xml);
            // Starts empty, so text before any start tag matches no branch; it is not cleared at
            // end tags, so the last opened element name persists.
            String currentElement = "";
            PCUser user = new PCUser();
            user.userType = 0;
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (parser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        currentElement = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        // Tag names match case-insensitively; if an element repeats, its later
                        // text overwrites the earlier value.
                        if (currentElement.equalsIgnoreCase("userId")) {
                            user.userId = parser.getText();
                        } else if (currentElement.equalsIgnoreCase("expDate")) {
                            user.createdAt = PcSyncHelper.parseDate(parser.getText());
                        }else if (currentElement.equalsIgnoreCase("encryptedKey")) {
                            byte[] encrypted = HexUtils.base64Decode(parser.getText());
                            user.setRawKeys(encrypted);
                        } else if (currentElement.equalsIgnoreCase("systemId")) {
                            user.accountId = parser.getText();
                        } else if (currentElement.equalsIgnoreCase("withFingerPrint")) {
                            // withFingerPrint goes both to fingerprintSet and to bit 0 of flags.
                            user.fingerprintSet = NetworkUtils.parseBoolean(parser.getText());
                            user.flags = BitFlags.setBit0(user.flags, user.fingerprintSet);
                        } else if (currentElement.equalsIgnoreCase("collectDeviceInfo")) {
                            // Flag bits written here: 0 fingerprint, 1 collectEvent, 2
                            // collectDeviceInfo, 3 SIM info, 4 location, and 7 and 8 for the two
                            // deny options; bits 5 and 6 are not touched.
                            user.flags = BitFlags.setBit2(user.flags, NetworkUtils.parseBoolean(parser.getText()));
                        } else if (currentElement.equalsIgnoreCase("collectEvent")) {
                            user.flags = BitFlags.setBit1(user.flags, NetworkUtils.parseBoolean(parser.getText()));
                        } else if (currentElement.equalsIgnoreCase("collectDeviceSIMInfo")) {
                            user.flags = BitFlags.setBit3(user.flags, NetworkUtils.parseBoolean(parser.getText()));
                        } else if (currentElement.equalsIgnoreCase("collectDeviceLocation")) {
                            user.flags = BitFlags.setBit4(user.flags, NetworkUtils.parseBoolean(parser.getText()));
                        } else if (currentElement.equalsIgnoreCase("denyStoreWithOSProtection")) {
                            user.flags = BitFlags.setBit7(user.flags, NetworkUtils.parseBoolean(parser.getText()));
                        } else if (currentElement.equalsIgnoreCase("denyRenewPublicKey")) {
                            user.flags = BitFlags.setBit8(user.flags, NetworkUtils.parseBoolean(parser.getText()));
                        } else if (currentElement.equalsIgnoreCase("interactionExternalURL")) {
                            user.alias = parser.getText();
                        } else if (currentElement.equalsIgnoreCase("passPolicy")) {
                            int policy = NetworkUtils.parseIntDigits(parser.getText());
                            // Only the digits of passPolicy are parsed, and the result is written
                            // through setPasswordPolicy.
                            user.flags = BitFlags.setPasswordPolicy(user.flags, policy);
                        }
                }
                // Advances after each event is handled; the loop ends once next() reaches
                // END_DOCUMENT.
                parser.next();
            }
            // State and seed are set regardless of the XML content, so parsing the same input
            // twice gives users with different handleSeed values.
            user.userState = PCUser.UserState.NOT_ACTIVATED;
            user.handleSeed = UUID.randomUUID().toString();
            return user;
        }
        catch (Exception e) {
            // Any failure, from the parser or from a field conversion, is logged and reported as
            // null, the same result as empty input.
            PcLogger.errorWithThrowable(TAG, "Cannot parse PCUser from XML", e);
            return null;
        }
    }
}
