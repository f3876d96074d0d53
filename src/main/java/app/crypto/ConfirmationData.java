/*
 * Streams the signed bytes of one transaction as a three-stage ByteSource driven by part. Stage 0
 * emits the leading TLVs and opens the binary file if it is non-empty. Stage 1 returns that file
 * piece by piece. Stage 2 emits the closing TLVs and ends the source. transaction, user, time and
 * reason must be set before the first getBytes, and since part is never reset, an instance serves
 * a single pass.
 */
package app.crypto;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The bytes a transaction's confirmation code and signature cover, as TLVs (TlvEncoder) in this
 * order: 22 system id (label), 18 user id (alias), 21 transaction id (if any), 17 transaction
 * data (the text's UTF-8 bytes, then the binary file's bytes; the length is their total),
 * 35 snippet (if any), 25 the decline reason (declines only), 20 T = time / the user's sign code
 * length. The binary file is read in chunks, so getBytes is called until isValid is false.
 */
public class ConfirmationData extends ByteSource {
    public static final int CHUNK_SIZE = 64 * 1024;

    public PCTransaction transaction;
    public PCUser user;
    public long time;
    public String reason;

    private int part;
    private InputStream file;

    public void setUser(PCUser user) {
        this.user = user;
    }

    public void setTimestamp(long time) {
        this.time = time;
    }

    @Override
    public boolean isValid() {
        // part moves from 0 to 1 (or straight to 2), then to 3; the source stays valid while it is
        // below 3.
        return part < 3;
    }

    @Override
    public byte[] getBytes() {
        try {
            if (part == 0) {
                byte[] text = transaction.text == null ? new byte[0] : transaction.text.getBytes(StandardCharsets.UTF_8);
                long fileLength = transaction.binaryFile == null ? 0 : transaction.binaryFile.length();
                if (fileLength > 0) {
                    file = new FileInputStream(transaction.binaryFile);
                }
                // Stage 1 is skipped when there is no file or the file is empty. For example, text
                // "ab" plus a 100000-byte file gives a transaction-data length of 100002, but only
                // the two text bytes go into this TLV; the file bytes follow in the later calls.
                part = file == null ? 2 : 1;
                // Absent (null) TLVs are left out.
                return NetworkUtils.concatBytes(
                        NetworkUtils.concatBytes(TlvEncoder.encodeSystemId(bytes(transaction.label)), TlvEncoder.encodeUserId(bytes(transaction.alias))),
                        NetworkUtils.concatBytes(TlvEncoder.encodeTransactionId(bytes(transaction.transactionId)), TlvEncoder.encodeTransactionData((int) (text.length + fileLength), text)));
            }
            if (part == 1) {
                byte[] chunk = new byte[CHUNK_SIZE];
                // Each call returns what one read gives, at most 65536 bytes. The call that meets
                // end of stream closes the file and returns null instead of bytes, then moves on
                // to stage 2.
                int read = file.read(chunk);
                if (read > 0) {
                    return Arrays.copyOf(chunk, read);
                }
                file.close();
                part = 2;
                return null;
            }
            part = 3;
            // Integer division turns time into a count of sign-code periods: time 619 with code
            // length 30 gives T = 20.
            long t = time / user.getCodeLength(PCUser.CodeType.PC_CODE_TYPE_SIGN);
            return NetworkUtils.concatBytes(
                    NetworkUtils.concatBytes(TlvEncoder.encodeSnippetData(transaction.getSnippetBytes()), TlvEncoder.encodeTransactionStatus(bytes(reason))),
                    TlvEncoder.encodeTime(HexUtils.longToBytes(t)));
        } catch (IOException e) {
            // A read failure leaves this method as an unchecked exception that names the
            // transaction id, with the IOException as its cause.
            throw new IllegalStateException("Cannot read binary data of transaction " + transaction.transactionId, e);
        }
    }

    /**
     * null stays null, and the encoder then leaves the matching TLV out.
     */
    private static byte[] bytes(String value) {
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }
}
