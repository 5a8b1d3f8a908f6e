/*
 * Holds the fully qualified name of the app's custom push-message permission as a constant.
 */
package com.brilavan.family;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.brilavan.family.permission.JPUSH_MESSAGE";
    }
}
