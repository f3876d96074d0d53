package app.crypto;

import app.errors.SecurityListener;
import app.errors.TransactionCallback;

import java.util.List;

/**
 * Runnable wrapper that defers TransactionsManager.confirmAll until run() is called.
 */
public final class DispatchTask implements Runnable {
	public ConfirmHandler handler;
	public final PCUser user;
	public final SecurityListener request;
	public final List items;
	public final TransactionCallback callback;

	public DispatchTask(PCUser user, SecurityListener request,  List items, TransactionCallback callback, ConfirmHandler handler) {
		this.user = user;
		this.request = request;
		this.items = items;
		this.callback = callback;
	}

    @Override
    public final void run() {
        // handler is read at run time, so its value is whatever is assigned before run() executes.
        TransactionsManager.confirmAll(user, request, items, callback, handler);
    }
}
