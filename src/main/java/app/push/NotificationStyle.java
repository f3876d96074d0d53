/*
 * Two notification display styles, listed in declaration order by all().
 */
package app.push;

public enum NotificationStyle {

    BIG_PICTURE(),
    LARGE_ICON();

    public static NotificationStyle[] all() {
        return new NotificationStyle[] { BIG_PICTURE, LARGE_ICON };
    }
}
