package app.lifecycle;

import androidx.lifecycle.LifecycleObserver;

/**
 * An observer of the whole process's lifecycle, registered with ProcessLifecycleOwner.
 */
public interface AppLifecycleObserver extends LifecycleObserver {
}
