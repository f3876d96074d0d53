/*
 * Groups an operation id with its transactions and its display settings as public fields.
 */
package app.crypto;

import java.util.List;

import app.errors.PCKey;

public class PCOperation {
    public String operationId;
    public List<PCTransaction> transactions;
    public String appExtra;
    public PCKey descriptionRenderType;
    public boolean extendedCheck;
    public String descriptionText;

    @Override
    public String toString() {
        // This calls transactions.size(), so transactions must be set before printing.
        return "PCOperation { id = " + operationId + "; number of transactions = " + transactions.size() + " }";
    }
}
