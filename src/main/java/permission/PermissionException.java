/*
 * Unchecked exception wrapping a required, non-null cause, whose toString becomes its message.
 */
package permission;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionException extends RuntimeException {
    public PermissionException(Throwable cause) {
        super(cause);
        Intrinsics.checkNotNullParameter(cause, "cause");
    }
}
