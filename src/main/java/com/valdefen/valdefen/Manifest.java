package com.valdefen.valdefen;

/**
 * Inner class containing Strings used for permission constants.
 */
@SuppressWarnings("unused")
public final class Manifest {
    public static final class permission {
        /**
         * This is the full permission name, prefixed with the application package.
         */
        public static final String MAPS_RECEIVE = "com.valdefen.valdefen.permission.MAPS_RECEIVE";
    }
}
