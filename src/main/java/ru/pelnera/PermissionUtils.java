/*
 * Tells whether the running process holds a given Android permission by checking it against this
 * process's pid and uid; isNotAllow just negates that result.
 */
package ru.pelnera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

final class PermissionUtils
{
    public PermissionUtils()
    {
    }

    public static boolean isAllow(Context context, String permission)
    {
        return (context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean isNotAllow(Context context, String permission)
    {
        return !isAllow(context, permission);
    }
}
