/*
 * A single eagerly created instance, reached through getInstance, carries the open session's user
 * id; clear resets that id to null, after which getActiveUserId returns null.
 */
package app.crypto;

/**
 * The user whose session is open, if any; cleared when that user is deleted.
 */
public class ActiveSession {
    private static final ActiveSession instance = new ActiveSession();

    private String activeUserId;

    public static ActiveSession getInstance() {
        return instance;
    }

    public String getActiveUserId() {
        return activeUserId;
    }

    public void clear() {
        activeUserId = null;
    }
}
