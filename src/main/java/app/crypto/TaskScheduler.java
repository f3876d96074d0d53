/*
 * Starts each request's thread with its priority and keeps that request's ApiResponse, keyed by
 * thread id, until the thread removes it.
 */
package app.crypto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts the requests' threads and keeps the handles of those still running.
 */
public class TaskScheduler {
    /**
     * A concurrent map is used because request threads remove their own entries while other
     * threads add new ones.
     */
    public static final Map<Long, ApiResponse> running = new ConcurrentHashMap<>();

    /**
     * The version probe runs first, since every other request waits for it.
     */
    public static int priorityFor(ApiRequest.ApiMethod method) {
        return method == ApiRequest.ApiMethod.METHOD_HEALTH_CHECK ? Thread.MAX_PRIORITY : Thread.NORM_PRIORITY;
    }

    public static ApiResponse submit(Thread thread, int priority) {
        ApiResponse task = new ApiResponse(thread);
        thread.setPriority(priority);
        // The entry goes in before start, so a thread that finishes at once still finds its id to
        // remove.
        running.put(thread.getId(), task);
        thread.start();
        return task;
    }

    /**
     * Called by a request's thread once its answer is in: the request is no longer running.
     */
    public static void unregisterThread(long threadId) {
        running.remove(threadId);
    }
}
