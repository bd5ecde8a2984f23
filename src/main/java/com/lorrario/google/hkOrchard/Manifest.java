/*
 * Declares the C2D_MESSAGE permission name as a string constant.
 */
package com.lorrario.google.hkOrchard;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "com.tapjoy.sample.catchrocks.permission.C2D_MESSAGE";
    }
}
