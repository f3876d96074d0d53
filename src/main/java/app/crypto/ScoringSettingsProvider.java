/*
 * A process-wide singleton that wraps a user's policy in a new ScoringSettings on each call. It
 * returns null when findUserByName finds no user for the id or the user has no policy.
 */
package app.crypto;

/**
 * Scoring settings per user: those of the user's stored policy (key_gib), if it has one.
 */
public class ScoringSettingsProvider {
    private static final ScoringSettingsProvider instance = new ScoringSettingsProvider();

    public static ScoringSettingsProvider getInstance() {
        return instance;
    }

    public ScoringSettings getSettings(String userId) {
        PCUser user = PCUsersManager.findUserByName(userId);
        if (user == null || user.policy == null) {
            return null;
        }
        ScoringSettings settings = new ScoringSettings();
        settings.setScoring(user.policy);
        return settings;
    }
}
