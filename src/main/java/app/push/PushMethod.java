/*
 * Names a fixed set of push operations as enum constants whose identifiers read like method names.
 * The constants carry no data or behaviour of their own, so each one's identity comes only from
 * its name and ordinal. all() hands callers the full set as a fresh array, in the same order as
 * the declaration.
 */
package app.push;

public enum PushMethod {

    /**
     * Constants take lowercase, method-style identifiers, and name() returns each identifier
     * exactly, for example "turnOnPush". Renaming a constant therefore changes any string compared
     * against name().
     */
    turnOnPush(),
    turnOffPush(),
    getId(),
    getAAID(),
    getAppId(),
    getToken(),
    getMultiSenderToken(),
    getCreationTime(),
    getOdid(),
    deleteAAID(),
    deleteToken(),
    deleteMultiSenderToken(),
    subscribe(),
    unsubscribe(),
    send(),
    setAutoInitEnabled(),
    isAutoInitEnabled(),
    getInitialIntent(),
    localNotification(),
    localNotificationSchedule(),
    getInitialNotification(),
    getNotifications(),
    getScheduledNotifications(),
    getChannels(),
    deleteChannel(),
    channelExists(),
    channelBlocked(),
    cancelNotifications(),
    cancelAllNotifications(),
    cancelScheduledNotifications(),
    cancelNotificationsWithTag(),
    cancelNotificationsWithId(),
    cancelNotificationsWithIdTag(),
    isSupportProfile(),
    addProfile(),
    addMultiSenderProfile(),
    deleteProfile(),
    deleteMultiSenderProfile(),
    enableLogger(),
    disableLogger(),
    getAgConnectValues(),
    showToast(),
    registerBackgroundMessageHandler(),
    removeBackgroundMessageHandler(),
    consentOn(),
    consentOff();

    /**
     * Builds a new array on every call, so a caller may change its copy without affecting other
     * callers. The elements follow declaration order, so index i holds the constant whose
     * ordinal() is i, for example index 0 is turnOnPush. A constant added above has to be added
     * here too, at the same position, or this array stops matching values().
     */
    public static PushMethod[] all() {
        return new PushMethod[] {
                turnOnPush,
                turnOffPush,
                getId,
                getAAID,
                getAppId,
                getToken,
                getMultiSenderToken,
                getCreationTime,
                getOdid,
                deleteAAID,
                deleteToken,
                deleteMultiSenderToken,
                subscribe,
                unsubscribe,
                send,
                setAutoInitEnabled,
                isAutoInitEnabled,
                getInitialIntent,
                localNotification,
                localNotificationSchedule,
                getInitialNotification,
                getNotifications,
                getScheduledNotifications,
                getChannels,
                deleteChannel,
                channelExists,
                channelBlocked,
                cancelNotifications,
                cancelAllNotifications,
                cancelScheduledNotifications,
                cancelNotificationsWithTag,
                cancelNotificationsWithId,
                cancelNotificationsWithIdTag,
                isSupportProfile,
                addProfile,
                addMultiSenderProfile,
                deleteProfile,
                deleteMultiSenderProfile,
                enableLogger,
                disableLogger,
                getAgConnectValues,
                showToast,
                registerBackgroundMessageHandler,
                removeBackgroundMessageHandler,
                consentOn,
                consentOff
        };
    }
}
