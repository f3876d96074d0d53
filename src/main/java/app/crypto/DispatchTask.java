package app.crypto;

import app.errors.ConfirmCallback;
import app.errors.KeyGenerator;

import java.util.List;

/**
 * Runnable wrapper that defers TransactionsManager.confirmTransactions until run() is called.
 */
public final class DispatchTask implements Runnable {
	public ExtendedAuthOptions handler;
	public final PCUser user;
	public final KeyGenerator request;
	public final List items;
	public final ConfirmCallback callback;

	public DispatchTask(PCUser user, KeyGenerator request,  List items, ConfirmCallback callback, ExtendedAuthOptions handler) {
		this.user = user;
		this.request = request;
		this.items = items;
		this.callback = callback;
		this.handler = handler;
	}

    @Override
    public final void run() {
        // handler is read at run time, so its value is whatever is assigned before run() executes.
        TransactionsManager.confirmTransactions(user, request, items, callback, handler);
    }
}
