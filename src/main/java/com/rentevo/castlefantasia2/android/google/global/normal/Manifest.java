/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant for code to reference.
 */
package com.rentevo.castlefantasia2.android.google.global.normal;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.rentevo.castlefantasia2.android.google.global.normal.permission.C2D_MESSAGE";
    }
}
