/*
 * Holds the app's own permission name string for cloud-to-device messages.
 */
package com.raldavex.moneywise_free;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.raldavex.moneywise_free.permission.C2D_MESSAGE";
    }
}
