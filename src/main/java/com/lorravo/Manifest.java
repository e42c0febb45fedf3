/*
 * Exposes one custom permission name as a constant in a nested permission class.
 */
package com.lorravo;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.jaltador.google.lgs.permission.JPUSH_MESSAGE";
    }
}
