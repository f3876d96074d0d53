package com.google.mlkit.vision.common.internal;

import java.util.Set;

/**
 * Stands for vision-common's MultiFlavorDetectorCreator where app.registry builds one. The served
 * class's Set constructor is package-private; this subclass in its package makes that constructor
 * public, so the object built is the served creator.
 */
public class PublicMultiFlavorDetectorCreator extends MultiFlavorDetectorCreator {
    public PublicMultiFlavorDetectorCreator(Set set) {
        super(set);
    }
}
