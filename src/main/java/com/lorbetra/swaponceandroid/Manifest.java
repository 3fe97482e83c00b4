/*
 * Holds the app's custom permission names as string constants in the nested permission class.
 */
package com.lorbetra.swaponceandroid;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.lorbetra.swaponceandroid.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.lorbetra.swaponceandroid.permission.MAPS_RECEIVE";
    }
}
