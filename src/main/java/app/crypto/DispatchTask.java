package app.crypto;

import app.errors.ConfirmCallback;
import app.errors.KeyGenerator;

import java.util.List;

/**
 * Runnable wrapper that defers TransactionsManager.confirmTransactions until run() is called.
 */
public final class DispatchTask implements Runnable {
	public ExtendedAuthOptions extendedAuth;
	public final PCUser user;
	public final KeyGenerator keysProcessor;
	public final List transactions;
	public final ConfirmCallback callback;

	public DispatchTask(PCUser user, KeyGenerator keysProcessor,  List transactions, ConfirmCallback callback, ExtendedAuthOptions extendedAuth) {
		this.user = user;
		this.keysProcessor = keysProcessor;
		this.transactions = transactions;
		this.callback = callback;
		this.extendedAuth = extendedAuth;
	}

    @Override
    public final void run() {
        // extendedAuth is read at run time, so its value is whatever is assigned before run() executes.
        TransactionsManager.confirmTransactions(user, keysProcessor, transactions, callback, extendedAuth);
    }
}
