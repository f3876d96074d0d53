/*
 * Describes the requests a server interactor can make on behalf of a user, from registration and
 * credentials to transaction fetch, confirm and decline. None of the default bodies sends anything
 * over the network, so a handler that overrides only requestApiVersion fails every other request
 * through its listener. The error reaches the listener inside the posted runnable rather than
 * directly from the calling method. getApiPath derives the request path from getRequestVersion,
 * which ties the path to whatever version an implementation reports.
 */
package app.crypto;

import android.annotation.SuppressLint;

import app.errors.PcNetError;
import app.errors.CredentialsListener;
import app.errors.EventListener;
import app.errors.KeyGenerator;
import app.errors.ProgressListener;
import app.errors.RegistrationListener;
import app.errors.TransactionDataListener;
import app.errors.TransactionListListener;

/**
 * Default handlers post to the main thread through SdkManager.runOnMainThread and report
 * PcNetError(7) to the given listener. Implementers must supply requestApiVersion and may override any of
 * the others.
 */
public interface RequestHandler {

    /**
     * Abstract, so every implementation must supply it; its result comes back only through the
     * callback.
     */
    void requestApiVersion(InteractionManager.InteractionCallback callback);

    /**
     * onError is called from inside the runnable and never directly by this method, so callers
     * should not rely on a response having arrived when it returns.
     */
    default void sendEvent(PCUser user, PCEvent event, EventListener listener) {

        SdkManager.runOnMainThread(() -> {
            reportEventNotSupported(listener);
        });
    }

    default void getCredentialsSalt(PCUser user, CredentialsListener listener) {

        SdkManager.runOnMainThread(() -> {
            reportSaltNotSupported(listener);
        });
    }

    /**
     * transactionId, confirmData and sessionId play no part in the default, which fails whatever
     * is passed.
     */
    default void confirmTransaction(PCUser user, String transactionId, ConfirmData confirmData, String sessionId, EventListener listener) {

        SdkManager.runOnMainThread(() -> {
            reportConfirmNotSupported(listener);
        });
    }

    default void fetchTransaction(PCUser user, String transactionId, TransactionDataListener listener) {

        SdkManager.runOnMainThread(() -> {
            reportTransactionNotSupported(listener);
        });
    }

    default void fetchTransactionList(PCUser user, TransactionListListener listener) {

        SdkManager.runOnMainThread(() -> {
            reportTransactionListNotSupported(listener);
        });
    }

    /**
     * Both versions default to 0. The versioned interactors override them.
     */
    default int getApiVersion() {
        return 0;
    }

    default void checkCredentials(PCUser user, String password, CredentialsListener listener) {

        SdkManager.runOnMainThread(() -> {
            reportCheckCredentialsNotSupported(listener);
        });
    }

    default void activateOnline(PCUser user, String activationCode, CredentialsListener listener) {

        SdkManager.runOnMainThread(() -> {
            reportActivateNotSupported(listener);
        });
    }

    /**
     * Drives getApiPath, so an override here also changes the path suffix.
     */
    default int getRequestVersion() {
        return 0;
    }

    default void declineTransaction(PCUser user, String transactionId, DeclineData declineData, EventListener listener) {

        SdkManager.runOnMainThread(() -> {
            reportDeclineNotSupported(listener);
        });
    }

    /**
     * The transaction is not read, and the listener gets only the error, with no progress reports.
     */
    default void downloadTransactionData(PCUser user, PCTransaction transaction, ProgressListener listener) {

        SdkManager.runOnMainThread(() -> {
            reportDownloadNotSupported(listener);
        });
    }

    /**
     * pushToken, pushProvider and keyGenerator are not used by the default, so no key is generated
     * before the error is reported.
     */
    default void registerUser(PCUser user, String pushToken, PushProvider pushProvider, KeyGenerator keyGenerator, RegistrationListener listener) {

        SdkManager.runOnMainThread(() -> {
            reportRegisterNotSupported(listener);
        });
    }

    default void setCredentials(PCUser user, String password, CredentialsListener listener) {

        SdkManager.runOnMainThread(() -> {
            reportSetCredentialsNotSupported(listener);
        });
    }

    enum HttpMethod {
        GET,
        POST,
        PATCH
    }

    @SuppressLint("DefaultLocale")
    default String getApiPath() {
        // The version suffix is the request format. For example, getRequestVersion() of 3 gives
        // "jsonrequest_v3", and the default gives "jsonrequest_v0".
        return String.format("jsonrequest_v%d", getRequestVersion());
    }

    /**
     * All reporters send the same PcNetError(7). EventListener and ProgressListener take a null
     * first argument in that position.
     */
    static void reportDeclineNotSupported(EventListener listener) {
        // Reporters call the listener directly with no thread switch of their own; a null listener
        // throws inside the posted runnable rather than in the caller.
        listener.onError(null, new PcNetError(7));
    }

    static void reportSetCredentialsNotSupported(CredentialsListener listener) {
        listener.onError(new PcNetError(7));
    }

    static void reportTransactionListNotSupported(TransactionListListener listener) {
        listener.onError(new PcNetError(7));
    }

    static void reportDownloadNotSupported(ProgressListener listener) {
        listener.onError(null, new PcNetError(7));
    }

    static void reportCheckCredentialsNotSupported(CredentialsListener listener) {
        listener.onError(new PcNetError(7));
    }

    static void reportEventNotSupported(EventListener listener) {
        listener.onError(null, new PcNetError(7));
    }

    static void reportRegisterNotSupported(RegistrationListener listener) {
        listener.onError(new PcNetError(7));
    }

    static void reportConfirmNotSupported(EventListener listener) {
        listener.onError(null, new PcNetError(7));
    }

    static void reportActivateNotSupported(CredentialsListener listener) {
        listener.onError(new PcNetError(7));
    }

    static void reportTransactionNotSupported(TransactionDataListener listener) {
        listener.onError(new PcNetError(7));
    }

    static void reportSaltNotSupported(CredentialsListener listener) {
        listener.onError(new PcNetError(7));
    }


}
