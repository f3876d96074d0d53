/*
 * Carries one event with a required kind plus an optional free-text message or a map of string
 * parameters. Each constructor sets the type and at most one of message or params, leaving the
 * other null.
 */
package app.crypto;

import java.util.HashMap;

public class PCEvent {
    public String message;
    public EventType type;
    public HashMap<String, String> params;

    /**
     * Each constant is paired with a fixed lower-case key string that getKey returns; for example,
     * PasswordChanged gives "password_changed".
     */
    public enum EventType {
        KeyDeleted("key_deleted"),
        RootDetected("root_detected"),
        HighRiskAppsDetected("high_risk_apps_detected"),
        PasswordCorrect("password_correct"),
        PasswordChanged("password_changed"),
        PasswordIncorrect("password_incorrect");

        private final String key;

        EventType(String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }
    }

    public PCEvent(EventType type) {
        this.type = type;
    }

    public PCEvent(EventType type, String message) {
        this.message = message;
        this.type = type;
    }

    public PCEvent(EventType type, HashMap<String, String> params) {
        this.params = params;
        this.type = type;
    }
}
