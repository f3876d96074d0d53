package app.registry;

import com.google.mlkit.vision.common.internal.a_2;
import components.DependencyContainer;
import components.InstanceFactory;
import java.util.Set;

public final class VisionCommonComponent implements InstanceFactory {
    public static final VisionCommonComponent INSTANCE = new VisionCommonComponent();

    @Override public final Object create(DependencyContainer container) {
        // Every a_2.a_3 registered in the container goes into one set for a_2.
        Set set = container.getAll(a_2.a_3.class);
        return new a_2(set);
    }
}
