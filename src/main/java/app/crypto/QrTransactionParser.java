/*
 * Turns a newline-separated QR payload into a text PCTransaction. Header lines after the first set
 * the label, alias, id, origin and code length, and the last line supplies the text. Null, empty
 * or unparsable input yields null.
 */
package app.crypto;

import app.errors.PCKey;

public class QrTransactionParser implements TransactionLookup {

  private static final String NEW_LINE_CHAR = "\n";

  public QrTransactionParser() {
  }

  @Override
  public PCTransaction parse(String qrTransactionData) {
    if (qrTransactionData != null && !qrTransactionData.isEmpty()) {
      try {
        PCTransaction pcTransaction = new PCTransaction();
        // The limit of 7 keeps any further newlines inside the last part, and trailing empty lines
        // are kept. The first part is never read.
        String[] strings = qrTransactionData.split(NEW_LINE_CHAR, 7);

        for (int i = 0; i < strings.length; i++) {
          switch (i) {
            case 1:
              pcTransaction.label = strings[i].trim();
              break;
            case 2:
              pcTransaction.alias = strings[i].trim();
              break;
            case 3:
              pcTransaction.transactionId = strings[i].trim();
              break;
            case 4:
              // A value of 1 selects the first connection type, any other value the second one
              pcTransaction.origin = PCTransaction.ConnectionType.values()[NetworkUtils.parseIntDigits(strings[i].trim()) - 1 == 0 ? 0 : 1];
              break;
            case 5:
              pcTransaction.confirmCodeLength = NetworkUtils.parseIntDigits(strings[i].trim());
              break;
          }
        }

        pcTransaction.dataType = PCTransaction.DataType.Text;
        pcTransaction.textRenderType = PCKey.raw;
        // With all 7 parts, "x\nL\nA\nT\n1\n6\nhi\nthere" gives the text "hi\nthere". With fewer
        // parts, the last header line is also used, untrimmed, as the text.
        pcTransaction.text = strings[strings.length - 1];
        return pcTransaction;
      } catch (Exception e) {
        PcLogger.errorWithThrowable("PCTransactionImportFromQRValue", "Caught exception while parsing transaction", e);
      }
    }

    return null;
  }
}
