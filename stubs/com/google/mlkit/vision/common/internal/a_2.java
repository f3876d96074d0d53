package com.google.mlkit.vision.common.internal;

import java.util.Set;

/**
 * Stands for vision-common's MultiFlavorDetectorCreator under the obfuscated name app.registry
 * uses. The served class's Set constructor is package-private; this subclass in its package opens
 * that constructor, so the object built is the served creator.
 */
public class a_2 extends MultiFlavorDetectorCreator {
    public a_2(Set set) {
        super(set);
    }
}
