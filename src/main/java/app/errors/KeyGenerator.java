/*
 * The interface of the keys processor. requestKeyPair answers through KeyPairCallback, and execute
 * answers through TransactionsCallback for the transactions in both lists.
 */
package app.errors;

import java.util.List;

import app.crypto.PCTransaction;
import app.crypto.PCUser;

/**
 * The keys processor: makes a user's signature key pair, and confirms and declines transactions
 * with the user's keys.
 */
public interface KeyGenerator {
    void requestKeyPair(PCUser user, KeyPairCallback callback);

    void execute(PCUser user, List<PCTransaction> toConfirm, List<PCTransaction> toDecline, TransactionsCallback callback);
}
