/*
 * Adds one throwable to another's suppressed list through Throwable.addSuppressed, which is looked
 * up once by reflection when the nested SuppressedMethods class is first initialized; it also
 * hands out a fallback random generator. When the lookup finds nothing, adding does nothing. Any
 * failure in the call is rethrown unchanged without being declared.
 */
package support;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;

import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

public class SuppressedExceptions {
    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
            Method addMethod = SuppressedMethods.addSuppressedMethod;
            if (addMethod == null) {
                return;
            }
            // An exception thrown by addSuppressed itself arrives wrapped in
            // InvocationTargetException and is rethrown inside that wrapper.
            addMethod.invoke(cause, exception);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public Random defaultPlatformRandom() {
        // A new instance is created on every call.
        return new FallbackThreadLocalRandom();
    }

    public static final class SuppressedMethods {
        public static final Method addSuppressedMethod;
        public static final SuppressedMethods INSTANCE = new SuppressedMethods();
        public static final Method getSuppressedMethod;

        // Looks up Throwable.addSuppressed(Throwable) and Throwable.getSuppressed() by reflection
        static {
            Method method;
            Method candidate;
            // The first loop leaves candidate as the first public addSuppressed taking exactly one
            // Throwable, or null when the scan runs off the end; getSuppressed is matched by name
            // alone.
            Method[] methods = Throwable.class.getMethods();
            Intrinsics.checkNotNull(methods);
            int length = methods.length;
            int index = 0;
            while (true) {
                method = null;
                if (index >= length) {
                    candidate = null;
                    break;
                }
                candidate = methods[index];
                boolean result;
                if (Intrinsics.areEqual(candidate.getName(), "addSuppressed")) {
                    Class<?>[] params = candidate.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(params, "getParameterTypes(...)");
                    result = Intrinsics.areEqual(ArraysKt.singleOrNull(params), Throwable.class);
                } else {
                    result = false;
                }
                if (result) {
                    break;
                }
                index++;
            }
            addSuppressedMethod = candidate;
            for (Method getter : methods) {
                if (Intrinsics.areEqual(getter.getName(), "getSuppressed")) {
                    method = getter;
                    break;
                }
            }
            getSuppressedMethod = method;
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        // The cast to T is erased at run time, so it never fails; the RuntimeException return type
        // lets callers write throw rethrow(...).
        throw (T) th;
    }
}
