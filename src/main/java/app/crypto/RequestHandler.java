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
 * PcNetError(7) to the given listener. Implementers must supply onResult and may override any of
 * the others.
 */
public interface RequestHandler {

    void onResult(InteractionManager.InteractionCallback callback);

    default void onFailure(PCUser user, PCEvent event, EventListener listener) {

        // The listener is called from the posted task, so the caller returns before the error
        // reaches it. A null listener fails inside that task, not at this call.
        SdkManager.runOnMainThread(() -> {
            reportTimeout(listener);
        });
    }

    default void onError(PCUser user, CredentialsListener listener) {

        SdkManager.runOnMainThread(() -> {
            reportMissing(listener);
        });
    }

    default void onTextFailure(PCUser user, String inputData, ConfirmData confirmData, String status, EventListener listener) {

        SdkManager.runOnMainThread(() -> {
            reportUnavailable(listener);
        });
    }

    default void onConflict(PCUser user, String inputData, TransactionDataListener listener) {

        SdkManager.runOnMainThread(() -> {
            reportConflict(listener);
        });
    }

    default void onExpired(PCUser user, TransactionListListener listener) {

        SdkManager.runOnMainThread(() -> {
            reportExpired(listener);
        });
    }

    /**
     * Both length bounds default to 0. Subclasses such as CodeGenerationConfig override them.
     */
    default int getMaxLength() {
        return 0;
    }

    default void onInvalid(PCUser user, String inputData, CredentialsListener listener) {

        SdkManager.runOnMainThread(() -> {
            reportDenied(listener);
        });
    }

    default void onInvalidField(PCUser user, String message, CredentialsListener listener) {

        SdkManager.runOnMainThread(() -> {
            reportInvalid(listener);
        });
    }

    default int getMinLength() {
        return 0;
    }

    default void onUnavailable(PCUser user, String inputData, DeclineData declineData, EventListener listener) {

        SdkManager.runOnMainThread(() -> {
            reportFailure(listener);
        });
    }

    default void onRejected(PCUser user, PCTransaction transaction, ProgressListener listener) {

        SdkManager.runOnMainThread(() -> {
            reportRejected(listener);
        });
    }

    default void onLocked(PCUser user, String message, PushProvider request, KeyGenerator extraData, RegistrationListener listener) {

        SdkManager.runOnMainThread(() -> {
            reportLocked(listener);
        });
    }

    default void onMissing(PCUser user, String inputData, CredentialsListener listener) {

        SdkManager.runOnMainThread(() -> {
            reportCancel(listener);
        });
    }

    enum HttpMethod {
        GET,
        POST,
        PATCH
    }

    @SuppressLint("DefaultLocale")
    default String getRequestName() {
        // The version suffix is the minimum length. For example, getMinLength() of 3 gives
        // "jsonrequest_v3", and the default gives "jsonrequest_v0".
        return String.format("jsonrequest_v%d", getMinLength());
    }

    /**
     * All reporters send the same PcNetError(7). EventListener and ProgressListener take a null
     * first argument in that position.
     */
    static void reportFailure(EventListener listener) {
        listener.onError(null, new PcNetError(7));
    }

    static void reportCancel(CredentialsListener listener) {
        listener.onError(new PcNetError(7));
    }

    static void reportExpired(TransactionListListener listener) {
        listener.onError(new PcNetError(7));
    }

    static void reportRejected(ProgressListener listener) {
        listener.onError(null, new PcNetError(7));
    }

    static void reportDenied(CredentialsListener listener) {
        listener.onError(new PcNetError(7));
    }

    static void reportTimeout(EventListener listener) {
        listener.onError(null, new PcNetError(7));
    }

    static void reportLocked(RegistrationListener listener) {
        listener.onError(new PcNetError(7));
    }

    static void reportUnavailable(EventListener listener) {
        listener.onError(null, new PcNetError(7));
    }

    static void reportInvalid(CredentialsListener listener) {
        listener.onError(new PcNetError(7));
    }

    static void reportConflict(TransactionDataListener listener) {
        listener.onError(new PcNetError(7));
    }

    static void reportMissing(CredentialsListener listener) {
        listener.onError(new PcNetError(7));
    }


}
