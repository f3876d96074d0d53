/*
 * Adds an element to a list only when it is non-null; duplicates are still added.
 */
package permission;

import java.util.List;

public final class ListExtensionsKt {
    public static final void addOptional(List list, Object item) {
        addIfNotNull(list, item);
    }

    public static final <T> void addIfNotNull(List<T> list, T item) {
        if (item != null) {
            list.add(item);
        }
    }
}
