/*
 * Component factory that builds a PublicMultiFlavorDetectorCreator from the registrations found in
 * the component container.
 */
package app.registry;

import com.google.mlkit.vision.common.internal.PublicMultiFlavorDetectorCreator;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.vision.common.internal.MultiFlavorDetectorCreator;
import java.util.Set;

public final class VisionCommonComponent implements ComponentFactory {
    /**
     * Holds no state, so one shared instance can serve every request.
     */
    public static final VisionCommonComponent INSTANCE = new VisionCommonComponent();

    @Override public final Object create(ComponentContainer container) {
        // Every MultiFlavorDetectorCreator.Registration registered in the container goes into one set for the creator.
        Set set = container.setOf(MultiFlavorDetectorCreator.Registration.class);
        // Each call to create builds a new creator over the set it was given.
        return new PublicMultiFlavorDetectorCreator(set);
    }
}
