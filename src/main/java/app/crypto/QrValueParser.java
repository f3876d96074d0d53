package app.crypto;

import java.util.UUID;

/**
 * A user from a QR code's text, one value a line (6 to 9 lines):
 * 0: 201 or 202 (the two user codes, read alike); 1: user id; 2: system id; 3: expiry date, as
 * PcSyncHelper.parseDate reads it; 4: the activation-encrypted keys (kHmac then kAuth), base64;
 * 5: the flags, a decimal bit mask; then, optional: 6: the server address, 7: the credentials
 * salt (base64, for online users), 8: the suggested user name.
 */
public class QrValueParser implements UserParser {

    @Override
    public PCUser parse(String text) {
        try {
            // Windows line ends are turned into plain ones first, so splitting on "\n" alone
            // works. split drops trailing empty strings, so six lines followed by blank ones give
            // only six elements.
            String[] lines = text.replaceAll("\r\n", "\n").split("\n");
            int code = Integer.parseInt(lines[0].trim());
            if (code != PcSyncHelper.USER_CODE_PRIMARY && code != PcSyncHelper.USER_CODE_SECONDARY) {
                PcLogger.error("PCQrValueParser", "Not a user code: " + lines[0]);
                return null;
            }
            PCUser user = new PCUser();
            user.userId = lines[1].trim();
            user.accountId = lines[2].trim();
            user.createdAt = PcSyncHelper.parseDate(lines[3].trim());
            user.setRawKeys(HexUtils.base64Decode(lines[4].trim()));
            // Text with fewer than six lines throws ArrayIndexOutOfBoundsException here or
            // earlier, and the catch turns that into null.
            user.flags = NetworkUtils.parseIntDigits(lines[5]);
            if (lines.length > 6 && !lines[6].trim().isEmpty()) {
                user.alias = lines[6].trim();
            }
            if (lines.length > 7 && !lines[7].trim().isEmpty()) {
                user.tokenB = lines[7].trim();
            }
            if (lines.length > 8) {
                user.suggestedUserName = lines[8].trim();
            }
            user.userState = PCUser.UserState.NOT_ACTIVATED;
            // A new random seed is made on every parse, so two parses of the same text give
            // different handleSeed values.
            user.handleSeed = UUID.randomUUID().toString();
            return user;
        } catch (Exception e) {
            PcLogger.errorWithThrowable("PCQrValueParser", "Cannot parse PCUser from QR value", e);
            return null;
        }
    }
}
