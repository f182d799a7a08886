package com.mivorio.dev710560.app877001;

/**
 * The attribute sets that the app's custom views read, by the indices they read them with.
 */
public final class AttrResources {
    public static final class styleable {
        /** 0: scaling flags, 1: bounding height ratio, 2: bounding view, 3: bounding width ratio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
