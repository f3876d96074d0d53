/*
 * Couples one request with the Thread that runs it; the thread is fixed at construction and cancel
 * does nothing but interrupt it.
 */
package app.crypto;

/**
 * The handle of a running request: cancelling it interrupts the request's thread, and the
 * request then ends as TaskCancelled.
 */
public class ApiResponse {
    public final Thread thread;

    public ApiResponse(Thread thread) {
        this.thread = thread;
    }

    public void cancel() {
        thread.interrupt();
    }
}
