/*
 * Holds the name of the app's C2D_MESSAGE permission as a constant.
 */
package com.briderex.orderup;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.briderex.orderup.permission.C2D_MESSAGE";
    }
}
